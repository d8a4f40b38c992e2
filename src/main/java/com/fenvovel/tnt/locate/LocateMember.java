/*
 * Reads a member's name from message 0 of a group child node and its number from message 1. For a
 * null node or one with fewer than two messages, both stay null.
 */
package com.fenvovel.tnt.locate;

import com.fenvovel.tnt.datatypes.TxNode;

public class LocateMember
{
	private static final byte INDEX_MEMBER_NAME = 0;
	private static final byte INDEX_MEMBER_NUMBER = 1;
	
	private String name;
	private String number;
	
	public LocateMember(TxNode node)
	{
		if(node != null && node.msgsSize() >= 2){
			name = node.msgAt(INDEX_MEMBER_NAME);
			number = node.msgAt(INDEX_MEMBER_NUMBER);
		}
	}
	
	public String getMemberName(){ return name; }
	
	public String getMemberNumber(){ return number; }
}
