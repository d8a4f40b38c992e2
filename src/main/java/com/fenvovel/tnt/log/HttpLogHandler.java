/*
 * Singleton background thread that posts buffered log text to Logger.remoteLogUrl. log() appends
 * lines to the shared logBuffer under bufferMutex, and wakes the thread once the buffer passes 4
 * KB. While remote logging is enabled, each cycle first resends records kept by the record
 * manager. It then sends the fresh buffer, or stores it if any older record failed, and waits up
 * to one minute. While logging is disabled, it clears the buffer and stored records, then posts
 * empty bodies every six hours. Any 200 response body goes to Logger.processCommands.
 * setRecordManager must be called before anything can be stored.
 */
package com.fenvovel.tnt.log;

import com.fenvovel.tnt.comm.HttpConnection;
import com.fenvovel.tnt.framework.DeviceAbstraction;
import com.fenvovel.tnt.framework.IRecordManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * HttpLogHandler used to send debug message and exception to server over HTTP
 */
public class HttpLogHandler extends ThreadedLogHandler
{
    private static final int RESPONSE_OK = 200;
    private static final int MAX_BUFFER_SIZE = 4 * 1024; // in bytes
    private static final int MAX_INTERVAL_ACTIVE = 60 * 1000; // in milliseconds
    private static final int MAX_INTERVAL_INACTIVE = 6 * 60 * 60 * 1000; // in milliseconds
    public static final int MAX_LOG_SIZE = 10 * 1000 * 1000; // in byte

    private IRecordManager dm;

    private static final HttpLogHandler handler = new HttpLogHandler();

    /**
     * Constructor
     */
    private HttpLogHandler()
    {

    }

    public void setRecordManager(IRecordManager recordManager)
    {
        dm = recordManager;
    }

    public static HttpLogHandler getInstance()
    {
        return handler;
    }

    public void run()
    {
        // The outer loop switches between the enabled and disabled phases until shuttingDown is
        // set.
        while(!shuttingDown){
            while(Logger.remoteLogUrl != null && Logger.isLogEnabled() && !shuttingDown){
                // Stored records go first so older logs reach the server first; if any remain, the
                // current batch is stored behind them instead of sent, which keeps the order.
                boolean rmsDone = processStoredLogs(); 
                byte[] log = this.getBufferString().getBytes();
                if(rmsDone){ // only if there are no more log records in RMS
                    sendLog(null, log, log.length, false);
                }else{
                    storeLogs(log);
                }
                // wait for the next interval or until the log buffer is full
                if(Logger.isLogEnabled()){
                    synchronized(waitMutex){
                        try{
                            // The wait ends after 60 seconds, or earlier when log() notifies
                            // because the buffer is over MAX_BUFFER_SIZE.
                            waitMutex.wait(MAX_INTERVAL_ACTIVE);
                        }catch(InterruptedException ex){
                        }
                    }
                }
            }
            if(shuttingDown)
                break;

            // at this point, the remote logging is disabled: 
            // Logger.isLogEnabled() == false, empty the log buffer and send an
            // empty log.
            if(!Logger.isLogEnabled()){
                // Text buffered while logging was disabled is dropped, and so are all stored
                // records.
                synchronized(bufferMutex){
                    if(logBuffer.length() > 0){
                        logBuffer.setLength(0);
                    }
                }
                if(dm != null){
                    dm.removeAll();
                }
                while(!Logger.isLogEnabled() && !shuttingDown){
                    // An empty post still reaches the server, and a 200 reply is still parsed for
                    // commands.
                    sendLog(null, null, 0, false);
                    // wait until the remote logging is enabled again
                    if(!Logger.isLogEnabled()){
                        synchronized(waitMutex){
                            try{
                                waitMutex.wait(MAX_INTERVAL_INACTIVE);
                            }catch(InterruptedException ex){
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true when every stored record was sent and removed, or when there is no record
     * manager. It stops at the first failure and leaves that record and any later ones in place.
     */
    private boolean processStoredLogs()
    {
        if(dm != null){
            Enumeration keys = dm.getKeys().elements();
            while(keys.hasMoreElements()){
                String recordId = (String)keys.nextElement();
                byte[] data = dm.get(recordId);
                if(sendLog(null, data, data.length, true))
                    dm.remove(recordId);
                else
                    return false;
            }
        }
        return true;
    }

    /**
     * Taking and clearing under one lock means lines logged during a send land in the next batch
     * rather than being lost or sent twice.
     */
    private String getBufferString()
    {
        String bufferStr = "";
        synchronized(bufferMutex){
            if(logBuffer.length() > 0){
                bufferStr = logBuffer.toString();
                logBuffer.setLength(0);
            }
        }
        return bufferStr;
    }

    private boolean sendLog(Hashtable headers, byte[] data, int dataSize, boolean fromRMS)
    {
        boolean success = false;
        OutputStream os = null;
        InputStream is = null;
        HttpConnection connection = null;

        try{
            connection = DeviceAbstraction.getInstance().getHttpConnection(Logger.remoteLogUrl);
            connection.setRequestMethod(HttpConnection.POST);
            if(headers != null){
                Enumeration hks = headers.keys();
                while(hks.hasMoreElements()){
                    String k = (String)hks.nextElement();
                    connection.setRequestProperty(k, (String)headers.get(k));
                }
            }
            // Content-Length counts the Logger.getMin() prefix plus the data, so a 10-byte prefix
            // and 200 bytes of data give 210.
            int length = dataSize;
            byte[] min = Logger.getMin();
            if(min != null){
                length += min.length;
            }
            connection.setRequestProperty("Content-Length", "" + length);
            // notify the log server that the content is HTML
            connection.setRequestProperty("Content-Type", "text/html");

            // get the output stream to write
            os = connection.getOutputStream();
            if(min != null){
                os.write(min, 0, min.length);
            }
            if(data != null && dataSize > 0){
                os.write(data, 0, dataSize);
            }
            
            int responseCode = connection.getResponseCode();
            // Any response code counts as delivered; only a 200 response has its body read for
            // commands.
            success = true;
            
            if(responseCode == RESPONSE_OK){
                // interpret the response from the server message. It might
                // contain some commands
                try{
                    // get the input stream to read the message
                    is = connection.getInputStream();

                    // read the data
                    int nbytes = (int)connection.getContentLength();
                    byte[] dataStr = new byte[nbytes];
                    is.read(dataStr, 0, nbytes);

                    String message = new String(dataStr);
                    Logger.processCommands(message.trim());
                }catch(Exception ex){
                    // DO nothing
                }
            }
        }catch(Exception ex){
            // An exception anywhere before a response code is read marks the send as failed.
            success = false;
        }finally{
            try{
                if(is != null)
                    is.close();
                if(os != null)
                    os.close();
                if(connection != null)
                    connection.close();
            }catch(Exception ee){
            }
        }
        
        // Only live batches are stored on failure; a record being resent is already stored and
        // stays there until a later success removes it.
        if(!fromRMS && !success && data != null){
            //log message to RMS
            storeLogs(data);
        }
        return success;
    }

    private void storeLogs(byte[] logBuff)
    {
        // Empty batches and calls made before setRecordManager store nothing.
        if(logBuff != null && logBuff.length > 0){
            if(dm != null){
                dm.add(logBuff);
            }
        }
    }

    public void log(String msg)
    {
        synchronized(bufferMutex){
            logBuffer.append(msg).append("\n");
        }
        // Crossing the size limit wakes the sender early instead of waiting for the interval.
        if(logBuffer.length() > MAX_BUFFER_SIZE){
            synchronized(waitMutex){
                waitMutex.notifyAll();
            }
        }
    }
}
