/*
 * Sends one locate request and routes the server's reply to a LocateListener. request builds a
 * node with Proxy.MSG_LOCATE as its value and the member number as its message, then sends it with
 * this handler as callback. success dispatches child nodes by value 0: type 1 messages become
 * alert text, type 3 nodes are passed on as the location. failed reports a generic network error.
 */
package com.fenvovel.tnt.locate;

import com.fenvovel.tnt.R;
import com.fenvovel.tnt.datatypes.TxNode;
import com.fenvovel.tnt.serverproxy.NetworkHandler;
import com.fenvovel.tnt.telenavtrack.FenvoVelTrack;
import com.fenvovel.tnt.tntserverproxy.Proxy;
import com.fenvovel.tnt.util.Util;

class LocateNetworkHandler extends NetworkHandler
{
	LocateListener listener;
	
	public LocateNetworkHandler(LocateListener listener)
	{
		this.listener = listener;
	}
	
	protected void request(LocateMember member)
	{
		TxNode node = new TxNode();
		// member locate request
		node.addValue(Proxy.MSG_LOCATE);
		node.addMsg(member.getMemberNumber());
		FenvoVelTrack.getInstance().sendData(node, this);
	}
	
	public void success(TxNode result)
	{
		// Each child is handled on its own, so one reply can produce several callbacks, and child
		// types other than 1 and 3 are ignored.
		for(int i = 0; i < result.childrenSize(); i++){
			TxNode node = result.childAt(i);
			// value 0 holds the event type: 1 is an alert, 3 a member location
			switch((int)node.valueAt(0)){
			case 1:
				StringBuffer buffer = new StringBuffer();
				for(int j = 0, size = node.msgsSize(); j < size; j++){
					// Messages are joined with a space after each, so "Out" and "of range" becomes
					// "Out of range ".
					buffer.append(node.msgAt(j)).append(' ');
				}
				node.removeAllMsgs();
				if(listener != null)
					listener.showMsg(buffer.toString());
				break;
			case 3:
				if(listener != null)
					listener.result(node);
				break;
			}
		}
	}

	public void failed(int errorCode)
	{
		if(listener != null)
			listener.showMsg(Util.getString(R.string.MSG_NETWORK_ERROR));
	}
	
	public interface LocateListener
	{
		public void showMsg(String msg);
		public void result(TxNode node);
	}
}
