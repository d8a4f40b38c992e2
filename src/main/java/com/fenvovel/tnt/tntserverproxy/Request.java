/*
 * Holds one queued server request: its time, the callback that gets the response, an optional
 * action node and a flag. TYPE_BLOCK and TYPE_NON_BLOCK are the codes Proxy passes to
 * RequestManager.addRequest for action and auto-sync requests.
 */
package com.fenvovel.tnt.tntserverproxy;

import com.fenvovel.tnt.datatypes.TxNode;

public class Request 
{
	public static byte TYPE_BLOCK = 0;
	public static byte TYPE_NON_BLOCK = 1;
	
	protected long time;
	protected NetworkingCallback callback;
	/**
	 * Null for an auto-sync request that carries no action.
	 */
	protected TxNode actionNode; 
	protected boolean gpsAndEvents;
	
    public Request(long aTime,
                    NetworkingCallback callback,
                    TxNode action,
                    boolean gpsAndEvents) 
    {
    	time = aTime;
        this.callback = callback;    		
        this.actionNode = action;    		
       	this.gpsAndEvents = gpsAndEvents;    		                        
    }
    
    public TxNode getActionNode() 
    {
        return actionNode;
    }    
}
