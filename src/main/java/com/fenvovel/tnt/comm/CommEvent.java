/*
 * Runs one request to the server on its own thread: run() calls connect(), which picks a transport
 * and sends the serialized TxNode request. The transport is the device's ISender when one is
 * registered, otherwise a raw socket with a hand-built HTTP header, otherwise an HttpConnection
 * POST. The reply is parsed back into a TxNode. Progress, results, errors and timeouts go to the
 * Networking callback, and an optional static NetworkingPlugin is called around the transfer.
 * Comm's startWatch and stopWatch bound each phase, while timeout() sets isTimeout, which the send
 * and receive loops poll before close() releases the open connection and streams.
 */
package com.fenvovel.tnt.comm;

import com.fenvovel.tnt.datatypes.GPSData;
import com.fenvovel.tnt.datatypes.GPSSource;
import com.fenvovel.tnt.datatypes.TxNode;
import com.fenvovel.tnt.framework.DeviceAbstraction;
import com.fenvovel.tnt.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Abstraction representing a communication that is either complete, incomplete
 * or failed.
 */
public class CommEvent implements Runnable {

    /**
     * 
     * Defining an interface for low level sending data and get response.
     * 
     *
     */
    public interface ISender {
        /**
         * low level send data
         */
        public TxNode send(CommEvent evt, TxNode node) throws Exception;
    }

    /** status for send request */
    public static int status = 1; 

    /**
     * Outcome codes written into the static status field; NOT_DONE (1) is its starting value.
     */
    public static final byte STATUS_DONE_OK = 0, STATUS_NOT_DONE = 1,
            STATUS_ERROR = 2, STATUS_TIMEOUT = 3, STATUS_NO_RESPONSE = 4,
            STATUS_NO_SOCKET = 5, STATUS_NO_DATA = 6;

    /**
     * Tag passed to every Logger call in this class.
     */
    public static final String loginfo = "com.fenvovel.tnt.comm.CommEvent";
    
    /**
     * Chunk size in bytes for copying the request body to the connection.
     */
    public static final int SEND_BUFFER_SIZE = 4096;
    
    /**
     * Header name carrying the client clock in whole seconds, sent on both the HTTP and socket
     * paths.
     */
    public static final String CLIENT_TIME_PROTOCAL = "X-TNT-Client-Send-Time";
    
    /**
     * Shared by every event; set through setPlugin and read once per connect().
     */
    private static NetworkingPlugin plugin = null;
    
    /** request node  */
    public TxNode node = null;
    
    /** the retry count to create socket */
    private int createRetryCount = 0;
    
    /** if socket has been cancelled */
    public boolean isCancelled = false;
    
    /** request msg */
    public String outMsg;
    
    /** response msg */
    private String inMsg;
    
    /** if need to display message on screen or receive progress need to be 'out' of 'in' */
    public boolean isWaitCanvas;
    
    /** callback for networking events */
    protected Networking callback;

    /** application name */
    private String appName;

    /** application port */
    private String appPort;

    /** server name */
    private String serverName;

    /** application servlet name */
    private String servletName;

    /** if https is supported */
    private boolean isHttpsSupported;
    
    /** network connection */
    private HttpConnection hc;

    /** input stream */
    private InputStream is;

    /** output stream */
    private OutputStream os;

    /** socket connection */
    private StreamConnection sc = null;

    /** if network is timeout */
    public boolean isTimeout;

    /** provider. */
    private GPSSource provider;

    /** max number of GPS fixes to send. */
    private int nMax;

    /** priority. */
    public int priority;

    public boolean isHttpsSupported() {
        return isHttpsSupported;
    }

    public String getServerName() {
        return serverName;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppPort() {
        return appPort;
    }

    public String getServletName() {
        return servletName;
    }

    public Networking getCallback() {
        return callback;
    }

    /**
     * constructor
     */
    public CommEvent(int priority, TxNode node, String outMsg, String inMsg,
            boolean isWaitCanvas, Networking callback, GPSSource provider,
            int nMax, String serverName, String appName, String appPort,
            String servletName, boolean isHttpsSupported) throws Exception {
        
        // Fields are stored by reference, so node stays shared with the caller and later receives
        // GPS fixes from addGPSData.
        this.priority = priority; 
        this.node = node;
        this.outMsg = outMsg;
        this.inMsg = inMsg;
        this.isWaitCanvas = isWaitCanvas;
        this.callback = callback;
        this.provider = provider;
        this.nMax = nMax;
        this.serverName = serverName;
        this.appName = appName;
        this.appPort = appPort;
        this.servletName = servletName;
        this.isHttpsSupported = isHttpsSupported;
    }

    /**
     * constructor, copying the given event with a new wait flag
     */
    public CommEvent(CommEvent e, boolean isWait) throws Exception {
        // Copies references only, so the copy shares node, callback and provider with e. Runtime
        // state such as isCancelled, isTimeout, createRetryCount and the connection fields starts
        // at defaults.
        priority = e.priority;
        node = e.node;
        outMsg = e.outMsg;
        inMsg = e.inMsg;
        isWaitCanvas = isWait;
        callback = e.callback;
        provider = e.provider;
        nMax = e.nMax;
        serverName = e.serverName;
        appName = e.appName;
        appPort = e.appPort;
        servletName = e.servletName;
        isHttpsSupported = e.isHttpsSupported;
    }
    
    /**
     * set custom plugin.
     * @param _plugin
     */
    public static void setPlugin(NetworkingPlugin _plugin){
        // Takes effect for every event whose connect() starts afterwards.
        plugin = _plugin;
    }

    /**
     * Runs a garbage collection before connecting to free memory for the response. Any exception
     * that escapes connect(), including one thrown from a callback or the plugin, is only logged.
     */
    public void run() {
        try {
            System.gc();
            Logger.debug("before connect, freemem = "
                    + Runtime.getRuntime().freeMemory(), loginfo);
            connect();
        } catch (Exception e) {
            Logger.debug("commevent.run caught e = " + e.getMessage(),
                    loginfo);
        }
    }

    /**
     * get retry count while create socket.
     * @return
     */
    public int getCreateRetryCount() {
        return createRetryCount;
    }

    /**
     * connection handling.
     * @throws Exception
     */
    private void connect() throws Exception {
        // Reset so checkTimeout() in this run reacts only to a timeout() call made during it.
        isTimeout = false;
        
        // Copied to a local so that preNetworking and postNetworking go to the same plugin even if
        // setPlugin runs in between.
        final NetworkingPlugin plugin = CommEvent.plugin;
        if(plugin != null){
        	plugin.preNetworking();
        }

        TxNode ret = null;
        try {
            // A cancelled event stops its watch and returns before any transfer, with no callback
            // and no postNetworking.
            if (isCancelled) {
                Comm.getInstance().stopWatch(this);
                return;
            }
            // isSending stays true until read() clears it on the socket path once a 200 response
            // header has arrived.
            if (isWaitCanvas) {
                Comm.getInstance().isSending = true;
                if (callback != null) {
                    callback.showProgress(outMsg, Networking.EVENT_UI_MSG);
                }
            }
            // Create socket and open input stream
            if (DeviceAbstraction.getInstance().getSender() != null){
                // A device-supplied sender takes priority over both built-in transports.
                ret = DeviceAbstraction.getInstance().getSender().send(this, node);
            }
            else if (Comm.type == Comm.TYPE_SOCKET) {
                ret = doSocket();
            } else {
                ret = doHTTP();
            }
        } catch (Exception e) {

            Logger.debug("connect exception:" + e, loginfo);
            // Marks the event as ended for any code still polling the flag.
            isTimeout = true;
            /*
             * Exception has been triggered, this connect is terminated and
             * the exception is handed to
             * Networking.handleCommException(CommEvent, Throwable).
             */
            Comm.getInstance().stopWatch(this);
            // On this path postNetworking is skipped, and the exception is reported only when the
            // event was not cancelled.
            status = STATUS_ERROR;
            if (!isCancelled) {
                if (callback != null) {
                    callback.handleCommException(this, e);
                }
            }
            return;

        }
        
        //invoke the post event on the custom plugin.
        if(plugin != null){
        	plugin.postNetworking();
        }
        
        // When isTimeout is set, timeout() has already set STATUS_TIMEOUT and reported
        // networkTimeout, so nothing more is reported here.
        if (isTimeout) {
            Logger.debug("Exiting after timeout", loginfo);
        } else {
            if (ret != null) {
                status = STATUS_DONE_OK;
            }
            // The watch is stopped before the result callbacks so their own work is not timed.
            Comm.getInstance().stopWatch(this);
            if (!isCancelled) {
                if (ret != null) {
                    try {
                        if (callback != null) {
                            // The raw byte argument is always null; only the parsed node is
                            // delivered.
                            callback.networkResponse(null, ret, this);
                        }
                    } catch (java.lang.Exception e1) {
                        if (callback != null) {
                            callback.handleCommException(this, e1);
                        }
                    } catch (Throwable te) {
                        // Only non-Exception throwables reach this clause, and they propagate out
                        // of connect() and run().
                        throw te;
                    }
                } else {
                    // A null result without a timeout covers non-200 replies, missing content and
                    // swallowed socket errors. Each is reported through networkTimeout with
                    // STATUS_NO_DATA, replacing any STATUS_ERROR set deeper.
                    status = STATUS_NO_DATA;
                    if (callback != null) {
                        callback.networkTimeout(this);
                    }

                }
            }
        }
    }

    /**
     * POSTs the request through an HttpConnection, with connection creation retried, then reads
     * the body when the reply is 200 with a positive length. It returns null on timeout or error,
     * and the finally block closes everything on every exit.
     */
    private TxNode doHTTP() throws Exception {
        try {
            String url = DeviceAbstraction.getInstance().createURL(this);
            Logger.debug(url, loginfo);

            // Fixes are appended before the body size is measured, so Content-Length includes
            // them.
            if (provider != null) {
                addGPSData(node, provider.getFixes(nMax));
            }

            byte[] buffer = new byte[SEND_BUFFER_SIZE];
            InputStream dataInput = node.getInputStream();
            // available() is taken as the whole body length, so the node's stream must report its
            // full remaining size.
            int totalSize = dataInput.available();
            if (callback != null) {
                callback.showProgress(null, Networking.EVENT_CONNECT_START);
            }
            // create http
            Exception networkException = null;
            createRetryCount = 0;
            // On success, break skips the increment, so createRetryCount equals the number of
            // failed attempts; success on the third try leaves 2.
            while (createRetryCount < Comm.HTTP_CREATE_RETRIES) {
                is = null;
                os = null;
                try {
                    hc = null;
                    hc = DeviceAbstraction.getInstance().getHttpConnection(url);
                    hc.setRequestMethod(HttpConnection.POST);
                    hc.setRequestProperty("Content-Length", "" + totalSize);
                    
                    long now = System.currentTimeMillis();
                    // Integer division truncates milliseconds, so 1999 ms becomes 1 s.
                    long nowInSecs = now / 1000; // seconds
                    Logger.debug("Current Client Time: " + nowInSecs, loginfo);
                    hc.setRequestProperty(CLIENT_TIME_PROTOCAL, String
                            .valueOf(nowInSecs));
                    // Opening the body stream inside the try makes its failure count as a failed
                    // attempt too.
                    os = hc.getOutputStream();
                    break;
                } catch (java.lang.Exception ex) {
                    // Drops the partial connection before sleeping and retrying.
                    close();
                    try {
                        Logger.debug("failed to create socket, attempt "
                                + createRetryCount, loginfo);
                        Thread.sleep(Comm.SOCKET_CREATE_SLEEP);
                    } catch (Exception e2) {
                    }
                    networkException = ex;
                }
                // Checked on every attempt, so a timeout during retries ends the request with a
                // null result.
                if (checkTimeout()) {
                    return null;
                }
                createRetryCount++;
            }

            if (checkTimeout()) {
                return null;
            }
            // Throws the last connection error, or a generic one if none was recorded; connect()
            // passes it to handleCommException.
            if (createRetryCount >= Comm.SOCKET_CREATE_RETRIES) {
                Logger.debug("max tries exceeded for socket creation (" + Comm.SOCKET_CREATE_RETRIES + ")",
                        loginfo);
                if (networkException == null) {
                    networkException = new Exception("failed to create socket");
                }
                throw networkException;
            }
            if (callback != null) {
                callback.showProgress(null, Networking.EVENT_CONNECT_ESATBLISHED);
            }

            // The watch budget grows by one unit per request byte, so a 3000-byte body gets
            // HTTP_TIMEOUT + 3000.
            long timeout = Comm.HTTP_TIMEOUT + totalSize;
            Comm.getInstance().startWatch(timeout, this);
            if (callback != null) {
                callback.showProgress(null, Networking.EVENT_SEND_START);
            }
            if (os != null) {
                int nwritten = 0;
                // Copies up to SEND_BUFFER_SIZE bytes per pass and checks for a timeout after each
                // chunk.
                while (nwritten < totalSize) {
                    int nread = dataInput.read(buffer);
                    os.write(buffer, 0, nread);
                    nwritten += nread;
                    if (checkTimeout()) {
                        return null;
                    }
                }
                // Flushing is controlled globally by Comm.
                if (Comm.isAllowFlush) {
                    os.flush();
                }
                try {

                    // A failure to open the response stream becomes STATUS_ERROR with a null
                    // result rather than an exception.
                    Logger.debug("opening input stream", loginfo);
                    is = hc.getInputStream();
                } catch (Exception e) {
                    Logger.fatal("caught EXCEPTION while trying to open IS e = "
                            + e.getMessage(), loginfo);
                    status = CommEvent.STATUS_ERROR;
                    return null;
                }
                long len = hc.getContentLength();
                int respCode = hc.getResponseCode();
                Logger.debug("respCode: " + respCode, loginfo);
                // A reply with an undeclared length (-1) or an empty body (0) is handled like a
                // non-200 reply.
                if (respCode == HttpConnection.HTTP_OK && len > 0) {
                    // Restarts the watch with a budget sized to the response, for example
                    // HTTP_TIMEOUT + 5000 for a 5000-byte reply.
                    timeout = Comm.HTTP_TIMEOUT + len;
                    Comm.getInstance().startWatch(timeout, this);
                    return doHelper(true, len);
                } else {
                    status = CommEvent.STATUS_ERROR;
                }
            } else {
                status = CommEvent.STATUS_ERROR;
            }
        } finally {
            // Runs after doHelper has parsed the full node, so closing here never cuts off a
            // successful read.
            close();
        }
        return null;
    }

    /**
     * Polled between steps. When timeout() has fired, it sets STATUS_ERROR, closes all connections
     * and returns true so the caller can abandon the transfer.
     */
    private boolean checkTimeout() throws Exception {
        if (isTimeout) {
            status = CommEvent.STATUS_ERROR;
            close();
            return true;
        }
        return false;
    }

    /**
     * Sends a hand-built HTTP request over a raw socket and parses the reply in read(). Connection
     * failures are thrown, while errors during send or receive are logged and turned into a null
     * result.
     */
    private TxNode doSocket() throws Exception {
        // Built from serverName and appPort; appName and servletName go into the request line
        // instead.
        String url = "socket://" + serverName + ":" + appPort;
        // callback is used without a null check on this path, so the socket transport requires
        // one.
        callback.showProgress(null, Networking.EVENT_CONNECT_START);
        byte[] buffer = new byte[SEND_BUFFER_SIZE];
        TxNode ret = null;
        // make multiple attempts to create socket
        Exception networkException = null;
        createRetryCount = 0;
        while (createRetryCount < Comm.SOCKET_CREATE_RETRIES) {
            // Create socket and open input stream
            os = null;
            is = null;
            try {
                sc = null;
                Logger.debug("url socket =" + url, loginfo);
                // The timeouts flag asks the platform to raise exceptions on blocked I/O.
                sc = (StreamConnection) Connector.open(url,
                        Connector.READ_WRITE, true);
                Logger.debug("socket connection opened", loginfo);
                os = sc.openOutputStream();
                is = sc.openInputStream();
                Logger.debug("io streams opened", loginfo);
                break;
            } catch (Exception ex) {
                Logger.debug("EXCEPTION IN creating is/os " + ex.getMessage()
                        + ", " + ex.getClass().getName(), loginfo);
                // Releases any half-opened socket or stream before the next attempt.
                close();
                if (createRetryCount < Comm.SOCKET_CREATE_RETRIES) {
                    try {
                        Logger.debug("failed to create socket, attempt "
                                + createRetryCount, loginfo);
                        Thread.sleep(Comm.SOCKET_CREATE_SLEEP);
                    } catch (Exception e2) {
                    }
                    networkException = ex;
                }
                // A timeout during retries is thrown as an exception rather than returned as null.
                if (isTimeout) {
                    close();
                    throw new Exception("Time out creating socket.");
                }

            }
            createRetryCount++;
        }
        // Reached only when every attempt failed; STATUS_NO_SOCKET is set before the throw.
        if (createRetryCount >= Comm.SOCKET_CREATE_RETRIES) {
            Logger.debug("max retires exceeded", loginfo);

            status = STATUS_NO_SOCKET;
            if (networkException == null) {
                networkException = new Exception("failed to create socket");
            }
            throw networkException;
        } else {
            // Covers a timeout that fired after the socket opened.
            if (isTimeout || sc == null) {
                close();
                Logger
                        .debug("Network is already timeout after socket creation:"
                                + isTimeout + "," + sc, loginfo);
                return null;
            }
        }
        callback.showProgress(null, Networking.EVENT_CONNECT_ESATBLISHED);

        // Unlike the HTTP path, fixes are added only after the connection exists, so a failed
        // connection leaves the node unchanged.
        if (provider != null) {
            addGPSData(node, provider.getFixes(nMax));
        }

        InputStream dataInput = node.getInputStream();
        int totalSize = dataInput.available();
        Logger.debug("totalSize=" + totalSize, loginfo);
        Logger.debug("request node=" + node, loginfo);

        // Written before the body, so the header's Content-Length must match totalSize exactly.
        String hdr = getHeader(totalSize);
        Logger.debug("Header:" + hdr, loginfo);

        // The same size-based budget as the HTTP path, measured over the request body.
        long timeout = Comm.HTTP_TIMEOUT + totalSize;

        Comm.getInstance().startWatch(timeout, this);
        callback.showProgress(null, Networking.EVENT_SEND_START);
        byte[] header = hdr.getBytes();
        try {
            int nwritten = 0;
            // There is no timeout polling in this copy loop; only the watch's timeout() call marks
            // the event.
            os.write(header);
            // Read from input stream and write to output stream
            while (nwritten < totalSize) {
                int nread = dataInput.read(buffer);
                os.write(buffer, 0, nread);
                nwritten += nread;
            }
            // Flush it
            os.flush();
            Logger.debug("going to dohelper", loginfo);
            // The length is -1 because it is parsed from the response header inside read().
            ret = doHelper(false, -1);

        } catch (java.lang.Exception ex) {
            // Errors here are not rethrown, so ret stays null and connect() reports STATUS_NO_DATA
            // through networkTimeout.
            Logger.debug("Exception in os write " + ex.getMessage() + ", "
                    + ex.getClass().getName(), loginfo);
        } finally {
            // Runs after the response node has been fully read, or after a failure.
            close();
            Logger
                    .debug("Returning from CommEvent.doSocket()", loginfo);
        }

        return ret;
    }

    /**
     * Lines end in a single newline and a blank line ends the header. With appName "a",
     * servletName "s", serverName "h" and a length of 10, this yields "POST /a/s HTTP/1.1", "Host:
     * h", "Content-Length: 10" and the client-time line.
     */
    private String getHeader(int contentLen) {
        long now = System.currentTimeMillis();
        long nowInSecs = now / 1000; // seconds
        return new StringBuffer("POST ").append('/').append(appName).append('/')
                .append(servletName).append(" HTTP/1.1\n").append("Host: ")
                .append(serverName).append("\n").append("Content-Length: ")
                .append(contentLen).append("\n").append(CLIENT_TIME_PROTOCAL)
                .append(": ").append(String.valueOf(nowInSecs)).append("\n\n")
                .toString();
    }

    /**
     * Wraps read() with SENT, RECEIVE_START and RECEIVED progress events; RECEIVED fires even when
     * read() returns null.
     */
    private TxNode doHelper(boolean isHTTP, long len) throws Exception{
        if (callback != null) {
            callback.showProgress(null, Networking.EVENT_SENT);
            callback.showProgress(null, Networking.EVENT_RECEIVE_START);
        }
        Logger.debug("going to dohelper read", loginfo);
        TxNode ret = read(isHTTP, len);
        if (callback != null) {
            callback.showProgress(null, Networking.EVENT_RECEIVED);
        }
        return ret;
        
    }
    
    /**
     * Parses the open input stream into a TxNode, choosing the parse variant by free memory.
     */
    private TxNode readContent(long len) throws Exception {
        TxNode node = null;
        // check freemem
        long freemem = Runtime.getRuntime().freeMemory();
        Logger.debug("in readContent, freemem=" + freemem, loginfo);
        // The full parse needs more than six times the content length free; a 100000-byte reply
        // needs over 600000 bytes.
        if (freemem > len * 6) {
            node = TxNode.fromInputStream(this, is);
        } else {
            Logger.debug("in readContent, use compact TxNode", loginfo);
            // The compact parse gets a doubled per-byte budget, so a 100000-byte reply gets
            // HTTP_TIMEOUT + 200000.
            Comm.getInstance().startWatch(Comm.HTTP_TIMEOUT + (len << 1), this);
            node = TxNode.fromInputStream(this, is, 4);
            System.gc();
        }
        return node;

    }

    /**
     * For HTTP, the connection has already consumed the headers, so the body is parsed directly.
     * For sockets, the header is scanned byte by byte to find the status, the Content-Length
     * digits and the blank line that ends the header.
     */
    private TxNode read(boolean isHTTP, long len) throws Exception {
        if (!isHTTP) {
            StringBuffer buff = new StringBuffer();
            // index counts how many characters of this token the recent input has matched, and
            // isLen switches on once all of them match.
            String LEN_TOK = "Content-Length: ";
            StringBuffer strLen_sb = new StringBuffer();
            boolean isLen = false;
            int index = 0;
            // Counts carriage returns since the last ordinary character; reaching 2 at a newline
            // marks the header end.
            int emptyLineCounter = 0;
            Logger.debug("going to read while", loginfo);
            int n;
            char ch;
            while ((n = is.read()) != -1) {
                // Cancellation leaves n non-negative, so the status is left unchanged after the
                // loop.
                if (isCancelled) {
                    break;
                }
                ch = (char) n;
                buff.append(ch);
                // Gathers digits until the first non-digit; a following '\r' is counted toward the
                // line ending.
                if (isLen) {
                    if (Character.isDigit(ch)) {
                        strLen_sb.append(ch);
                    } else {
                        isLen = false;
                        if (n == '\r') {
                            emptyLineCounter++;
                        }
                    }
                } else if (ch == LEN_TOK.charAt(index)) {
                    // A character that breaks the match resets index without being retested
                    // against the token's first character.
                    index++;
                } else {
                    index = 0;
                    // For "\r\n\r\n", the first '\r' sets the count to 1, the '\n' sees 1 and
                    // keeps it, the second '\r' makes 2, and the final '\n' ends the header.
                    if (n == '\r') {
                        emptyLineCounter++;
                    } else if (n == '\n') {
                        // The count only rises from '\r' and only resets on other characters, so
                        // the blank line after the header is detected here.
                        if (emptyLineCounter == 2) {

                            Logger.debug("read(), response length="
                                    + buff.length(), loginfo);
                            Logger.debug("read(), response="
                                    + buff.toString(), loginfo);
                            // The status check is a substring search over the whole buffered
                            // header.
                            if (buff.toString().indexOf("200 OK") == -1) {
                                status = CommEvent.STATUS_ERROR;
                                Comm.getInstance().stopWatch(this);
                                return null;
                            } else {
                                if (isCancelled) {
                                    Comm.getInstance().stopWatch(this);
                                    return null;
                                }
                                // Clears the sending flag set in connect() and shows the inbound
                                // message.
                                if (isWaitCanvas) {
                                    Comm.getInstance().isSending = false;
                                    if (callback != null) {
                                        callback.showProgress(inMsg,
                                                Networking.EVENT_UI_MSG);
                                    }
                                }
                                // When no Content-Length header was seen, the digit buffer is
                                // empty and parseInt throws NumberFormatException, which
                                // doSocket's catch logs.
                                long l = Integer.parseInt(strLen_sb.toString()
                                        .trim());
                                long timeout = Comm.HTTP_TIMEOUT + l;
                                Comm.getInstance().startWatch(timeout, this);
                                Logger.debug(
                                        "CommEvent.read(), response content length="
                                                + l, loginfo);
                                return readContent(l);
                            }
                        }
                    } else {
                        emptyLineCounter = 0;
                    }
                }

                // A completed token match restarts the counters and switches to collecting the
                // length digits.
                if (index == LEN_TOK.length()) {
                    emptyLineCounter = 0;
                    index = 0;
                    isLen = true;
                }
            }
            // Reaching the end of the stream before the header completes is recorded as
            // STATUS_NO_RESPONSE.
            if (n == -1) {
                status = CommEvent.STATUS_NO_RESPONSE;
            }
            Comm.getInstance().stopWatch(this);
            return null;
        } else {
            return readContent(len);
        }

    }

    /**
     * Sets STATUS_TIMEOUT and isTimeout, and reports networkTimeout unless the event was
     * cancelled. The transfer loops see the flag and stop, and connect() then skips its own
     * reporting.
     */
    public void timeout() throws Exception {
        Logger.debug("comm timeout", loginfo);
        status = STATUS_TIMEOUT;
        isTimeout = true;
        if (!isCancelled) {
            if (callback != null) {
                callback.networkTimeout(this);
            }
        }
    }

    /**
     * Each resource is nulled after closing, so repeated calls from checkTimeout, retries and
     * finally blocks are harmless. Stream and socket IOExceptions are logged, not thrown.
     */
    public void close() throws Exception {
        Logger.debug("comm close", loginfo);
        // Unlike the streams, hc.close() is not wrapped in a try.
        if (hc != null) {
            hc.close();
            hc=null;
        }
        if (is != null) {
            try {
                is.close();
            } catch (IOException ex) {
                Logger.error("comm close exc:" + ex.getMessage(), loginfo);
            }
            is = null;
        }
        if (os != null) {
            try {
                os.close();
            } catch (IOException ex) {
                Logger.error("comm close exc:" + ex.getMessage(), loginfo);
            }
            os = null;
        }
        if (sc != null) {
            try {
                sc.close();
            } catch (IOException ex) {
                Logger.error("comm close exc:" + ex.getMessage(), loginfo);
            }
            sc = null;
        }
    }

    /**
     * add provider points to parent node.
     * @param n
     * @param v
     * @throws Exception
     */
    private void addGPSData(TxNode n, Vector v) throws Exception {
        // A null or empty fix list leaves the node unchanged.
        if (v == null || v.size() <= 0) {
            return;
        }

        // Scans from the last child and removes at most one child whose first value is
        // MSG_NEW_GPS_DATA.
        if (n != null && n.childrenSize() > 0) {
            TxNode child;
            for (int i = n.childrenSize() - 1; i >= 0; i--) {
                child = n.childAt(i);
                if (child.valueAt(0) == Comm.MSG_NEW_GPS_DATA) {
                    n.removeChildAt(i);
                    break;
                }
            }
        }
        // n must be non-null here even though the removal step checks for null. Fixes go under one
        // new child whose first value is MSG_GPS_DATA.
        TxNode nData = new TxNode();
        n.addChild(nData);
        nData.addValue(Comm.MSG_GPS_DATA);
        int nv = v.size();
        for (int i = 0; i < nv; i++) {
            Object obj = v.elementAt(i);
            TxNode nFix = null;
            // A fix may arrive as GPSData, serialized bytes parsed from offset 0, or a ready
            // TxNode; any other type is skipped.
            if (obj instanceof GPSData) {
                nFix = GPSData.toTxNode((GPSData) obj);
            } else if (obj instanceof byte[]) {
                nFix = TxNode.fromByteArray((byte[]) obj, 0);
            } else if (obj instanceof TxNode) {
                nFix = (TxNode) obj;
            }
            if (nFix != null) {
                nData.addChild(nFix);
            }
        }
    }
}
