package com.fenvovel.tnt.tracking;

import com.fenvovel.tnt.datatypes.GPSData;
import com.fenvovel.tnt.datatypes.GPSSource;
import com.fenvovel.tnt.datatypes.TxNode;
import com.fenvovel.tnt.framework.DeviceAbstraction;
import com.fenvovel.tnt.framework.IRecordManager;
import com.fenvovel.tnt.gpsreader.GPSReader;
import com.fenvovel.tnt.log.Logger;
import com.fenvovel.tnt.tntserverproxy.Proxy;
import com.fenvovel.tnt.tntserverproxy.RequestManager;
import com.fenvovel.tnt.util.TimeUtil;

import java.util.Vector;

/**
 * Runs the recording and sending cycles. Each recording tick stores the newest fix (GPSData.toTxNode
 * bytes, one record each, oldest first) once saving is allowed; each sending tick queues an
 * auto-sync, and RequestManager takes the oldest stored fixes with getGpsNode. The server's ack
 * drops them with clearRMSBuffer(sentGpsCount).
 */
public class TrackingManager {
	private static final String TAG = "TrackingManager";

	/** fixes in the GPS node of the request last built */
	public static int sentGpsCount = 0;

	private static final TrackingManager instance = new TrackingManager();

	private GPSSource gps;
	private IRecordManager store;
	private boolean saveAllowed = false;
	// cycles armed: set by start, cleared by stop and disableTracking
	private boolean running = false;
	// tracking policy from TrackingDelegator
	private boolean trackingEnabled = true;
	private boolean gpsStarted = false;
	private long recordingInterval = TrackingDelegator.DEFAULT_RECORDING_INTERVAL;
	private long sendingInterval = TrackingDelegator.DEFAULT_SENDING_INTERVAL;
	private long lastStoredTimeTag = 0;

	private TrackingManager() {
	}

	public static TrackingManager getInstance() {
		return instance;
	}

	public synchronized void init(GPSSource gps, IRecordManager store) {
		this.gps = gps;
		this.store = store;
	}

	public synchronized void setSaveAllowed() {
		saveAllowed = true;
	}

	/**
	 * Called by TrackingDelegator; intervals in ms.
	 */
	public synchronized void setTrackingProperties(boolean enabled, long recordingInterval,
			long sendingInterval) {
		this.recordingInterval = recordingInterval;
		this.sendingInterval = sendingInterval;
		if (enabled != trackingEnabled) {
			trackingEnabled = enabled;
			if (running && gps != null) {
				if (enabled) {
					gps.resume();
				} else {
					gps.pause();
				}
			}
		}
	}

	public synchronized void start() {
		startGps();
		running = true;
		DeviceAbstraction.getInstance().prePauseRecording(recordingInterval);
		DeviceAbstraction.getInstance().prePauseSending(sendingInterval);
	}

	public synchronized void stop() {
		running = false;
		stopGps();
	}

	public synchronized void disableTracking() {
		running = false;
		if (gps != null) {
			gps.pause();
		}
	}

	/**
	 * Switches to the reader DeviceAbstraction now builds; the old one is stopped only if it was
	 * started.
	 */
	public synchronized void updateGpsReader() {
		stopGps();
		GPSSource reader = DeviceAbstraction.getInstance().getGPSReader();
		if (reader == null) {
			return;
		}
		GPSReader.update(reader);
		gps = reader;
		if (running) {
			startGps();
		}
	}

	private void startGps() {
		if (gps != null) {
			gps.start();
			gpsStarted = true;
			if (trackingEnabled) {
				gps.resume();
			} else {
				gps.pause();
			}
		}
	}

	private void stopGps() {
		if (gps != null && gpsStarted) {
			gpsStarted = false;
			try {
				gps.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * One recording tick (RecordingAlarmReceiver). Does nothing unless start() armed the cycle.
	 */
	public void recordingTick() {
		long interval;
		synchronized (this) {
			if (!running) {
				return;
			}
			interval = recordingInterval;
		}
		DeviceAbstraction.getInstance().preResumeRecording();
		try {
			GPSData fix = null;
			synchronized (this) {
				if (trackingEnabled) {
					fix = getNewestFix(gps);
				}
			}
			if (fix != null) {
				storeFix(fix);
			}
		} finally {
			DeviceAbstraction.getInstance().prePauseRecording(interval);
		}
	}

	/**
	 * One sending tick (SendingAlarmReceiver): an auto-sync carrying the GPS chunk and events.
	 */
	public void sendingTick() {
		long interval;
		synchronized (this) {
			if (!running) {
				return;
			}
			interval = sendingInterval;
		}
		DeviceAbstraction.getInstance().preResumeSending();
		try {
			Proxy.getInstance().sendData(TimeUtil.getSyncTime(),
					RequestManager.getInstance().getDefaultNetworkingCallback(), null);
		} finally {
			DeviceAbstraction.getInstance().prePauseSending(interval);
		}
	}

	/**
	 * A copy of the newest fix the reader holds, or null.
	 */
	private static GPSData getNewestFix(GPSSource gps) {
		if (gps == null) {
			return null;
		}
		Vector v = gps.getFixes(1);
		if (v == null || v.isEmpty()) {
			return null;
		}
		return ((GPSData) v.elementAt(0)).clone();
	}

	/**
	 * Stores a fix once saving is allowed, unless a fix with the same time was stored last.
	 */
	private synchronized void storeFix(GPSData fix) {
		if (!saveAllowed || store == null || fix.timeTag == lastStoredTimeTag) {
			return;
		}
		try {
			store.add(TxNode.toByteArray(GPSData.toTxNode(fix)));
			lastStoredTimeTag = fix.timeTag;
		} catch (Exception e) {
			Logger.error("storing fix failed: " + e, TAG);
		}
	}

	/**
	 * Node [100]{fix...} with at most Proxy.getGpsChunkSize() stored fixes, oldest first, or null
	 * when none is stored. Leaves their count in sentGpsCount.
	 */
	public synchronized TxNode getGpsNode() {
		sentGpsCount = 0;
		if (store == null) {
			return null;
		}
		Vector keys = store.getKeys();
		int n = Math.min(keys.size(), Proxy.getInstance().getGpsChunkSize());
		if (n <= 0) {
			return null;
		}
		TxNode node = new TxNode();
		node.addValue(Proxy.MSG_GPS_DATA);
		for (int i = 0; i < n; i++) {
			String key = (String) keys.elementAt(i);
			TxNode fix = null;
			try {
				fix = TxNode.fromByteArray(store.get(key), 0);
			} catch (Exception e) {
				Logger.error("reading fix failed: " + e, TAG);
			}
			if (fix != null) {
				node.addChild(fix);
			} else {
				// dropped, so the stored fixes sent stay the oldest ones
				store.remove(key);
			}
		}
		sentGpsCount = node.childrenSize();
		return sentGpsCount > 0 ? node : null;
	}

	/**
	 * Deletes the count oldest stored fixes.
	 */
	public synchronized void clearRMSBuffer(int count) {
		if (store == null) {
			return;
		}
		Vector keys = store.getKeys();
		for (int i = 0; i < count && i < keys.size(); i++) {
			store.remove((String) keys.elementAt(i));
		}
	}

	/**
	 * wait false: the newest fix, cloned and marked as an event fix (also stored), or null; never
	 * waits. wait true: switches the reader to TN mode and waits up to the device's warm-up time
	 * for a fresh fix DeviceAbstraction.check accepts, or returns null; stopTN() ends TN mode.
	 */
	public GPSData getFixForNewEvent(boolean wait) {
		GPSSource reader;
		synchronized (this) {
			reader = gps;
			if (!wait) {
				GPSData fix = getNewestFix(gps);
				if (fix != null) {
					fix.setEventFix();
					storeFix(fix);
				}
				return fix;
			}
		}
		if (reader == null) {
			return null;
		}
		reader.startTN();
		long timeout = DeviceAbstraction.getInstance().getGpsWarmupInverval() * 1000L;
		if (timeout <= 0) {
			timeout = 60000;
		}
		long end = System.currentTimeMillis() + timeout;
		long left;
		while ((left = end - System.currentTimeMillis()) > 0) {
			if (reader.validGPSDataUpdated(left)) {
				GPSData fix = getNewestFix(reader);
				if (fix != null && DeviceAbstraction.getInstance().check(fix)) {
					return fix;
				}
			}
		}
		return null;
	}

	/**
	 * Leaves TN mode: back to normal reading while tracking runs, else paused.
	 */
	public synchronized void stopTN() {
		if (gps == null) {
			return;
		}
		if (running && trackingEnabled) {
			gps.startTNT();
		} else {
			gps.pause();
		}
	}
}
