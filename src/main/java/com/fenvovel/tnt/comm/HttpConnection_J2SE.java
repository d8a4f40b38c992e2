/*
 * Adapts java.net.HttpURLConnection to the HttpConnection interface. The constructor opens a
 * connection enabled for both input and output. After close(), the getters return 0 or null and
 * the setters do nothing.
 */
package com.fenvovel.tnt.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpConnection_J2SE implements HttpConnection {

    HttpURLConnection conn = null;

    public HttpConnection_J2SE(String url) throws IOException {
        URL address = new URL(url);
        // openConnection does not connect yet, so the method and request properties must be set
        // before getOutputStream, which starts the request.
        conn = (HttpURLConnection) address.openConnection();
        conn.setDoInput(true);
        conn.setDoOutput(true);

    }

    public void close() {
        if (conn != null) {
            conn.disconnect();
            conn = null;
        }
    }

    public long getContentLength() {
        // HttpURLConnection reports -1 when the server declares no length, and doHTTP treats that
        // as an error.
        return (conn != null) ? conn.getContentLength() : 0;
    }

    public InputStream getInputStream() throws IOException {
        return (conn != null) ? conn.getInputStream() : null;
    }

    public OutputStream getOutputStream() throws IOException {
        // Calling this sends the request headers, so setRequestProperty calls afterwards are
        // rejected by HttpURLConnection.
        return (conn != null) ? conn.getOutputStream() : null;
    }

    public int getResponseCode() throws IOException {
        return (conn != null) ? conn.getResponseCode() : 0;
    }

    public void setRequestMethod(String method) throws IOException {
        if (conn != null) {
            conn.setRequestMethod(method);
        }
    }

    public void setRequestProperty(String key, String val) throws IOException {
        if (conn != null) {
            conn.setRequestProperty(key, val);
        }

    }

}
