/*
 * Minimal HTTP connection contract used by CommEvent's HTTP path: set the POST method and headers,
 * write the body, then read the response code, declared length and body, and close to release it.
 */
package com.fenvovel.tnt.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface HttpConnection {
    // OK: Success!
    static final int HTTP_OK = 200;

    public static final String POST = "POST";

    public long getContentLength();

    public OutputStream getOutputStream() throws IOException;

    public InputStream getInputStream() throws IOException;

    public int getResponseCode() throws IOException;

    public void setRequestMethod(String m) throws IOException;

    public void setRequestProperty(String name, String value) throws IOException;

    public void close();

}
