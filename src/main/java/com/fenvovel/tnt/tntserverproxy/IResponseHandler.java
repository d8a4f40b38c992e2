/*
 * Contract for the handler that NetworkingCallback gives each non-empty, merged server response
 * together with its network controller; the EVENT_ codes and POS_EVENT are constants shared with
 * implementations.
 */
package com.fenvovel.tnt.tntserverproxy;

import com.fenvovel.tnt.datatypes.TxNode;
import com.fenvovel.tnt.serverproxy.INetworkController;

public interface IResponseHandler 
{
	
	public static byte EVENT_ACTION_DONE = 3;
	public static byte EVENT_SERVER_MSG = 1;
	public static byte EVENT_UPGRADE = 2;
	public static byte EVENT_PROPERTIES_UPDATED = 4;
	public static byte EVENT_JOB_UPDATE = 5;
	public static byte EVENT_MSG_UPDATE = 6;
	public static byte EVENT_ALERT_UPDATE = 7;
	public static byte EVENT_HTTPS_ENABLE = -1;
	 
	public static byte POS_EVENT = 0;
	  
	public TxNode processResponse(TxNode response, INetworkController inc) throws Exception;
 
}
