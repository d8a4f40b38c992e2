/*
 * Holds the saved phone number, PIN, track id and user id, and converts them to and from a TxNode
 * for storage. The number and PIN are stored encrypted as the first two messages, and the two ids
 * as the first two values.
 */
package com.fenvovel.tnt.login;

import com.fenvovel.tnt.datatypes.TxNode;
import com.fenvovel.tnt.util.Encrypt;

public class LoginInfo
{
	public String min;
	public String pin;
	public long trackId;
	public long userId;

	public LoginInfo()
	{}

	public LoginInfo(String min, String pin, long trackId, long userId, long dispId)
	{
		this.min = min;
		this.pin = pin;
		this.trackId = trackId;
		this.userId = userId;
	}

	/**
	 * Returns null unless the node has at least one message and one value; the read order must
	 * mirror toTxNode.
	 */
	public static LoginInfo fromTxNode(TxNode txNode)
	{
		LoginInfo loginInfo = null;
		if (txNode.msgsSize() > 0 && txNode.getValuesCount() > 0) {
			loginInfo = new LoginInfo();
			Encrypt e = new Encrypt();
			loginInfo.min = e.decryptString(txNode.msgAt(0));
			loginInfo.pin = e.decryptString(txNode.msgAt(1));
			loginInfo.trackId = txNode.valueAt(0);
			loginInfo.userId = txNode.valueAt(1);
		}
		return loginInfo;
	}

	public TxNode toTxNode()
	{
		TxNode txNode = new TxNode();
		Encrypt e = new Encrypt();
		String minEncrypt = e.encryptString(min);
		String pinEncrypt = e.encryptString(pin);
		txNode.addMsg(minEncrypt);
		txNode.addMsg(pinEncrypt);
		txNode.addValue(trackId);
		txNode.addValue(userId);
		return txNode;
	}
}
