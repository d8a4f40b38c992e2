package com.fenvovel.tnt.comm;

import com.fenvovel.tnt.datatypes.TxNode;

/**
 * Callback interface for notifying request responses.
 */
public interface Networking {

    /**
     * This method is for receiving network responses. In case of a normal response,
     * parameter <code>node</code> holds the parsed response from the server.
     * 
     * @param response
     *                raw response data
     * @param node
     *                parsed response
     * @param event
     *                event
     * @throws Exception
     *                 Exception
     */
    public void networkResponse(byte[] response, TxNode node, CommEvent event) throws Exception;

    /**
     * This method is for handling the network timeout and displays an appropriate
     * message
     * 
     * @param event
     *                represents the type of event 
     * @throws Exception
     *                 Exception
     */
    public void networkTimeout(CommEvent event) throws Exception;

    /**
     * This method is for processing exceptions that occur on the network call
     * or while handling its response.
     * 
     * @param event
     *                event
     * @param throwable
     *                the exception that occurred
     * @throws Exception
     *                 Exception
     */
    public void handleCommException(CommEvent event,
            Throwable throwable) throws Exception;
    
    /**Checks whether the given request may be connected.
     * 
     * @param event
     * @return
     * @throws Exception
     */
    public boolean checkPreConnect(CommEvent event) throws Exception;
    
    /**This method handles the error call back of a request without retrying it.
     * 
     * @param event
     * @param throwable
     * @throws Exception
     */
    public void handleCommExceptionWithoutRetry(CommEvent event, Throwable throwable) throws Exception;
    
    /**
     * For UI messages, CommEvent sends outMsg before sending and, on the socket path, inMsg once
     * headers arrive.
     */
    static final byte EVENT_UI_MSG = 0;

    /**
     * Progress events arrive in increasing order, from 1 to 6. Only EVENT_UI_MSG carries a
     * non-null msg.
     */
    static final byte EVENT_CONNECT_START = 1;

    static final byte EVENT_CONNECT_ESATBLISHED = 2;

    static final byte EVENT_SEND_START = 3;

    static final byte EVENT_SENT = 4;

    static final byte EVENT_RECEIVE_START = 5;

    static final byte EVENT_RECEIVED = 6;

    /**
     * Callers may pass any of the EVENT_ constants. A failure here propagates into the request.
     */
    public void showProgress(String msg, byte e) throws Exception;
}
