/*
 * Gets a single coarse position fix and turns it into a GPSData tagged as a cell-site fix.
 * getCellsiteFix picks the best enabled provider for the device's cell-site criteria.
 * getCellLocation then registers this object for updates on the main looper and blocks the calling
 * thread on cellMutex until onLocationChanged stores a location and wakes it, or the timeout
 * passes. Updates are removed after the wait either way. Callbacks arrive on the main looper, so a
 * call made from the main thread can only end by timeout.
 */
package com.fenvovel.tnt.gpsreader;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.fenvovel.tnt.datatypes.GPSData;
import com.fenvovel.tnt.devicelayer.Device_Android;
import com.fenvovel.tnt.log.Logger;
import com.fenvovel.tnt.tracking.TrackingService;

/**
 * For cell site based positioning for Android
 */
public class AndroidCellGpsReader implements LocationListener {
	private static String TAG = "AndroidCellGpsReader";
	private LocationManager locationManager;
	private String providerName;
	private Location updatedLocation;
	private Object cellMutex = new Object();
	/**
	 * Passed as the minimum time between updates, in milliseconds, with a minimum distance of 0.
	 */
	private static int CELLSITE_INTERVAL_MILLIS = 1000;

	/**
	 * Get cellsite fix
	 * 
	 * @return GPSData
	 */
	public GPSData getCellsiteFix() {
		Logger.debug("getCellsiteFix is called", TAG);
		GPSData cellsiteFix = null;

		try {
			Context ctx = TrackingService.getService();

			if (ctx != null) {
				Criteria cellCriteria = Device_Android.getInstance()
						.getCellsiteCriteria();
				locationManager = (LocationManager) ctx
						.getSystemService(Context.LOCATION_SERVICE);
				// Passing true limits the choice to enabled providers, so a null name here means
				// no fix.
				providerName = locationManager.getBestProvider(cellCriteria,
						true); // Get its name

				if (locationManager != null
						&& locationManager.getProvider(providerName) != null) {
					if (locationManager.isProviderEnabled(providerName)) {
						Logger.debug("waiting for cell site", TAG);
						Location cellLocation = getCellLocation(10000);
						if (cellLocation != null) {
							// Degrees are scaled by DEGREES_TO_DM5 and truncated to int; speed and
							// heading are 0.
							cellsiteFix = new GPSData(
									System.currentTimeMillis(),
									(int) (cellLocation.getLatitude() * GPSData.DEGREES_TO_DM5),
									(int) (cellLocation.getLongitude() * GPSData.DEGREES_TO_DM5),
									0, 0, -1, -1);
							// localTime is in milliseconds, so 1500 ms becomes a timeTag of 150.
							cellsiteFix.timeTag = cellsiteFix.localTime / 10;
							cellsiteFix.type = GPSData.TYPE_CELLSITE;
						}
						Logger.debug("get new cellsiteFix:" + cellsiteFix, TAG);
					}
				}
			}
		}
		catch (Exception e) {
			// Any failure in lookup or waiting returns null instead of a partial fix.
			e.printStackTrace();
			cellsiteFix = null;
		}
		return cellsiteFix;
	}

	protected Location getCellLocation(long timeout) {
		// Cleared so that a location from an earlier request is never returned.
		updatedLocation = null;

		try {
			if (locationManager != null) {
				locationManager.requestLocationUpdates(providerName,
						CELLSITE_INTERVAL_MILLIS, 0, this,
						Looper.getMainLooper());
				Logger.debug("cell updates requested", TAG);
				synchronized (cellMutex) {
					// The wait ends on notifyAll or on timeout, and updates are removed in either
					// case. A location that already arrived needs no wait.
					if (updatedLocation == null)
						cellMutex.wait(timeout);
				}
				locationManager.removeUpdates(this);
				Logger.debug("cell updates removed", TAG);
			}
			// Still null when the wait timed out with no update.
			return updatedLocation;
		}
		catch (Exception e) {
			Logger.error("get cell Location exception", TAG);
		}
		return null;
	}

	public boolean hasField(String className, String fieldName) {
		boolean result = false;
		try {
			// getField finds only public fields, so this returns true only for a loadable class
			// with a public field of that name.
			Class.forName(className).getField(fieldName);
			result = true;
		}
		catch (Exception e) {
		}
		return result;
	}

	public void onLocationChanged(Location loc) {
		Logger.debug("cell location updated:" + loc.getLatitude() + ","
				+ loc.getLongitude(), TAG);
		updatedLocation = loc;
		synchronized (cellMutex) {
			cellMutex.notifyAll();
		}
	}

	public void onProviderDisabled(String provider) {

	}

	public void onProviderEnabled(String provider) {

	}

	public void onStatusChanged(String provider, int status, Bundle extras) {

	}
}
