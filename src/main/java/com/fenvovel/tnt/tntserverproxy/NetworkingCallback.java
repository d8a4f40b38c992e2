/*
 * Receives the outcome of network requests: a byte buffer or a parsed TxNode is checked, its
 * dispatch and alert children are grouped by merge, the response handler processes it, and
 * RequestManager is told the network finished. No data, a timeout or a communication exception all
 * go through doConnectError, which asks the controller for a retry delay, blocks for that long and
 * then reports networkError to RequestManager with or without retry. The static netStatus is
 * shared by every instance: 1 after a usable response, 0 after any error.
 */
package com.fenvovel.tnt.tntserverproxy;

import com.fenvovel.tnt.comm.CommEvent;
import com.fenvovel.tnt.comm.Networking;
import com.fenvovel.tnt.datatypes.TxNode;
import com.fenvovel.tnt.log.Logger;
import com.fenvovel.tnt.serverproxy.INetworkController;

public class NetworkingCallback implements Networking 
{
    public static final String CLASS_NAME = "com.fenvovel.tnt.tntserverproxy";
    
    public static final int TYPE = 0;
    public static final int TIME_STAMP = 1;
    public static final int ACTION_INDEX = 2;    
    /**
     * Static, so the last response or error on any instance decides what getNetStatus returns.
     */
    private static int netStatus = 1;
    
    private INetworkController inc;
    private IResponseHandler rh;
    
    /**
     * Private lock used only to block doConnectError for the retry delay.
     */
    private Object waitMutex = new Object();
    
    public NetworkingCallback(INetworkController inc, IResponseHandler rh)
    {
        Logger.debug("NetworkingCallback - instantiated", CLASS_NAME);
        this.inc = inc;
        this.rh = rh;
    }
    
    private void merge(TxNode response)
    {
        TxNode msgs = null;
        TxNode alerts = null;
        // Walking backwards lets removeChildAt(i) drop a child without shifting the ones still to
        // visit, and inserting at 0 restores their original order. Example: children D1, X, D2 (D
        // are dispatch) end as X followed by one group holding D1, D2.
        for (int i = response.childrenSize() - 1; i >= 0; --i) {
            TxNode child = response.childAt(i);
            int type = 0;
            // A child without values gets type 0, which matches neither case and stays in place.
            if(child.getValuesCount() > 0) {
            	type = (int)child.valueAt(0);
            }
            switch (type) {
                case Proxy.MSG_DISPATCH:
                    if(msgs == null) {
                        msgs = new TxNode();
                        msgs.addValue(Proxy.MSG_DISPATCH);
                        msgs.addChild(child);
                    } else {
                        msgs.insertChildAt(child, 0);
                    }

                    response.removeChildAt(i);

                    break;
                case Proxy.MSG_ALERT:
                    if(alerts == null) {
                        alerts = new TxNode();
                        alerts.addValue(Proxy.MSG_ALERT);
                        alerts.addChild(child);
                    } else {
                        alerts.insertChildAt(child, 0);
                    }

                    response.removeChildAt(i);

                    break;
            }
        }

        // Groups are appended after the remaining children, the dispatch group before the alert
        // group.
        if(msgs != null)
            response.addChild(msgs);

        if(alerts != null)
            response.addChild(alerts);
    }

    public void networkResponse(byte[] buff, TxNode response, CommEvent event) throws Exception 
    {
        Logger.debug("NetworkingCallback::networkResponse - enter", CLASS_NAME);
 
        // Both a missing response and a response without children report the same status, STATUS_NO_DATA.
        if(buff == null && response == null) {
            Logger.debug("NetworkingCallback::networkResponse - buff is null", CLASS_NAME);             
            doConnectError(event, INetworkController.STATUS_NO_DATA);
        }
        else {
            // An already parsed response is used as given; the buffer is parsed only when none was
            // passed.
            if(response == null) {
                response = TxNode.fromByteArray(buff, 0); 
            }
            
            if(response == null || response.childrenSize() == 0) {
                Logger.debug("NetworkingCallback::networkResponse - response has no content", CLASS_NAME);
                doConnectError(event, INetworkController.STATUS_NO_DATA);
            }
            else {
                netStatus = 1;
                Logger.debug("NetworkingCallback::networkResponse - children size : " +
                                response.childrenSize(), CLASS_NAME);

                // Merging runs before the handler, so it sees at most one dispatch group and one
                // alert group.
                merge(response);

                Logger.debug("NetworkingCallback::networkResponse - before rh", CLASS_NAME); 
                rh.processResponse(response, inc);
                // Reached only when processResponse returns; if it throws, the exception
                // propagates and RequestManager is not told the network finished.
                RequestManager.getInstance().networkFinished();
            }
        }
    }

    public void networkTimeout(CommEvent event) throws Exception
    {
        Logger.debug("NetworkingCallback::networkTimeout - enter", CLASS_NAME);
        doConnectError(event, INetworkController.STATUS_TIMEOUT);
    }

    public boolean checkPreConnect(CommEvent event) throws Exception 
    {
        Logger.debug("NetworkingCallback::checkPreConnect -  !event.isCancelled : " +
             (!event.isCancelled), CLASS_NAME);
        // Connecting goes ahead only when the event is not cancelled and the controller allows
        // networking.
        return !event.isCancelled && inc.isNetworkingAllowed();
    }

    public void handleCommException(CommEvent event, Throwable exception) 
    	throws Exception 
    {
        Logger.debug("NetworkingCallback::handleCommException - exception : " + 
                 exception.getMessage(), CLASS_NAME);
        exception.printStackTrace();
        doConnectError(event, INetworkController.STATUS_ERROR_UNKNOWN);
    }
    
    public void handleCommExceptionWithoutRetry(CommEvent event, Throwable exception) throws Exception
    {
        Logger.debug("NetworkingCallback::handleCommExceptionWithoutRetry - exception : " + 
            exception.getMessage(), CLASS_NAME);
        exception.printStackTrace();
        doConnectError(event, INetworkController.STATUS_ERROR_UNKNOWN);
        
        // Called after doConnectError, which may already have reported the error to RequestManager
        // itself.
        RequestManager.getInstance().networkError(event, false);
    }

    /**
     * Maps the connect, send and receive start events to their network states. Other codes are ignored.
     */
    public void showProgress(String message, byte event) throws Exception 
    {
        if(EVENT_CONNECT_START == event) {
            Logger.debug("NetworkingCallback::showProgress - NETWORK_CONNECTING", 
                  CLASS_NAME);
            inc.notifyState(INetworkController.NETWORK_CONNECTING);
        }else if(EVENT_SEND_START == event) {
            Logger.debug("NetworkingCallback::showProgress - NETWORK_SENDING", 
                   CLASS_NAME);
            inc.notifyState(INetworkController.NETWORK_SENDING);
        }else if(EVENT_RECEIVE_START == event) {
            Logger.debug("NetworkingCallback::showProgress - NETWORK_RECEIVING", 
                  CLASS_NAME);
            inc.notifyState(INetworkController.NETWORK_RECEIVING);
        }        
    }
    
    private void doConnectError(CommEvent event, int status)
    {
        netStatus = 0;

        // The controller both records the failure and returns the delay in milliseconds before a
        // retry; zero or less means no retry.
        long time = inc.connectError(status);

        Logger.debug("NetworkingCallback::doConnectError - retry time = "+time, CLASS_NAME);

        if(time > 0)
        {
            synchronized(waitMutex)
            {
                try
                {
                    // Blocks the calling thread up to the delay; nothing in this class notifies
                    // the lock, so it ends on timeout or interruption.
                    waitMutex.wait(time);
                }catch(InterruptedException e)
                {
                    e.printStackTrace();
                }
            }

            //try retry again
            if(!event.isCancelled)
            {
            	try
            	{
                    event.isCancelled = true;
                    RequestManager.getInstance().networkError(event, true);
            	}catch(Exception e)
            	{
            		e.printStackTrace();
            	}
            }        
        }
        else
        {
            // Without a retry the event is cancelled and the error reported as final.
            if(event != null)
                event.isCancelled = true;
            RequestManager.getInstance().networkError(event, false);
        }
        Logger.debug("NetworkingCallback::doConnectError - exit", CLASS_NAME);        
    }

    public static int getNetStatus() {
        return netStatus;
    }
}
