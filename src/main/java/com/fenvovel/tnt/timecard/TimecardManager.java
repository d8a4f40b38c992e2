/*
 * Tracks the device user's own clock status and keeps it, with a same-day history, in two
 * Persistence stores set up by init. selfStatusChange checks the shift rules, then either passes
 * the action's forms to a SelfChangeListener or calls setStatus at once. After a form is filled,
 * changeStatusWithFormVaule calls setStatus with the form values. setStatus checks the transition
 * against the stored status, notifies observers, queues an Event, records history and saves the
 * state. init must run before any method that loads or saves.
 */
package com.fenvovel.tnt.timecard;

import android.graphics.Color;
import android.util.Log;

import com.fenvovel.tnt.R;
import com.fenvovel.tnt.datatypes.TxNode;
import com.fenvovel.tnt.event.Event;
import com.fenvovel.tnt.event.EventHandler;
import com.fenvovel.tnt.event.EventHandlerBase;
import com.fenvovel.tnt.framework.IDataManager;
import com.fenvovel.tnt.framework.Persistence;
import com.fenvovel.tnt.util.Observable;
import com.fenvovel.tnt.util.TimeUtil;
import com.fenvovel.tnt.util.Util;

public class TimecardManager {

	public static final String SELECT_NEXT_STATUS = "0";

	public static final byte STATUS_NOT_CLOCKED_IN = -1;
	public static final byte STATUS_CLOCKED_IN = 0;
	public static final byte STATUS_BREAK = 1;
	public static final byte STATUS_CLOCKED_OUT = 2;
	public static final byte STATUS_END_BREAK = 3;

	public static interface SelfChangeListener {
		public void doSelfForm(TxNode node, Event e);

		public void showMsg(String str);
	}

	private static TimecardManager instance = new TimecardManager();
	/**
	 * Cached status, action time and shift start, filled by initStatus; isNextStatusVaild(int)
	 * reads storage, not this field.
	 */
	byte status;

	long actionTime;
	long clockInBeginTime;

	public static TimecardManager getInstance() {
		return instance;
	}

	private TimecardManager() {
		// Starts as not clocked in with zero times; initStatus loads the stored values after init
		// has set the stores.
		resetStatus();
	}

	public void resetStatus() {
		actionTime = 0;
		clockInBeginTime = 0;
		status = STATUS_NOT_CLOCKED_IN;
	}

	public void initStatus() {
		status = (byte) getSelfStatus();
		actionTime = getSelfActionTime();
		clockInBeginTime = getSelfClockInTime();
	}

	public Observable getObservable() {
		return observable;
	}

	Observable observable = new Observable();

	public void setStatus(byte nextStatus) {
		setStatus(nextStatus, System.currentTimeMillis(), false);
	}

	public void setStatus(byte nextStatus, long time, boolean isSetTime) {
		setStatus(   nextStatus, time,   isSetTime, null);
	}
	
	public void setStatus(byte nextStatus, long time, boolean isSetTime , TxNode formValue){
		// actionTime is set before the check, so a rejected transition still changes it. On a
		// valid one, observers are notified before the event is queued, the history written and
		// the state saved. The saved node is [status, time], plus the shift start once known; the
		// shift start is set on each clock-in.
		actionTime = time;
		if (isNextStatusVaild(nextStatus)) {
			status = nextStatus;
			getObservable().setChanged();
			getObservable().notifyObservers();
			Event e = new Event(getEvent(nextStatus), time);
			e.setEventForm(formValue);
			EventHandler.getInstance().addEvent(e);
			add2History(time, isSetTime, nextStatus);

			TxNode node = new TxNode();
			node.addValue(nextStatus);
			node.addValue(time);
			if (nextStatus == STATUS_CLOCKED_IN) {
				clockInBeginTime = time;
			}

			if (clockInBeginTime != 0) {
				node.addValue(clockInBeginTime);
			}

			statusPersistence.save(node);
		}
	}

	public byte getStatus() {
		return status;
	}

	public long getActionTime() {
		return actionTime;
	}

	public long getClockInBeginTime() {
		return clockInBeginTime;
	}

	protected byte getEvent(byte status) {
		switch (status) {
		case STATUS_CLOCKED_IN:
			return EventHandlerBase.EVENT_CLOCKIN;
		case STATUS_CLOCKED_OUT:
			return EventHandlerBase.EVENT_CLOCKOUT;
		case STATUS_BREAK:
			return EventHandlerBase.EVENT_START_BREAK;
		case STATUS_END_BREAK:
			return EventHandlerBase.EVENT_END_BREAK;
		}
		return -1;
	}

	/**
	 * Exit is allowed only while not clocked in or clocked out.
	 */
	public boolean isEnableExit() {
		return status != STATUS_CLOCKED_IN && status != STATUS_BREAK
				&& status != STATUS_END_BREAK;
	}

	/**
	 * Must run before initStatus, setStatus or getHistoryData, which use these stores.
	 */
	public void init(IDataManager dataMgr, String timecardHistoryKey,
			String selfKey) {
		historyPersistence = new Persistence(dataMgr, timecardHistoryKey);
		statusPersistence = new Persistence(dataMgr, selfKey);
	}

	public TxNode getHistoryData() {
		return historyPersistence.load();
	}

	Persistence historyPersistence;
	Persistence statusPersistence;

	private void add2History(long timeMilli, boolean isSetTime, byte status) {
		TxNode history = checkExipred();
		RecordUnit ru = new RecordUnit(timeMilli, isSetTime, status);
		if (history.childrenSize() == 0) {
			history.addChild(ru.toTxNode());
		} else {
			// History is kept newest first, so each new record goes to index 0.
			history.insertChildAt(ru.toTxNode(), 0);
		}
		historyPersistence.save(history);
	}

	/* removes outdated records from the history, saves it if changed and returns it */
	public TxNode checkExipred() {
		TxNode history = getHistoryData();
		int originalSize = history.childrenSize();
		int lastIndex = -1;
		for (int i = 0; i < history.childrenSize(); i++) {
			if (!RecordUnit.isFromToday(history.childAt(i))) {
				lastIndex = i;
				break;
			}
		}

		// The newest record from before today decides the rule. If it is a clock-out, every
		// earlier-day record is removed. Otherwise earlier-day records are kept back to and
		// including the first earlier-day clock-in, and older ones are removed. For [today break,
		// yesterday clock-in, yesterday clock-out, yesterday clock-in] only the first two remain.
		if (lastIndex > -1) {
			if (RecordUnit.getStatus(history.childAt(lastIndex)) == STATUS_CLOCKED_OUT) {
				for (int i = 0; i < history.childrenSize(); i++) {
					if (!RecordUnit.isFromToday(history.childAt(i))) {
						history.removeChildAt(i);
						// Steps back after a removal so the record that moved into this index is
						// checked too.
						i--;
					}
				}
			} else {
				boolean cleanAfterThatDay = false;
				for (int i = 0; i < history.childrenSize(); i++) {
					if (!RecordUnit.isFromToday(history.childAt(i))) {
						if (!cleanAfterThatDay) {
							if (RecordUnit.getStatus(history.childAt(i)) == STATUS_CLOCKED_IN) {
								cleanAfterThatDay = true;
							}
						} else {
							history.removeChildAt(i);
							i--;
						}
					}
				}
			}
		}

		if (originalSize != history.childrenSize()) {
			historyPersistence.save(history);
		}
		return history;
	}

	/**
	 * Break and unlisted values fall to DEFAULT_TEXT_COLOR, which stays 0 until a screen sets it.
	 */
	public int getColor(int status) {
		switch (status) {
		case TimecardManager.STATUS_END_BREAK:
			return Color.GREEN;
		case TimecardManager.STATUS_CLOCKED_OUT:
		case TimecardManager.STATUS_NOT_CLOCKED_IN:
			return 0xFFFF6600;
		case TimecardManager.STATUS_CLOCKED_IN:
			return Color.GREEN;
		}
		return DEFAULT_TEXT_COLOR;
	}

	protected static int DEFAULT_TEXT_COLOR;

	protected int getSelfStatus() {
		TxNode node = statusPersistence.load();
		return node.getValuesCount() > 0 ? (byte) node.valueAt(0)
				: STATUS_NOT_CLOCKED_IN;
	}

	protected long getSelfActionTime() {
		TxNode node = statusPersistence.load();
		return node.getValuesCount() > 1 ? node.valueAt(1) : 0;
	}

	protected long getSelfClockInTime() {
		TxNode node = statusPersistence.load();
		// When no shift start is stored, the action time is used instead.
		return node.getValuesCount() > 2 ? node.valueAt(2) : getSelfActionTime();
	}

	public boolean isNextStatusVaild(int next_status) {

		return isNextStatusVaild(getSelfStatus(), next_status);
	}

	/**
	 * Allowed moves: not clocked in or clocked out to clocked in; clocked in or break ended to
	 * break or clocked out; break to break ended. Anything else is false, and an unknown next
	 * status is also logged.
	 */
	public boolean isNextStatusVaild(int curStatus, int next_status) {
		boolean vaild = false;
		switch (next_status) {
		case TimecardManager.STATUS_CLOCKED_OUT:
		case TimecardManager.STATUS_BREAK:
			if (curStatus == TimecardManager.STATUS_CLOCKED_IN
					|| curStatus == TimecardManager.STATUS_END_BREAK)
				vaild = true;
			break;
		case TimecardManager.STATUS_CLOCKED_IN:
			if (curStatus == TimecardManager.STATUS_CLOCKED_OUT
					|| curStatus == TimecardManager.STATUS_NOT_CLOCKED_IN)
				vaild = true;
			break;
		case TimecardManager.STATUS_END_BREAK:
			if (curStatus == TimecardManager.STATUS_BREAK)
				vaild = true;
			break;
		default:
			Log.v("error:", "wrong status");
		}
		return vaild;
	}

	public String getIndicateMessage(int stauts) {
		int indicate;
		switch (stauts) {
		case TimecardManager.STATUS_CLOCKED_IN:
			indicate = R.string.MSG_INDICATE_CLOCKIN;
			break;
		case TimecardManager.STATUS_CLOCKED_OUT:
			indicate = R.string.MSG_INDICATE_CLOCKOUT;
			break;
		case TimecardManager.STATUS_BREAK:
			indicate = R.string.MSG_INDICATE_BREAK;
			break;
		// Break ended and any unlisted status use the end-break message.
		default:
			indicate = R.string.MSG_INDICATE_ENDBREAK;
		}
		StringBuffer sb = new StringBuffer();
		sb.append(Util.getString(indicate));
		sb.append("...");
		return sb.toString();
	}

	public static int getStatusIcon(int status) {
		int drawableID = -1;
		switch (status) {
		case STATUS_CLOCKED_IN:
		case STATUS_END_BREAK:
			drawableID = R.drawable.status_clocked_in;
			break;
		case STATUS_BREAK:
			drawableID = R.drawable.status_on_break;
			break;
		case STATUS_CLOCKED_OUT:
		case STATUS_NOT_CLOCKED_IN:
			drawableID = R.drawable.status_clocked_out;
			break;
		}
		return drawableID;
	}

	public int getSelfStatusIcon() {

		return getStatusIcon(status);
	}

	public String getTimePrompt() {
		StringBuffer sb = new StringBuffer();
		byte status = TimecardManager.getInstance().getStatus();
		long actionTime = TimecardManager.getInstance().getActionTime();

		// A past or present action time gives elapsed-time text; a future one gives a "Scheduled
		// to ... at" line.
		if (actionTime <= System.currentTimeMillis()) {
			if (status == TimecardManager.STATUS_END_BREAK) {
				// get a virtual status as clocked in
				status = TimecardManager.STATUS_CLOCKED_IN;
				actionTime = TimecardManager.getInstance()
						.getClockInBeginTime();
			}

			RecordUnit ru = new RecordUnit(-1, status);
			int curStatusResID = ru.getStatusStringID();
			if (status == TimecardManager.STATUS_BREAK) {
				curStatusResID = R.string.MSG_ON_BREAK;
			}

			sb.append(Util.getString(curStatusResID)); // "Clocked in/out/other"

			// append "for" X hours X minutes
			long time = (System.currentTimeMillis() - actionTime) / 60000;
			long hour = time / 60;
			long minute = time % 60;

			if (status != TimecardManager.STATUS_NOT_CLOCKED_IN
					&& (hour != 0 || minute != 0)) {
				sb.append(" ");
				sb.append("for");
				sb.append(" ");
				if (hour != 0) {
					sb.append(hour);
					sb.append(" ");
					sb.append("hour");
					sb.append(hour > 1 ? "s " : " ");
				}
				if (minute != 0) {
					sb.append(minute);
					sb.append(" ");
					sb.append("minute");
					sb.append(minute > 1 ? "s " : " ");
				}
			}

		} else {
			RecordUnit ru = new RecordUnit(-1, status);
			sb.append("Scheduled to");
			sb.append(" ");
			// Removes every "ed" from the status text, so a label such as "Clocked out" becomes
			// "Clock out".
			sb
					.append(Util.getString(ru.getStatusStringID()).replace("ed",
							""));
			sb.append(" ");
			sb.append("at");
			sb.append(" ");
			sb.append(TimeUtil.getTimeWithAMPMFormat(actionTime));
		}

		return sb.toString();
	}

	/**
	 * Returns true only when the status was set directly. It returns false when forms go to the
	 * listener, the shift rules refuse the change, or newStatus is -1.
	 */
	boolean selfStatusChange(SelfChangeListener listener, byte newStatus) {
		if (newStatus != -1) {
			if (TimecardShiftManger.getInstance().isAllow(newStatus,
					TimeUtil.getSyncTime())) {
				TxNode formNode = TimecardFormManager.getInstance()
						.getSelfFormNode(newStatus);
				if (formNode != null && formNode.childrenSize() > 0) {
					Event e = new Event(newStatus);
					listener.doSelfForm(formNode, e);
				} else {
					TimecardManager.getInstance().setStatus(newStatus);
					return true;
				}
			} else {
				// show no allow to change status.
				listener.showMsg(TimecardShiftManger.getInstance().getError());
			}
		}
		return false;
	}
	
	void changeStatusWithFormVaule(int nextStatus,TxNode formValueNode){
		// The Event carries the form, and its type becomes the next status, stamped with the
		// current time.
		Event submitEvent = new Event(nextStatus);
		submitEvent.setEventForm(formValueNode); 
		TimecardManager.getInstance().setStatus((byte)submitEvent.getEventType(), System.currentTimeMillis(), false, formValueNode);
	}
	
}
