/*
 * Singleton over Persistence whose load() returns the stored group node. getLocateList turns each
 * child of that node into a LocateMember. checkAdminPrivilege chooses an alert string id from the
 * same node. enterNavMode turns a locate result into a stop and starts navigation with it. The
 * KEY_ constants name the Bundle extras that the list and detail activities exchange.
 */
package com.fenvovel.tnt.locate;

import com.fenvovel.tnt.R;
import com.fenvovel.tnt.datatypes.TxNode;
import com.fenvovel.tnt.framework.ITntActivity;
import com.fenvovel.tnt.framework.Persistence;
import com.fenvovel.tnt.naventry.NavEntryMaiTaiHandler;
import com.fenvovel.tnt.util.Util;

import java.util.Vector;

public class LocateManager extends Persistence
{		
	static final String KEY_MEMBER_NAME = "MEMBER_NAME";
	static final String KEY_LAST_CONTACT = "LAST_CONTACT";
	static final String KEY_ADDRESS = "ADDRESS";
	static final String KEY_LOCATE_RESULT = "LOCATE_RESULT";

	private static LocateManager instance;
	
	/**
	 * Created on the first call and then shared by both activities.
	 */
	public static LocateManager getInstance()
	{
		if(instance == null){
			instance = new LocateManager();
		}
		return instance;
	}
	
	private LocateManager()
	{		
	}
	
	/**
	 * Returns an empty Vector, never null, when nothing is stored or the group has no children;
	 * each call reloads and builds new members.
	 */
	public Vector<LocateMember> getLocateList()
	{
		TxNode groupNode = load();
		Vector<LocateMember> memberList = new Vector<LocateMember>();
		if(groupNode != null && groupNode.childrenSize() > 0){
			int childrenSize = groupNode.childrenSize();
			for(int i = 0; i < childrenSize; i++){
				memberList.add(new LocateMember(groupNode.childAt(i)));
			}
		}
		return memberList;
	}
    
	/**
	 * Check admin privilege for Locate
	 */
	public int checkAdminPrivilege(){
		
		TxNode groupNode = load();			
		
		// -1 means no alert is needed, which happens whenever the group has at least one child.
		int StringID = -1;
		
		if(groupNode == null || groupNode.childrenSize() == 0){
			
			StringID = R.string.ALERT_NO_GROUP;
										
			// For example, a childless node with values [x, y, -1] yields
			// ALERT_NO_ADMIN_PRIVILEGE, while a node with only two values, or a null node, stays
			// at ALERT_NO_GROUP.
			if(groupNode != null && groupNode.getValuesCount() > 2 &&
					groupNode.valueAt(2) == -1){
				
				StringID = R.string.ALERT_NO_ADMIN_PRIVILEGE;				
			}
		}
		
		return StringID;
	}
	
	protected void enterNavMode(byte action, TxNode result, ITntActivity it)
	{
		// The stop is built from the locate result's address fields, using ADDRESS_FROM_LOCATE as
		// the format selector.
		NavEntryMaiTaiHandler.getInstance().start(it, action, Util.createStopFromAddressNode(Util.ADDRESS_FROM_LOCATE, result, true));
	}
}
