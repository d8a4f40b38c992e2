/*
 * Sends usage analytics events through FlurryAgent and sets up the app's internal Logger. startLog
 * must run first: it opens the Flurry session for the application, reports device details and
 * installs the HttpLogHandler singleton as the Logger's handler. endLog closes the session and
 * shuts that handler down permanently. Between them, the add methods turn screens, timecard
 * events, form submissions and device details into named events with string-to-string parameter
 * maps, each built fresh per call.
 */
package com.fenvovel.tnt.log;

import android.app.Activity;
import android.app.Application;
import android.os.Build;

import com.flurry.android.FlurryAgent;
import com.fenvovel.tnt.datatracker.DataTrackerListActivity;
import com.fenvovel.tnt.datatracker.FormListActivity;
import com.fenvovel.tnt.event.EventHandlerBase;
import com.fenvovel.tnt.form.Field;
import com.fenvovel.tnt.form.Form;
import com.fenvovel.tnt.framework.DeviceAbstraction;
import com.fenvovel.tnt.job.JobCreateActivity;
import com.fenvovel.tnt.job.JobListActivity;
import com.fenvovel.tnt.timecard.TeamListActivity;
import com.fenvovel.tnt.timecard.TeamSettingActivity;
import com.fenvovel.tnt.timecard.TimecardActivity;
import com.fenvovel.tnt.tntserverproxy.Proxy;
import com.fenvovel.tnt.util.RecordStoreManager;

import java.util.HashMap;
import java.util.Map;

public class LogUtil {
	/**
	 * Picks the "req_from" value from the caller's class. Any other activity, or null (instanceof
	 * is false for null), logs nothing, and any exception is caught and printed so analytics
	 * cannot break the screen.
	 */
	public static void addFormLog(Activity partent) {
		try {
			String where = null;
			if (partent instanceof TeamListActivity
					|| partent instanceof TeamSettingActivity
					|| partent instanceof TimecardActivity) {
				where = "Timecard";
			} else if (partent instanceof DataTrackerListActivity
					|| partent instanceof FormListActivity) {
				where = "DataTrack";
			} else if (partent instanceof JobCreateActivity
					|| partent instanceof JobListActivity) {
				where = "Job";
			}
			if (where != null) {
				Map<String, String> params = new HashMap<String, String>();
				params.put("req_from", where);
				FlurryAgent.logEvent("VISIT_FORM", params);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Logs each child form's field names, keyed by the child's index as a string, with each name
	 * followed by a comma. With three sub-forms the count drops to two, so only keys "0" and "1"
	 * are sent. A single sub-form is still sent as "0".
	 */
	public static void addFormSubmitLog(Form forms) {
		if (forms == null) {
			return;
		}
		try {
			int amount = forms.getSubAmount();
			if (amount > 1) {
				amount--;
			}
			Map<String, String> params = new HashMap<String, String>();
			for (int i = 0; i < amount; i++) {
				// Children are cast to Form and Field. A child of another type throws
				// ClassCastException, which the catch below prints, and then no event is sent.
				Form form = (Form) forms.getSubByIndex(i);
				StringBuffer buffer = new StringBuffer();
				for (int j = 0; j < form.getSubAmount(); j++) {
					Field field = (Field) form.getSubByIndex(j);
					buffer.append(field.getName());
					buffer.append(",");
				}
				params.put(String.valueOf(i), buffer.toString());
			}
			FlurryAgent.logEvent("FORM_SUBMIT", params);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * init must come before onStartSession with the same key. setLogHandler runs last, after the
	 * APP_START event.
	 */
	public static void startLog(Application app) {
		String ID = "FLURRY_API_KEY";
		FlurryAgent.init(app, ID);
		FlurryAgent.onStartSession(app, ID);
		Map<String, String> params = new HashMap<String, String>();
		params.put("Manufacture",
				DeviceAbstraction.getInstance().getDeviceOem());
		params.put("Model", DeviceAbstraction.getInstance().getDeviceModel());
		// Build.VERSION.SDK gives the API level as a string.
		params.put("OS", Build.VERSION.SDK);
		params.put("TNT Version",
				DeviceAbstraction.getInstance().getBuildVersion());
		FlurryAgent.logEvent("APP_START", params);
		setLogHandler(app);
	}
	
	/**
	 * Logger.init(false) resets the priority, thread id and timestamp flags but does not turn
	 * logging on. The handler thread therefore starts here only if logging was already enabled,
	 * for example by an "e=y" command passed to Logger.processCommands. setHandler permanently
	 * stops any previous handler, and the record store is named after the handler's class name.
	 */
	static void setLogHandler(Application app) {
		Logger.init(false);
		HttpLogHandler handler = HttpLogHandler.getInstance();
		handler.setRecordManager(new RecordStoreManager(app, handler.getClass()
				.getName()));
		Logger.setHandler(handler);
		if (Logger.isLogEnabled()) {
			Logger.start();
		}
	}

	/**
	 * Logger.shutdown clears the enabled flag and stops the handler with shutdown set, so logging
	 * stays off until setLogHandler runs again.
	 */
	public static void endLog(Application app) {
		FlurryAgent.logEvent("APP_EXIT");
		FlurryAgent.onEndSession(app);
		Logger.shutdown();
	}

	/**
	 * Event types not listed leave action null and send no event.
	 */
	public static void addTimecardLog(int eventType) {
		String action = null;
	    switch(eventType)
	    {
	    case EventHandlerBase.EVENT_CLOCKIN:
	        action = "Clock In";
	        break;
	    case EventHandlerBase.EVENT_CLOCKOUT:
	        action = "Clock Out";
	        break;
	    case EventHandlerBase.EVENT_START_BREAK:
	        action = "Start Break";
	        break;
	    case EventHandlerBase.EVENT_END_BREAK:
	        action = "End Break";
	        break;
	    case EventHandlerBase.EVENT_CLOCKIN_TEAM:
	        action = "Team Clockin";
	        break;
	    case EventHandlerBase.EVENT_CLOCKOUT_TEAM:
	        action = "Team Clockout";
	        break;
	    case EventHandlerBase.EVENT_START_BREAK_TEAM:
	        action = "Team Startbreak";
	        break;
	    case EventHandlerBase.EVENT_END_BREAK_TEAM:
	        action = "Team Endbreak";
	        break;
	    default:
	        break;
	    }
	    if (action != null) {
	    	Map<String, String> params = new HashMap<String, String>();
	    	params.put("action_type", action);
	    	FlurryAgent.logEvent("TIMECARD_ACTION", params);
	    }
	}
	
	public static void addMainScreenLog() {
		Map<String, String> params = new HashMap<String, String>();
		// Sends the same device fields as startLog plus the client version id.
		params.put("clientVersionId", String.valueOf(DeviceAbstraction.getInstance().getClientVersionId()));
		params.put("Manufacture",
				DeviceAbstraction.getInstance().getDeviceOem());
		params.put("Model", DeviceAbstraction.getInstance().getDeviceModel());
		params.put("OS", Build.VERSION.SDK);
		params.put("TNT Version",
				DeviceAbstraction.getInstance().getBuildVersion());
		FlurryAgent.logEvent("APP_MAIN_SCREEN", params);
	}
	
	/**
     * Reports device details when the client version id is 8000 or above.
     * 
     * @param cvi
     *            client version id
     */
	public static void addUnsupportDeviceInfo(int cvi) {
		
	    if(cvi >= 8000)
	    {
	        HashMap<String, String> param = new HashMap<String, String>();
	        param.put(FlurryConstant.UNSUPPORT_DEVICE_MODLE, 
	                DeviceAbstraction.getInstance().getDeviceModel());
	        param.put(FlurryConstant.UNSUPPORT_DEVICE_CARRIER, 
	                DeviceAbstraction.getInstance().getCarrierName());
	        param.put(FlurryConstant.UNSUPPORT_DEVICE_PTN, 
	                Proxy.getInstance().getMin());
	        FlurryAgent.logEvent(FlurryConstant.UNSUPPORT_DEVICE_EVENT, param);
	    }
	}
}
