package com.fenvovel.tnt.timecard;

import com.fenvovel.tnt.datatypes.TxNode;
import com.fenvovel.tnt.event.EventHandler;
import com.fenvovel.tnt.event.EventHandlerBase;
import com.fenvovel.tnt.log.LogUtil;
import com.fenvovel.tnt.login.LoginManager;
import com.fenvovel.tnt.telenavtrack.Worker;
import com.fenvovel.tnt.util.DataManager;
import com.fenvovel.tnt.util.Observable;
import com.fenvovel.tnt.util.Observer;

import java.util.Vector;

/**
 * In Timecard mode, when a crash happened, the phone resends the timecard
 * status changes to the server after the application restarts.
 */
public class TimecardStatusLostHandler implements Observer {

	/**
	 * Created eagerly, so getInstance never returns null.
	 */
	private static TimecardStatusLostHandler instatnce = new TimecardStatusLostHandler();

	private TimecardStatusLostHandler() {

	}

	/**
	 * get instance of TimecardStatusLostHandler
	 * 
	 * @return the instance of TimecardStatusLostHandler
	 */
	public static TimecardStatusLostHandler getInstance() {
		return instatnce;
	}

	/**
	 * get timestamps stored in RMS
	 * 
	 * @param key
	 *            the key of timestamps stored in RMS
	 * @return the timestamps stored in rms
	 */
	public long getRMSTimeStamps(String key) {
		// Missing, blank or unparsable values all yield 0, which callers read as no recorded
		// crash.
		String strTime = DataManager.getString(key);
		if (strTime != null && strTime.trim().length() != 0) {
			try {
				return Long.parseLong(strTime);
			} catch (Throwable e) {
				e.printStackTrace();
			}

		}
		return 0;
	}

	/**
	 * when the phone crashed last time, resend the status changes to the
	 * server
	 * 
	 * @param crashTime
	 *            the last updated timestamps stored in RMS
	 */
	public void checkTimecardStatus(long crashTime) {
		EventHandler.getInstance().setEnableForceSend(false);

		// Each replayed change takes a timestamp 1000 ms after the previous one. For example, from
		// status 1 at crash time T, status 3 is sent at T and status 2 at T + 1000.
		long mySelfCrashTime = crashTime;
		// Statuses 0 and 3 go straight to 2. Any value other than 0, 1 or 3 is left unchanged.
		switch (TimecardManager.getInstance().getSelfStatus()) {
		case TimecardManager.STATUS_CLOCKED_IN:
		case TimecardManager.STATUS_END_BREAK:
			TimecardManager.getInstance().setStatus(TimecardManager.STATUS_CLOCKED_OUT,
					mySelfCrashTime, false);
			mySelfCrashTime += 1000;
			break;

		case TimecardManager.STATUS_BREAK:
			// leave status 1 via status 3 first
			TimecardManager.getInstance().setStatus(TimecardManager.STATUS_END_BREAK,
					mySelfCrashTime, false);
			mySelfCrashTime += 1000;
			TimecardManager.getInstance().setStatus(TimecardManager.STATUS_CLOCKED_OUT,
					mySelfCrashTime, false);
			mySelfCrashTime += 1000;
			break;

		default:
			break;
		}

		long teamCrashTime = crashTime;
		Vector<Long> clockInMembers = new Vector<Long>();
		Vector<Long> breakMembers = new Vector<Long>();
		// Team replay follows the same pattern. Members in 1 get status 3 at the crash time, then
		// join the members in 0 or 3 for status 2 one second later.
		TxNode statusNode = TeamcardManager.getInstance().getStatusNode();
		for (int i = 0; i < statusNode.childrenSize(); i++) {
			// Value 0 of each child is the status, value 1 the member id.
			int status = (int) statusNode.childAt(i).valueAt(TeamcardManager.INDEX_MEMBER_STATUS);
			int id = (int) statusNode.childAt(i).valueAt(TeamcardManager.INDEX_MEMBER_ID);
			switch (status) {
			case TimecardManager.STATUS_CLOCKED_IN:
			case TimecardManager.STATUS_END_BREAK:
				clockInMembers.addElement(new Long(id));
				break;
			case TimecardManager.STATUS_BREAK:
				breakMembers.addElement(new Long(id));
				break;
			default:
				break;
			}
		}
		TeamcardManager.getInstance().submit(breakMembers,
				TimecardManager.STATUS_END_BREAK, teamCrashTime, false);
		teamCrashTime += 1000;
		clockInMembers.addAll(breakMembers);
		TeamcardManager.getInstance().submit(clockInMembers,
				TimecardManager.STATUS_CLOCKED_OUT, teamCrashTime, false);
		EventHandler.getInstance().setEnableForceSend(true);

		// Adding 3300 ms puts this after every replayed timestamp, the latest being crash time +
		// 1000.
		EventHandler.getInstance().addEventInThread(
				EventHandlerBase.EVENT_FORCED_EXIT, 3300 + crashTime);
		// Clearing the key keeps the replay from running again on the next start.
		DataManager.storeString("KEY_CRASH_TIME", "");
		TimecardManager.getInstance().resetStatus();
	}

	/**
	 * when timecard start, detect if there is previous crash exist;
	 */
	public void handleCrashLastTime() {
		// check if log in
		if (LoginManager.getInstance().loadLoginInfo() != null) {

			// check crash
			long crashTime = getRMSTimeStamps("KEY_CRASH_TIME");
			// Replay runs only when logged in and a stored time exists. Worker starts either way.
			if (crashTime > 0) {
				checkTimecardStatus(crashTime);
			}
		}
		// Start worker operation.
		Worker.getInstance().start();
	}

	/**
	 * refresh the stored crash timestamp if one is set
	 */
	public void updateCrashTimeStamps() {
		// Only refreshes an existing stamp. A cleared stamp stays cleared.
		long time = getRMSTimeStamps("KEY_CRASH_TIME");
		if (time == 0) {
			return;
		}
		DataManager.storeString("KEY_CRASH_TIME",
				String.valueOf(System.currentTimeMillis()));
	}

	/**
	 * store or clear the crash timestamp on trigger events.
	 */
	public void update(Observable observed, Object obj) {
		if (observed instanceof EventHandler && obj != null) {
			// obj must be an Integer, or the cast throws.
			int eventType = (Integer) obj;
			long time = System.currentTimeMillis();
			// round up
			time = time + 500;
			String curSystemTime = "" + time;
			switch (eventType) {
			case EventHandlerBase.EVENT_LOGIN:
				// Reads the previous stamp before it is overwritten below. Reversing the order
				// would lose the crash time.
				handleCrashLastTime();
				DataManager.storeString("KEY_CRASH_TIME",
						curSystemTime);
				break;
			case EventHandlerBase.EVENT_CLOCKIN:
			case EventHandlerBase.EVENT_CLOCKOUT:
			case EventHandlerBase.EVENT_START_BREAK:
			case EventHandlerBase.EVENT_END_BREAK:
			case EventHandlerBase.EVENT_CLOCKIN_TEAM:
			case EventHandlerBase.EVENT_START_BREAK_TEAM:
				DataManager.storeString("KEY_CRASH_TIME",
						curSystemTime);
				break;
			case EventHandlerBase.EVENT_FENVOVEL_START:
			case EventHandlerBase.EVENT_EXIT:
				// A blank stamp reads as 0, so no replay follows.
				DataManager.storeString("KEY_CRASH_TIME", "");
				break;
			default:
				break;
			}
			// debug log
			LogUtil.addTimecardLog(eventType);
		}
	}
}
