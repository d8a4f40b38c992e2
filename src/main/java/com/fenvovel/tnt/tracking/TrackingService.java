/*
 * Runs location tracking as a bound Android service. onCreate publishes the instance through
 * getService and, when MyJobServiceUtil.isSupport() is false, creates and holds two partial wake
 * locks. Binding restarts TrackingManager and moves the service to the foreground with a
 * notification. Recording and sending are each scheduled by a one-shot RTC_WAKEUP alarm aimed at
 * RecordingAlarmReceiver or SendingAlarmReceiver. onDestroy stops tracking, cancels those alarms
 * or the matching jobs, and releases the locks.
 */
package com.fenvovel.tnt.tracking;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.fenvovel.tnt.R;
import com.fenvovel.tnt.TntMain;
import com.fenvovel.tnt.service.MyJobService;
import com.fenvovel.tnt.service.MyJobServiceUtil;

/**
 * Track user's location periodically.
 */
public class TrackingService extends Service {
	/**
	 * Set in onCreate and cleared at the end of onDestroy; onDestroy checks it so that a second
	 * call returns at once.
	 */
	private boolean bRunning;
	private boolean mBounded;

	private static final String TAG = "TrackingService";
	public static final int TRACKING_NOTIFICATION_ID = 1000;

	private PendingIntent recordingAlarmIntent;
	private PendingIntent sendingAlarmIntent;

	private static PowerManager.WakeLock mRecordingWakeLock;
	private static PowerManager.WakeLock mSendingWakeLock;

	/**
	 * The instance from the most recent onCreate, handed out by getService; it is null before the
	 * first creation.
	 */
	private static TrackingService ts = null;

	@Override
	public void onCreate() {
		ts = this;

		TrackingManager.getInstance().setSaveAllowed();
		// The wake locks are created only when the job path is unsupported. On the job path both
		// fields stay null, so the static acquire and release helpers do nothing.
		if (!MyJobServiceUtil.isSupport()) {
			PowerManager mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			if (mPowerManager != null) {
				mRecordingWakeLock = mPowerManager.newWakeLock(
						PowerManager.PARTIAL_WAKE_LOCK, TAG);
				mSendingWakeLock = mPowerManager.newWakeLock(
						PowerManager.PARTIAL_WAKE_LOCK, TAG);
			}

			acquireRecordingWakeLock();
			acquireSendingWakeLock();
		}

		bRunning = true;
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.v(TAG, "invoke tracking service");

		// Tracking is disabled, its properties are reloaded and it is then started again, so each
		// bind restarts tracking with the current properties. Any exception is printed and the
		// bind still returns.
		try {
			TrackingManager.getInstance().disableTracking();

			TrackingDelegator.getInstance().updateTrackingProperties();

			TrackingManager.getInstance().start();

			Notification notification = new Notification(R.drawable.app_icon,
					getText(R.string.app_name), 0);
			Intent notificationIntent = new Intent(this, TntMain.class);
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
					notificationIntent, 0);
			notification.setLatestEventInfo(this, getText(R.string.app_name),
					getText(R.string.NOTIFICATION_PROMPT), pendingIntent);

			// Tapping the notification opens TntMain; TRACKING_NOTIFICATION_ID identifies it.
			startForeground(TRACKING_NOTIFICATION_ID, notification);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// No binder is returned, so clients get no interface to call.
		return null;
	}

	public boolean isCreated() {
		return bRunning;
	}

	public boolean isBounded() {
		return mBounded;
	}

	public void setBounded(boolean bBounded) {
		mBounded = bBounded;
	}

	@Override
	public void onDestroy() {
		if (bRunning) {
			Log.v(TAG, "Destroy tracking service");
			TrackingManager.getInstance().stop();
			unregisterAlarm();
		} else // already stopped
		{
			return;
		}

		releaseRecordingWakeLock();
		releaseSendingWakeLock();
		bRunning = false;
		super.onDestroy();
	}

	public static TrackingService getService() {
		return ts;
	}

	/**
	 * These helpers are static and synchronized, so callers can use them without the service
	 * instance and only one runs at a time. Each does nothing while its lock is null, and the
	 * release helpers also skip a lock that is not held.
	 */
	public synchronized static void acquireRecordingWakeLock() {
		if (mRecordingWakeLock != null) {
			mRecordingWakeLock.acquire();
		}
	}

	public synchronized static void releaseRecordingWakeLock() {
		if (mRecordingWakeLock != null && mRecordingWakeLock.isHeld()) {
			mRecordingWakeLock.release();
		}
	}

	public synchronized static void acquireSendingWakeLock() {
		if (mSendingWakeLock != null) {
			mSendingWakeLock.acquire();
		}
	}

	public synchronized static void releaseSendingWakeLock() {
		if (mSendingWakeLock != null && mSendingWakeLock.isHeld()) {
			mSendingWakeLock.release();
		}
	}

	/**
	 * Cancels the earlier recording alarm, then schedules a single RTC_WAKEUP broadcast ms
	 * milliseconds from now. For example, ms of 60000 fires about one minute later, even if the
	 * device sleeps.
	 */
	public void registerRecordingAlarm(long ms) {
		AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

		if (recordingAlarmIntent != null) {
			mgr.cancel(recordingAlarmIntent);
		}

		Intent i = new Intent(this, RecordingAlarmReceiver.class);
		recordingAlarmIntent = PendingIntent.getBroadcast(this, 0, i,
				PendingIntent.FLAG_UPDATE_CURRENT);
		mgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + ms,
				recordingAlarmIntent);
	}

	/**
	 * There is no explicit cancel here: FLAG_UPDATE_CURRENT reuses the existing PendingIntent, and
	 * AlarmManager.set replaces an alarm already scheduled for an equal PendingIntent.
	 */
	public void registerSendingAlarm(long ms) {
		AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

		Intent i = new Intent(this, SendingAlarmReceiver.class);
		sendingAlarmIntent = PendingIntent.getBroadcast(this, 0, i,
				PendingIntent.FLAG_UPDATE_CURRENT);
		mgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + ms,
				sendingAlarmIntent);
	}

	/**
	 * Cancels whichever mechanism the onCreate check chose: both jobs when
	 * MyJobServiceUtil.isSupport() is true, otherwise both alarm intents.
	 */
	public void unregisterAlarm() {
		if (MyJobServiceUtil.isSupport()) {
			MyJobService.cancel(MyJobService.JOB_RECORDING);
			MyJobService.cancel(MyJobService.JOB_SENDING);
		} else {
			AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			mgr.cancel(recordingAlarmIntent);
			mgr.cancel(sendingAlarmIntent);
		}
	}
}
