/*
 * One timecard record: a time compared against System.currentTimeMillis, a status byte, and a flag
 * for whether the time was set explicitly. It converts to and from a TxNode whose values are time,
 * status and, only when the flag is set, a third value. It also maps the status to a string
 * resource, a color and a day-relative label. Static helpers read the same value layout straight
 * from a node.
 */
package com.fenvovel.tnt.timecard;

import com.fenvovel.tnt.R;
import com.fenvovel.tnt.datatypes.TxNode;
import com.fenvovel.tnt.util.TimeUtil;

import java.util.Date;

class RecordUnit {
    long time;
    byte status;
    boolean isSetTime;

    public RecordUnit(long time, byte status) {
        this(time, false, status);
    }

    public RecordUnit(long time, boolean isSetTime, byte status) {
        this.time = time;
        this.status = status;
        this.isSetTime = isSetTime;
    }

    public RecordUnit(TxNode node) {
        this.time = node.valueAt(0);
        // The cast keeps only the low eight bits of value one.
        this.status = (byte) node.valueAt(1);
        // Reads the layout written by toTxNode: any node with exactly three values counts as
        // set-time, whatever the third value is.
        isSetTime = node.getValuesCount() == 3;
    }

    protected TxNode toTxNode() {
        TxNode node = new TxNode();
        node.addValue(time);
        node.addValue(status);
        if (isSetTime) node.addValue(1);
        return node;
    }

    public int getStatus() {
        return status;
    }

    public boolean isSetTime() {
        return isSetTime;
    }

    /**
     * The four known statuses map to their own strings; any other value falls back to the
     * not-clocked-in text.
     */
    public int getStatusStringID() {
        int stringid;
        switch (status) {
        case TimecardManager.STATUS_CLOCKED_IN:
            stringid = R.string.MSG_CLOCKIN;
            break;
        case TimecardManager.STATUS_BREAK:
            stringid = R.string.MSG_START_BREAK;
            break;
        case TimecardManager.STATUS_CLOCKED_OUT:
            stringid = R.string.MSG_CLOCKOUT;
            break;
        case TimecardManager.STATUS_END_BREAK:
            stringid = R.string.MSG_ENDBREAK;
            break;
        default:
            stringid = R.string.MSG_NOT_CLOCKIN;
            break;
        }
        return stringid;
    }

    public int getColor() {
        return TimecardManager.getInstance().getColor(status);
    }

    public String getTimeString() {
        StringBuffer buff = new StringBuffer();
        // Only today, yesterday and tomorrow get a word; any other day leaves just the leading
        // space before the time.
        if (TimeUtil.isToday(time)) {
            buff.append("Today");
        } else if (TimeUtil.isYesterday(time)) {
            buff.append("Yesterday");
        } else if (TimeUtil.isTomorrow(time)) {
            buff.append("Tomorrow");
        }
        buff.append(" ");
        buff.append(TimeUtil.getTimeWithAMPMFormat(time));
        return buff.toString();
    }

    public boolean isTimeOccured() {
        // Strict comparison: a time equal to the current millisecond does not count as occurred
        // yet.
        return System.currentTimeMillis() > time;
    }

    /**
     * True only when the node's first value falls on today or yesterday.
     */
    public static boolean isVaildTime(TxNode node) {
        Date setdate = new Date(node.valueAt(0));
        boolean istoday, isyesterday;
        if (TimeUtil.isToday(setdate.getTime())) {
            istoday = true;
        } else {
            istoday = false;
        }
        // Both compare the whole date (year, month and day), not only the day of month.
        isyesterday = TimeUtil.isYesterday(setdate.getTime());
        return istoday || isyesterday;
    }

    public static boolean isFromToday(TxNode node) {
        return TimeUtil.isToday(node.valueAt(0));
    }

    public static int getStatus(TxNode node) {
        return (int) node.valueAt(1);
    }

}
