/*
 * Static helpers for local-time text and calendar checks, all using the default time zone. The
 * formatters build strings from Calendar fields. format2DayofWeekMonthDay gives the weekday name,
 * month name and day number. getDefaultTimeFormat adds the year, only when it differs from the
 * current year, and a 12-hour clock time. getFullTimeFormat then appends a short zone name.
 * isHoliday finds floating holidays through getNthDay, while getTimeMillis, isToday, isYesterday
 * and isTomorrow work relative to the current clock.
 */
package com.fenvovel.tnt.util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Various static time utility functions
 */
public class TimeUtil {
    private static final String TIMEZONE_GMT = "GMT";

    /**
     * Milliseconds in an hour, 3,600,000; ONE_DAY is 86,400,000, which still fits in an int.
     */
    public static final int ONE_HOUR = 1000 * 60 * 60;

	public static final int ONE_DAY = ONE_HOUR * 24;;

	/**
	 * Returns the current time
	 * 
	 * @return the current time in milliseconds
	 */
    public static long getSyncTime() {
        return System.currentTimeMillis();
    }

	/**
	 * Switches on the month, testing fixed days directly and comparing floating days with
	 * getNthDay's result. Besides the days listed below, the code also matches July 4 and the day
	 * after the fourth Thursday of November.
	 */
	public static boolean isHoliday(Calendar currDate){
		/*
		 New Year's Day (Jan 1)
		 Martin Luther King Jr Day (third Monday in January)
		 Presidents Day (third Monday in February)
		 Memorial Day (last Monday in May)
		 Labor Day (first Monday in September)
		 Columbus Day (second Monday in October)
		 Veterans Day (Nov 11)
		 Thanksgiving Day (fourth Thursday in November)
		 Christmas Day (Dec 25)
		 */
		boolean holiday = false;
		int currYear = currDate.get(Calendar.YEAR);
		int currMonth = currDate.get(Calendar.MONTH);
		int currDay = currDate.get(Calendar.DAY_OF_MONTH);
		int currDayWeek = currDate.get(Calendar.DAY_OF_WEEK);
		switch (currMonth){
		case Calendar.JANUARY:
			// Third Monday: in a January that starts on a Wednesday, getNthDay returns 20.
			if(currDay==1||currDay==getNthDay(3, Calendar.MONDAY, currYear, currMonth)){
				holiday=true;
			}
			break;
		case Calendar.FEBRUARY:
			if(currDay==getNthDay(3, Calendar.MONDAY, currYear, currMonth)){
				holiday=true;
			}
			break;
		case Calendar.MAY:
			// Last Monday in May: any Monday from the 25th to the 31st, since 31 - day < 7 means
			// day >= 25, and only one Monday can fall in that seven-day span.
			if(currDayWeek==Calendar.MONDAY&&(31-currDay<7||currDay==25)){
				holiday=true;
			}
			break;
		case Calendar.JULY:
			if(currDay==4){
				holiday=true;
			}
			break;
		case Calendar.SEPTEMBER:
			if(currDay==getNthDay(1, Calendar.MONDAY, currYear, currMonth)){
				holiday=true;
			}
			break;
		case Calendar.OCTOBER:
			if(currDay==getNthDay(2, Calendar.MONDAY, currYear, currMonth)){
				holiday=true;
			}
			break;
		case Calendar.NOVEMBER:
			// For a November starting on a Saturday, the fourth Thursday is 5 + 21 - 6 + 7 = 27,
			// so both the 27th and the 28th match.
			if(currDay==11||currDay==getNthDay(4, Calendar.THURSDAY, currYear, currMonth)||currDay==getNthDay(4, Calendar.THURSDAY, currYear, currMonth)+1){
				holiday=true;
			}
			break;
		case Calendar.DECEMBER:
			if(currDay==25){
				holiday=true;
			}
			break;
		default:
			break;
		}
		return holiday;
	}
    /**
     * Hour is 0 to 23. hour % 12, with 0 mapped to 12, gives the clock hour, and both fields are
     * zero-padded. The suffix comes from the original hour, so (0, 5) gives 12:05am and (13, 7)
     * gives 01:07pm.
     */
    public static String getTimeWithAMPMFormat(int hour, int minute){
    	int modifyHour=hour%12;
    	if (modifyHour==0){
    		modifyHour=12;
    	}
    	StringBuffer buffer=new StringBuffer();
    	buffer.append(modifyHour<10?"0":"").append(modifyHour);
    	buffer.append(":");
    	buffer.append(minute<10?"0":"").append(minute);
    	buffer.append(hour>=12?"pm":"am");
    	return buffer.toString();
    }
    
    /**
     * The deprecated Date getters read the hour and minute in the default time zone.
     */
    public static String getTimeWithAMPMFormat(long time){
    	Date date=new Date(time);
    	return getTimeWithAMPMFormat(date.getHours(),date.getMinutes());
    }
    
    /** Get time with the hour and minute at current date */
    public static long getTimeMillis(int hour,int minute) {
        // Shifts the current time by the hour and minute difference instead of setting fields, so
        // the current seconds and milliseconds are kept.
        long currentTime = System.currentTimeMillis();
        Calendar c = Calendar.getInstance();
        c.setTimeZone(TimeZone.getDefault());
        int h = c.get(Calendar.HOUR_OF_DAY);
        int m = c.get(Calendar.MINUTE);
        // Now 10:30, target 12:15: deltaH is 2, and minute 15 < 30 borrows an hour, giving deltaM
        // 45 and deltaH 1, so 1 h 45 min is added. With the same hour but an earlier minute,
        // deltaH becomes -1: 10:30 to 10:20 is -60 + 50 = -10 minutes.
        if (hour >= h) {
            int deltaH = hour - h;
            int deltaM = 0;
            if (minute > m) {
                deltaM = minute - m;
            } else if (minute == m) {
                deltaM = 0;
            } else {
                deltaM = 60 + minute - m;
                deltaH--;
            }
            currentTime += (deltaH * 60 * 60 * 1000 + deltaM * 60 * 1000);
        } else {
            // Target hour earlier than now, with the same borrow in reverse: now 10:30, target
            // 8:45 gives deltaM 60 + 30 - 45 = 45 and deltaH 1, so 1 h 45 min is subtracted.
            int deltaH = h - hour;
            int deltaM = 0;
            if (m > minute) {
                deltaM = m - minute;
            } else if (minute == m) {
                deltaM = 0;
            } else {
                deltaM = 60 + m - minute;
                deltaH--;
            }
            currentTime -= (deltaH * 60 * 60 * 1000 + deltaM * 60 * 1000);
        }
        return currentTime;
    }
    
    /**
     * Any value other than JANUARY through NOVEMBER, invalid ones included, falls to December.
     */
    static String getMonth(int month) {
        String s = null;
        switch (month) {
        case Calendar.JANUARY:
            s = "January";
            break;
        case Calendar.FEBRUARY:
            s = "February";
            break;
        case Calendar.MARCH:
            s = "March";
            break;
        case Calendar.APRIL:
            s = "April";
            break;
        case Calendar.MAY:
            s = "May";
            break;
        case Calendar.JUNE:
            s = "June";
            break;
        case Calendar.JULY:
            s = "July";
            break;
        case Calendar.AUGUST:
            s = "August";
            break;
        case Calendar.SEPTEMBER:
            s = "September";
            break;
        case Calendar.OCTOBER:
            s = "October";
            break;
        case Calendar.NOVEMBER:
            s = "November";
            break;
        default:
            s = "December";
            break;
        }
        return s;
    }

    /**
     * Any value other than MONDAY through SATURDAY gives Sunday.
     */
    static String getDayOfWeek(int dayofWeek) {
        String s = null;
        switch (dayofWeek) {
        case Calendar.MONDAY:
            s = "Monday";
            break;
        case Calendar.TUESDAY:
            s = "Tuesday";
            break;
        case Calendar.WEDNESDAY:
            s = "Wednesday";
            break;
        case Calendar.THURSDAY:
            s = "Thursday";
            break;
        case Calendar.FRIDAY:
            s = "Friday";
            break;
        case Calendar.SATURDAY:
            s = "Saturday";
            break;
        default:
            s = "Sunday";
            break;
        }
        return s;
    }

    /**
     * Both years come from Date.getYear, so its offset cancels in the comparison. The year follows
     * the comma with no space, and a time in the current year shows no year at all.
     */
    public static String getDefaultTimeFormat(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        StringBuffer buffer = new StringBuffer();
        buffer.append(format2DayofWeekMonthDay(time));
        buffer.append(",");
        int systemYear = new Date(System.currentTimeMillis()).getYear();
        int year = calendar.getTime().getYear();
        if (systemYear != year) {
            buffer.append(calendar.get(Calendar.YEAR));
        }
        buffer.append(" ");
        buffer.append(TimeUtil.getTimeWithAMPMFormat(time));
        return buffer.toString();
    }

    public static String getFullTimeFormat(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        StringBuffer buffer = new StringBuffer();
        buffer.append(getDefaultTimeFormat(time));
        buffer.append(" ");
        buffer.append(getLocalTimeZone());
        return buffer.toString();
    }

    /**
     * Names starting with "GMT", such as "GMT+05:30" or "GMT-05:00", are returned whole. Other
     * names become the initials of their first, second and last words: "Pacific Standard Time"
     * gives "PST". The daylight name is used whenever the zone observes DST at all.
     */
    public static String getLocalTimeZone() {
        StringBuffer buffer = new StringBuffer();
        Calendar calendar = Calendar.getInstance();
        StringBuffer timezoneName = new StringBuffer();
        String name = calendar.getTimeZone().getDisplayName(
                calendar.getTimeZone().useDaylightTime(), TimeZone.LONG);
        if (name.startsWith(TIMEZONE_GMT)) {
            timezoneName.append(name);
        } else {
            timezoneName.append(name.charAt(0));
            // With a one-word name, indexOf and lastIndexOf return -1, so the two later letters
            // repeat the first letter; with two words, the second word's initial is used twice.
            timezoneName.append(name.charAt(name.indexOf(" ") + 1));
            timezoneName.append(name.charAt(name.lastIndexOf(" ") + 1));
        }
        buffer.append(timezoneName.toString().toUpperCase());
        return buffer.toString();
    }

    public static String format2DayofWeekMonthDay(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        StringBuffer buffer = new StringBuffer();
        buffer.append(getDayOfWeek(calendar.get(Calendar.DAY_OF_WEEK)));
        buffer.append(" ");
        buffer.append(getMonth(calendar.get(Calendar.MONTH)));
        buffer.append(" ");
        buffer.append(calendar.get(Calendar.DAY_OF_MONTH));
        return buffer.toString();
    }
    
    /**
     * Unlike getDefaultTimeFormat, always adds the year and puts a space after the comma.
     */
    public static String format2DayofWeekMonthDayYear(long time) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(format2DayofWeekMonthDay(time));
        buffer.append(",");
        buffer.append(" ");
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        buffer.append(calendar.get(Calendar.YEAR));
        return buffer.toString();
    }
    
    /** 
     * Helper for isHoliday(): returns the day of month of the nth
     * occurrence of the given day of week (dayType) in the month
     * */
	private static int getNthDay(int n, int dayType, int year, int month) {
		// Calendar numbers weekdays from Sunday 1 to Saturday 7. The first dayType of the month
		// falls on day dayType - firstDayType + 1, or a week later when that is below 1. A month
		// starting on a Wednesday (4), asked for Monday (2): 2 - 3 = -1, plus 7 gives the 6th, and
		// n = 3 adds 14 for the 20th.
		Calendar cal = new GregorianCalendar(year, month, 1);
		int firstDayType = cal.get(Calendar.DAY_OF_WEEK);
		int dayOfMonth = dayType;
		dayOfMonth += (n - 1) * 7;
		dayOfMonth -= (firstDayType - 1);
		boolean lessThan1 = firstDayType > dayType ? true : false;
		if (lessThan1)
			dayOfMonth += 7;
		return dayOfMonth;
	}
	
	/**
	 * Compares year, month and day of month in the default time zone, ignoring the time of day.
	 */
	public static boolean isToday(long time){
		Date t1=new Date(time);
		Date now=Calendar.getInstance().getTime();
		if(t1.getYear()==now.getYear()&&t1.getMonth()==now.getMonth()&&t1.getDate()==now.getDate()){
			return true;
		}
		return false;
	}
	
	/**
	 * Shifts by exactly ONE_DAY milliseconds and reuses isToday; isTomorrow shifts the other way.
	 */
	public static boolean isYesterday(long time){
		return isToday(time+ONE_DAY);
	}
	public static boolean isTomorrow(long time){
		return isToday(time-ONE_DAY);
	}
}
