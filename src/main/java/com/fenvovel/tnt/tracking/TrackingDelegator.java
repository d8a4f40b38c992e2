package com.fenvovel.tnt.tracking;

import com.fenvovel.tnt.properties.UserPropertiesManager;
import com.fenvovel.tnt.timecard.TimecardManager;
import com.fenvovel.tnt.tntserverproxy.Proxy;
import com.fenvovel.tnt.util.Observable;
import com.fenvovel.tnt.util.Observer;

/**
 * Applies the plan's tracking settings and the clock status to TrackingManager. Observes
 * TimecardManager (status changed) and UserPropertiesManager (plan saved).
 */
public class TrackingDelegator implements Observer {
	/** used while the plan has no interval (0 before any plan node), in ms */
	public static final long DEFAULT_RECORDING_INTERVAL = 60000;
	public static final long DEFAULT_SENDING_INTERVAL = 300000;

	private static final TrackingDelegator instance = new TrackingDelegator();

	private TrackingDelegator() {
	}

	public static TrackingDelegator getInstance() {
		return instance;
	}

	public void update(Observable o, Object arg) {
		if (TrackingService.getService() != null) {
			updateTrackingProperties();
		}
	}

	/**
	 * Plan intervals are taken as ms (Proxy.setGpsChunkSize documents ms).
	 */
	public void updateTrackingProperties() {
		UserPropertiesManager up = UserPropertiesManager.getInstance();
		long recordingInterval = up.getRecordingInterval();
		long sendingInterval = up.getSendingInterval();
		if (recordingInterval <= 0) {
			recordingInterval = DEFAULT_RECORDING_INTERVAL;
		}
		if (sendingInterval <= 0) {
			sendingInterval = DEFAULT_SENDING_INTERVAL;
		}
		Proxy.getInstance().setGpsChunkSize(recordingInterval, sendingInterval);

		byte status = TimecardManager.getInstance().getStatus();
		boolean enabled = !up.isDisableTracking()
				&& !(status == TimecardManager.STATUS_BREAK && up.isDisableGPSBreak())
				&& !((status == TimecardManager.STATUS_CLOCKED_OUT
						|| status == TimecardManager.STATUS_NOT_CLOCKED_IN) && up.isDisableGPSClockOut());
		TrackingManager.getInstance().setTrackingProperties(enabled, recordingInterval, sendingInterval);
	}
}
