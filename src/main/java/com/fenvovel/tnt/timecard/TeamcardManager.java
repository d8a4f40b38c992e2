/*
 * Keeps a local copy of the user's teams and of each teammate's timecard status, and turns team
 * clock-in, break and clock-out actions into events. addTeamMembers stores the received team tree
 * and rebuilds the status list from it, keeping any status already known for a member. The user's
 * own entry is not put in that list; it is renamed "Myself", and its status is read from and
 * written to TimecardManager instead. The selection helpers read both trees so that only teams and
 * members whose current status allows the chosen next status are offered. submit then queues one
 * event for the chosen IDs before saveStatus records the new status locally.
 */
package com.fenvovel.tnt.timecard;

import android.util.Log;

import com.fenvovel.tnt.datatypes.TxNode;
import com.fenvovel.tnt.event.Event;
import com.fenvovel.tnt.event.EventHandler;
import com.fenvovel.tnt.event.EventHandlerBase;
import com.fenvovel.tnt.framework.IDataManager;
import com.fenvovel.tnt.framework.Persistence;
import com.fenvovel.tnt.tntserverproxy.Proxy;
import com.fenvovel.tnt.util.Element;
import com.fenvovel.tnt.util.TimeUtil;

import java.util.Vector;

public class TeamcardManager {
	
	/**
	 * Team tree: one child per team, with the team name as message 0, and under it one child per
	 * member with the name as message 0 and the ID as value 1.
	 */
	Persistence teamPersistence = new Persistence();
	/**
	 * Flat list with one child per teammate other than the user, holding values [status, id],
	 * which INDEX_MEMBER_STATUS and INDEX_MEMBER_ID read.
	 */
	Persistence statusPersistence = new Persistence();
	
	
	/**
	 * Both Persistence objects get their data manager and key only here, so this must run before
	 * any load or save.
	 */
	public void init(IDataManager dm, String teamKey, String teamStatusKey) {
		this.teamPersistence.init(dm, teamKey);	
		this.statusPersistence.init(dm, teamStatusKey);
	}
	
	protected TeamcardManager() {}

	private static TeamcardManager instance;

	/**
	 * Lazy singleton; the selection helpers below also go through getInstance, so every caller
	 * shares the same two Persistence objects.
	 */
	public static TeamcardManager getInstance() {
		if (instance == null) {
			instance = new TeamcardManager();
		}
		return instance;
	}
	
	final static byte INDEX_MEMBER_NAME = 0;
	final static byte INDEX_MEMBER_ID = 1;
	
	final static byte TEAM_ALL_BREAK = 5;
	final static byte TEAM_ALL_CLOCKIN = 4;
	final static byte TEAM_BREAK_CLOCKOUT = 3;
	final static byte TEAM_SOMEONE_BREAK = 2; 
	final static byte TEAM_NONE_BREAK = 1;
	final static byte TEAM_NONE_CLOCK_IN = 0;
	final static byte TEAM_ALLCLOCKIN_SOMEONEBREAK = 6;
	final static byte TEAM_NONE = -1;
	
	final static byte INDEX_MEMBER_TYPE = 0;
	final static byte INDEX_MEMBER_STATUS = 0;

	final static String SELECT_TEAM_NAME = "2";
	final static String SELECT_TEAM_INDEX = "1";
	
	/**
	 * Synchronized like saveStatus, because both load the status list, change it and save it whole
	 * on the shared instance. The list is rebuilt from scratch, so members no longer in any team
	 * are dropped. For example, an ID already stored with status 1 keeps 1, while a new ID gets
	 * -1.
	 */
	public synchronized void addTeamMembers(TxNode node) {		
		TxNode teamStatus = getStatusNode();		
		TxNode statusNode = new TxNode();	
		for (int i = 0; i < node.childrenSize(); ++i) {
			TxNode teamMembers = node.childAt(i);
			for (int j = 0; j < teamMembers.childrenSize(); ++j) {
				TxNode member = teamMembers.childAt(j);
				TxNode newStatus = new TxNode();
				long id = member.valueAt(INDEX_MEMBER_ID);
				if (Proxy.getInstance().getTrackID() != id) {
					newStatus.addValue(getMemberStatus(id, teamStatus));
					newStatus.addValue(member.valueAt(INDEX_MEMBER_ID));
					statusNode.addChild(newStatus);	
				} else {
					// This rename changes the node saved below, so the stored team tree shows the
					// user as "Myself".
					member.setMsgAt("Myself", INDEX_MEMBER_NAME);
				}
			}			
		}
		statusPersistence.save(statusNode);
		teamPersistence.save(node);
	}
	
	/**
	 * Linear search through the status list. The user's own ID is never in that list, so it falls
	 * through to TimecardManager. Any other ID not found gives -1.
	 */
	private int getMemberStatus(long id,	TxNode teamStatus){
		int size = teamStatus.childrenSize();
		
		for(int index = 0;index < size;index++){
			
			if(id == teamStatus.childAt(index).valueAt(INDEX_MEMBER_ID)){
				return (int)teamStatus.childAt(index).valueAt(INDEX_MEMBER_STATUS);
			}		
		}
		
		// not in the team status list: the own status is kept by TimecardManager
		if(id == Proxy.getInstance().getTrackID()){
			return TimecardManager.getInstance().getSelfStatus();
		}
		
		return -1;
	}

	/**
	 * teamNode here is a single team whose children are members. Example: members with statuses 0,
	 * 3, 1 and -1 return ["2", "1"], because -1 and clocked out count in neither total.
	 */
	public Vector<String> getGroupStatusInfo(TxNode teamNode, TxNode statusNode) {
		
		Vector<String> vector = new Vector<String>();
		int clockInCnt = 0;	
		int onBreakCnt = 0;
		
		for (int i = 0; i < teamNode.childrenSize(); ++i) {
			TxNode memberNode = teamNode.childAt(i);
		
			int status = getMemberStatus(memberNode.valueAt(INDEX_MEMBER_ID), statusNode);
			
			// 0 = clocked in, 3 = break ended, 1 = on break
			if (status == TimecardManager.STATUS_CLOCKED_IN
					|| status == TimecardManager.STATUS_END_BREAK) {
				++clockInCnt;
			} else if (status == TimecardManager.STATUS_BREAK) {
				++onBreakCnt;
			}		
		}
		
		vector.add("" + (clockInCnt));
		vector.add("" + (onBreakCnt));
		
		return vector;
	}

	public TxNode getTeamNode() {
		return teamPersistence.load();
	}

	public TxNode getStatusNode() {
		return statusPersistence.load();
	}
	
	/**
	 * Returns null rather than an empty vector when there are no teams; getVaildTeamNames checks
	 * for this.
	 */
	public Vector<String> getTeamName(TxNode teams) {
		
		int size = teams.childrenSize();
		if (size == 0) {
			return null;
		}
		
		Vector<String> names = new Vector<String>();
		
		for (int i = 0; i < size; ++i) {
			names.add(teams.childAt(i).msgAt(0));
		}
		
		return names;
	}
	
	public Vector<String> getMemberNames(TxNode team ) {

		int count = team.childrenSize();		
		Vector<String> members = new Vector<String>();
		
		for (int j= 0; j < count; ++j) {
			members.addElement(team.childAt(j).msgAt(INDEX_MEMBER_NAME));
		}

		return members;
	}
	
	public Vector<Integer> getMemberIDs(TxNode team ) {
		
		Vector<Integer> members = new Vector<Integer>();
		
		for (int j = 0; j < team.childrenSize(); ++j) {
			
			TxNode node = team.childAt(j);
		    // The long ID is narrowed to int here.
		    members.addElement(new Integer((int)node.valueAt(INDEX_MEMBER_ID)));												
		}

		return members;
	}
	
	/**
	 * Keeps each member whose current status allows moving to next_status, as judged by
	 * TimecardManager, and pairs the member's name with its ID.
	 */
	public Vector<Element> getAvailableMembers(TxNode team, TxNode teamStatus,int next_status) {
		
		Vector<Element> members = new Vector<Element>();
		
		for (int j = 0; j < team.childrenSize(); ++j) {
			
			TxNode node = team.childAt(j);
			int curStatus = getMemberStatus(node.valueAt(INDEX_MEMBER_ID),teamStatus);
			if (TimecardManager.getInstance().isNextStatusVaild(curStatus, next_status)) {
				members.addElement(new Element(node.msgAt(INDEX_MEMBER_NAME), node.valueAt(INDEX_MEMBER_ID)));							
			}
		}

		return members;
	}
	

	/**
	 * Returns the child position of the first status entry with this ID, or -1 when there is none.
	 */
	private static int getIndexByMemberID(int id, TxNode status) {
		
		for (int i = 0; i < status.childrenSize(); ++i) {
			if (status.childAt(i).valueAt(INDEX_MEMBER_ID) == id) {
				return i;
			}
		}
		
		return -1;
	}
	
	/**
	 * Records one status for every listed ID, then saves the whole status list once.
	 */
	public synchronized void saveStatus(Vector<Long> memberIDs, int status, long time, boolean isSetTime) { 
		
		// With an empty list, nothing is loaded or saved.
		if (memberIDs.size() == 0) {
			return;
		}
		
		TxNode teamStatus = getStatusNode();
		
		for (int i = 0; i < memberIDs.size(); ++i) {
			
			int id = memberIDs.elementAt(i).intValue();
			
			int index = getIndexByMemberID(id, teamStatus);
			if (index != -1) {			
				TxNode statusNode = new TxNode();
				statusNode.addValue(status);
				statusNode.addValue(id);
				// The entry is replaced by a fresh [status, id] node rather than edited in place,
				// which keeps its position in the list.
				teamStatus.setChildAt(statusNode, index);
				System.out.println("add new status node: " + id + "  " + status);
			} else {
				if (id == Proxy.getInstance().getTrackID()) {
					// The user's own ID has no entry in the list, so the status goes to
					// TimecardManager. time and isSetTime are used only on this path.
					TimecardManager.getInstance().setStatus((byte)status, time, isSetTime);
				} else {
					Log.d("error:", "wrong team timecard");
				}						
			}			
		}			
		statusPersistence.save(teamStatus);
	}

	/**
	 * Builds the event form. For example, IDs 12 and 34 give the message "12,-1,34,-1," after
	 * "TeamTimeCardList", wrapped as the only child of the returned node.
	 */
	private TxNode getSubmitInfo(Vector<Long> memberIDs) {
		TxNode memeberNode = new TxNode();	
		
		StringBuffer idList = new StringBuffer();
		for (int i = 0; i < memberIDs.size(); ++i) {
			idList.append(memberIDs.elementAt(i).intValue())
					.append(",")
					.append("-1").append(",");
		}
		
		memeberNode.addMsg("TeamTimeCardList");
		memeberNode.addMsg(idList.toString());
		
		TxNode content = new TxNode();
		content.addChild(memeberNode);
		
		return content;
	}

	/**
	 * Any status outside the four cases gives an event type of -1.
	 */
	private long getEventType(int status) {
		long eventType = -1;

		switch (status) {
		case TimecardManager.STATUS_BREAK:
			eventType = EventHandlerBase.EVENT_START_BREAK_TEAM;
			break;
		case TimecardManager.STATUS_END_BREAK:
			eventType = EventHandlerBase.EVENT_END_BREAK_TEAM;
			break;
		case TimecardManager.STATUS_CLOCKED_IN:
			eventType = EventHandlerBase.EVENT_CLOCKIN_TEAM;
			break;
		case TimecardManager.STATUS_CLOCKED_OUT:
			eventType = EventHandlerBase.EVENT_CLOCKOUT_TEAM;
			break;
		}
		return eventType;
	}
	
	private String getEventString(int status) {
		String eventString = "";
		switch (status) {
		case TimecardManager.STATUS_BREAK:
			eventString = "User start-break";
			break;
		case TimecardManager.STATUS_END_BREAK:
			eventString = "User end-break";
			break;
		case TimecardManager.STATUS_CLOCKED_IN:
			eventString = "User clock-in";
			break;
		case TimecardManager.STATUS_CLOCKED_OUT:
			eventString = "User clock-out";
			break;
		}
		return eventString;
	}
	
	/**
	 * The event is queued before the local status is saved. An empty ID list neither queues an
	 * event nor saves.
	 */
	public void submit(Vector<Long> memberIDs, int status, long time, boolean isTimeSet) {
		
		if (memberIDs.size() > 0) {
			
			Event evt = getEvent(status, time, getSubmitInfo(memberIDs));
			
			EventHandler.getInstance().addEvent(evt);
			saveStatus(memberIDs, status, time, isTimeSet);
		}
	}    
	
	
	/**
	 * Combines the event type and text that match the status with the given time and form.
	 */
	public Event getEvent(int status, long time, TxNode formNode) {
		long type = getEventType(status);
		Event evt = new Event(type, time);
		evt.setEventInfo(getEventString(status));		
		
		evt.setEventForm(formNode);
		
		return evt;
	}
	
	/**
	 * For example, STATUS_BREAK gives "Members to Start Break".
	 */
	public String getPromotion(int status){
		StringBuffer buffer = new StringBuffer();
		buffer.append("Members to ");
		buffer.append(getStatusString(status));
		return buffer.toString();
	}
	
	/**
	 * For example, STATUS_CLOCKED_IN at 9:05 gives "Clock In time set to " followed by TimeUtil's
	 * AM/PM form of the time.
	 */
	public String getSetTimeAlet(int status, int hour,
			 int min){
	StringBuffer buffer = new StringBuffer();
	buffer.append(getStatusString(status));
	buffer.append(" time set to ");
	buffer.append(TimeUtil.getTimeWithAMPMFormat(hour, min));
 
	return buffer.toString();
    }
	
	/**
	 * A status outside the four cases gives an empty string.
	 */
	public String getStatusString(int status){
			StringBuffer buffer = new StringBuffer();
			switch(status){
				case TimecardManager.STATUS_CLOCKED_IN:{
						buffer.append("Clock In");
				}
					break;
				case TimecardManager.STATUS_CLOCKED_OUT:{
						buffer.append("Clock Out");
				}
					break;
				case TimecardManager.STATUS_BREAK:{
						buffer.append("Start Break");
				}
					break;
				case TimecardManager.STATUS_END_BREAK:{
						buffer.append("End Break");
				}
					break;
			}
			return buffer.toString();
		}
	
	
	/**
	 * Each Element pairs a team name with its child index in the team tree, so that
	 * getVaildMemebers can look the team up again. A team is listed only if at least one of its
	 * members can move to nextStatus.
	 */
	Vector<Element> getVaildTeamNames(int nextStatus){
			Vector<Element> vaildTeamNames = new Vector<Element>();
			TxNode teamNode = getTeamNode();
			TxNode teamStatus = getStatusNode();
			Vector<String> teamNames = getTeamName(teamNode);
			if(teamNames == null){
				return vaildTeamNames;
			}
			for(int i = 0;i < teamNames.size();i++){
				TxNode team = teamNode.childAt(i);
				Vector<Element> members = getInstance().getAvailableMembers(team, teamStatus, nextStatus);
				if(members.size() > 0){
					vaildTeamNames.add(new Element(teamNames.elementAt(i),i));
				}
			}
			return vaildTeamNames;
		}
	
	/**
	 * teamIndex must be a child index of the stored team tree, as given by getVaildTeamNames.
	 */
	Vector<Element> getVaildMemebers(int teamIndex,int nextStatus){
			TxNode teamNode = getTeamNode();
			TxNode teamStatus = getStatusNode();
			TxNode team = teamNode.childAt(teamIndex);
			Vector<Element> members = getInstance().getAvailableMembers(team, teamStatus, nextStatus);
			return members;
		}
	
	/**
	 * Stops at the first selected ID that matches the user's own track ID.
	 */
	boolean isSelfSelected(Vector<Long> selectIds){
		boolean result = false;
		for(int index = 0;index < selectIds.size();index++){
			int id = selectIds.elementAt(index).intValue();
			if(id == Proxy.getInstance().getTrackID()){
				result  = true;
				break;
			}
		}
		
		return result;
	}
}
