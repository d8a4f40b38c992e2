package com.fenvovel.tnt.tracking;

import com.fenvovel.tnt.datatypes.DataUtil;
import com.fenvovel.tnt.datatypes.GPSData;
import com.fenvovel.tnt.properties.UserPropertiesManager;

/**
 * Adds up the distance between consecutive fixes the GPS filter accepted, while the plan enables
 * mileage. The distance is in DataUtil.gpsDistance units (1e-5 degrees of latitude, about 1.1 m).
 */
public class Mileage {
	private static final Mileage instance = new Mileage();

	private long mileage = 0;

	// copy of the previous fix; the reader reuses its GPSData
	private boolean hasLast = false;
	private int lastLat;
	private int lastLon;

	private Mileage() {
	}

	public static Mileage getInstance() {
		return instance;
	}

	public synchronized void calculateMileage(GPSData data) {
		if (!UserPropertiesManager.getInstance().isEnableMileage()) {
			hasLast = false;
			return;
		}
		if (hasLast && (data.lat != lastLat || data.lon != lastLon)) {
			mileage += DataUtil.gpsDistance(data.lat, data.lon, lastLat, lastLon,
					DataUtil.getCosLat(data.lat));
		}
		hasLast = true;
		lastLat = data.lat;
		lastLon = data.lon;
	}

	public synchronized long getMileage() {
		return mileage;
	}
}
