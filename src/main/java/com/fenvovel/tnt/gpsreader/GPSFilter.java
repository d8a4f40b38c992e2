package com.fenvovel.tnt.gpsreader;

import com.fenvovel.tnt.datatypes.GPSData;

/**
 * Drops implausible fixes. Units as the readers fill GPSData: lat/lon in 1e-5 degrees, timeTag in
 * 1/100 s, errSize in meters * 0.898. Built before the device layer exists, so it must not use
 * DeviceAbstraction.
 */
public class GPSFilter {
	/** fastest plausible movement between two accepted fixes, in m/s */
	public static final int MAX_SPEED = 100;
	/** largest errSize check_precise accepts (about 50 m) */
	public static final int PRECISE_ERR_SIZE = 45;

	private static final GPSFilter instance = new GPSFilter();

	private boolean isUseMaxSpeedOnly = false;

	// copy of the last fix check accepted; the reader reuses its GPSData
	private boolean hasLast = false;
	private long lastTimeTag;
	private int lastLat;
	private int lastLon;

	private GPSFilter() {
	}

	public static GPSFilter getInstance() {
		return instance;
	}

	public void setIsUseMaxSpeedOnly(boolean isUseMaxSpeedOnly) {
		this.isUseMaxSpeedOnly = isUseMaxSpeedOnly;
	}

	public synchronized boolean check(GPSData d) {
		if (!isUseMaxSpeedOnly && !isPlausible(d)) {
			return false;
		}
		if (hasLast) {
			long dt = d.timeTag - lastTimeTag;
			if (dt <= 0) {
				if (!isUseMaxSpeedOnly) {
					return false;
				}
			} else if (distance(d.lat, d.lon, lastLat, lastLon) * 100 > (double) MAX_SPEED * dt) {
				return false;
			}
		}
		hasLast = true;
		lastTimeTag = d.timeTag;
		lastLat = d.lat;
		lastLon = d.lon;
		return true;
	}

	/**
	 * Stricter test for a captured position: plausible and with a small error size. Keeps no
	 * state, so a fix check already accepted passes here too.
	 */
	public boolean check_precise(GPSData d) {
		return isPlausible(d) && d.errSize >= 0 && d.errSize <= PRECISE_ERR_SIZE;
	}

	private static boolean isPlausible(GPSData d) {
		return d != null && d.isValid && d.timeTag > 0 && !(d.lat == 0 && d.lon == 0)
				&& Math.abs(d.lat) <= 9000000 && Math.abs(d.lon) <= 18000000;
	}

	/** meters between two positions in 1e-5 degrees */
	private static double distance(int lat1, int lon1, int lat2, int lon2) {
		double dy = (lat1 - lat2) * 1.11195;
		double dx = (lon1 - lon2) * 1.11195 * Math.cos(Math.toRadians(lat1 / 100000.0));
		return Math.sqrt(dx * dx + dy * dy);
	}
}
