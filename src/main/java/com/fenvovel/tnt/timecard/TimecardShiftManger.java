package com.fenvovel.tnt.timecard;

import com.fenvovel.tnt.R;
import com.fenvovel.tnt.event.EventHandlerBase;
import com.fenvovel.tnt.framework.Persistence;
import com.fenvovel.tnt.util.TimeUtil;
import com.fenvovel.tnt.util.Util;

import java.util.Calendar;
import java.util.Date;

/**
 * TimecardShiftManger is responsible for managing the shift schedule. Clocking
 * is limited to the shift times if shift is enabled.
 */
public class TimecardShiftManger extends Persistence {

	/**
	 * Indexes into the stored values. Each time is in minutes after midnight and is compared with
	 * hour * 60 + minute in isAllow.
	 */
	final static int SHIFT_CLOCKIN_BEGIN_TIME = 1;
	final static int SHIFT_CLOCKIN_END_TIME = 2;
	final static int SHIFT_CLOCKOUT_BEGIN_TIME = 3;
	final static int SHIFT_CLOCKOUT_END_TIME = 4;

	private static TimecardShiftManger instance = new TimecardShiftManger();
	
	private String error;
	/**
	 * get instance
	 * @return TimecardShiftManger
	 */
	public static TimecardShiftManger getInstance() {
		return instance;
	}
	/**
	 * constructor
	 */
	private TimecardShiftManger() {
		setEnableCache();
	}
	/**
	 * Get shift setting time
	 * @param type
	 * @return shift time
	 */
	public long getShiftTime(int type) {
		// Returns -1 when nothing is stored.
		return load().getValuesCount() > 0 ? load().valueAt(type) : -1;
	}
	/**
	 * Get Is shift enable
	 * @return boolean
	 */
	public boolean getIsShift() {
		boolean isShift = true;
		// Shift is on only when at least two values are stored and the clock-in begin time is not
		// -1.
		if (load().getValuesCount() > 1) {
			isShift = load().valueAt(SHIFT_CLOCKIN_BEGIN_TIME) != -1;
		} else {
			isShift = false;
		}
		return isShift;
	}
	/**
	 * Get shift days
	 * @return int[]
	 */
	public int[] getShiftRule() {
		return load().msgsSize() > 0 ? convert(load().msgAt(0)) : null;
	}
	/**
	 * convert a comma separated list of days
	 * @param rule
	 * @return int[]
	 */
	private int[] convert(String rule) {
		// Single-digit entries get one slot each. For example, "1,3,5" has length 5 and gives 3
		// slots {1, 3, 5}. An empty or non-numeric entry throws NumberFormatException.
		int[] temp = new int[rule.length() / 2 + 1];

		int i = 0;
		while (rule.indexOf(',') > -1) {
			temp[i] = Integer.parseInt(rule.substring(0, rule.indexOf(',')));
			i++;
			rule = rule.substring(rule.indexOf(',') + 1, rule.length());
		}
		temp[i] = Integer.parseInt(rule);

		return temp;
	}
	/**
	 * is clock in or out allow
	 * @param status
	 * @param eventTime
	 * @return boolean
	 */
	protected boolean isAllow(int status, long eventTime) {
		boolean admit = true;
		
		if (getIsShift()) {
			int eventType = TimecardManager.getInstance().getEvent((byte)status);
			// Only these two event types are checked. Any other status is always admitted.
			if (eventType == EventHandlerBase.EVENT_CLOCKIN
					|| eventType == EventHandlerBase.EVENT_CLOCKIN_TEAM) {
				Calendar cal = Calendar.getInstance();
				// A negative eventTime means the event happens now, by synced time.
				long eventMillis = (eventTime < 0) ? TimeUtil.getSyncTime() : eventTime; 
				cal.setTime(new Date(eventMillis));
				int h_time = cal.get(Calendar.HOUR_OF_DAY);
				int m_time = cal.get(Calendar.MINUTE);
				int day = cal.get(Calendar.DAY_OF_WEEK);

				int[] rule = getShiftRule();

				// holiday shows first regardless shift day rule
				day = TimeUtil.isHoliday(cal) ? 0
						: ((day != Calendar.SUNDAY) ? (day - 1) : 7);
				
				// If there is no rule, or the day is not in the rule, the event is admitted.
				boolean find = false;
				if(rule != null) {
					for (int i = 0; i < rule.length; i++) {
						if (rule[i] == day) {
							find = true;
							break;
						}
					}
				}

				// Minutes after midnight. For example, 9:30 gives 570.
				long time = h_time * 60 + m_time;
				
				long clockinBeginTime = getShiftTime(SHIFT_CLOCKIN_BEGIN_TIME);
				long clockinEndTime = getShiftTime(SHIFT_CLOCKIN_END_TIME);
				long clockoutBeginTime = getShiftTime(SHIFT_CLOCKOUT_BEGIN_TIME);
				long clockoutEndTime = getShiftTime(SHIFT_CLOCKOUT_END_TIME);
				
				// If clock-in begin is later than clock-in end, neither branch runs and the event
				// is admitted.
				if (find) {
					// An empty clock-in window skips the begin check and enforces only the
					// clock-out end.
					if (clockinBeginTime == clockinEndTime) {
						// The clock-out end counts only when the clock-out window is non-empty.
						if (clockoutBeginTime < clockoutEndTime
								&& time > clockoutEndTime) {
							admit &= false;
							addAlertInfo(clockoutEndTime, clockoutEndTime,
									R.string.ALERT_CONNOT_CLOCKIN_AFTER);
						}
					} else if (clockinBeginTime < clockinEndTime) {
						if (time < clockinBeginTime) {
							admit &= false;
							addAlertInfo(clockinBeginTime, clockinBeginTime,
									R.string.ALERT_CANNOT_CLOCKIN_BEFORE);
						} else if (clockoutBeginTime < clockoutEndTime
								&& time > clockoutEndTime) {
							admit &= false;
							addAlertInfo(clockoutEndTime, clockoutEndTime,
									R.string.ALERT_CONNOT_CLOCKIN_AFTER);
						}
					}
				}
			}
			
		}
		return admit;
	}
	/**
	 * add alert
	 * @param h_time
	 * @param m_time
	 * @param resId
	 */
	private void addAlertInfo(long h_time, long m_time, int resId) {
		// Both arguments get the same minute value. For example, 1050 gives 17 hours and 30
		// minutes. The cast applies before the division.
		int h = (int) h_time / 60;
		int m = (int) m_time % 60;
		StringBuffer buffer = new StringBuffer();
		buffer.append(Util.getString(resId));
		buffer.append(" ");
		buffer.append(TimeUtil.getTimeWithAMPMFormat(h, m).toUpperCase());
		buffer.append(".");
		// Kept until the next rejection. Read it through getError after isAllow returns false.
		error = buffer.toString();
	}
	/**
	 * Get Error information 
	 * @return error String
	 */
	public String getError() {
		return error;
	}
}
