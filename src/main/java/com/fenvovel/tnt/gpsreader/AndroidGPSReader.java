package com.fenvovel.tnt.gpsreader;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.fenvovel.tnt.datatypes.GPSData;
import com.fenvovel.tnt.devicelayer.Device_Android;
import com.fenvovel.tnt.log.Logger;
import com.fenvovel.tnt.tracking.TrackingService;

/*
 * Android specific GPS Reader
 */
public class AndroidGPSReader extends GPSReader implements LocationListener {
	private static final String TAG = "AndroidGPSReader";
	protected int readingInterval = -1;
	/**
	 * Modes are 0 for normal, 2 for navigation and 3 for paused. lastMode holds the mode to
	 * restore when resuming out of mode 3.
	 */
	protected byte lastMode = -1;
	private LocationProvider locationProvider = null;
	private LocationManager locationManager = null;
	private Location updatedLocation = null;
	protected GPSData gpsData;
	private boolean providerEnabled = false;
	private Object callbackMutex = new Object();

	/**
	 * Construct a Android specific GPSReader object
	 * 
	 * @throws Exception
	 *             Any Exceptions
	 */
	public AndroidGPSReader() throws Exception {
		// Initialize variables
		Logger.debug("Creating Android GPSReader", TAG);
		gpsData = new GPSData();
	}

	/**
	 * Start the reader. Initializes the provider and, if not yet running,
	 * switches to Normal mode GPS reading.
	 */
	public synchronized void start() {
		// Get best Provider
		initProvider();

		if (!this.isRunning) {
			Logger.debug("Start GPS reader.",TAG);
			startTNT();
			// If the provider is disabled, switchMode changes nothing, so lastMode records the
			// unchanged currentMode.
			this.lastMode=currentMode;
			super.start();
		}
	}

	/**
	 * Stops this thread.
	 * 
	 * @exception Exception
	 *                Any exceptions
	 */
	public synchronized void stop() throws Exception {
		Logger.debug("Stop GPS reader.",TAG);
		this.turnOffGPS();
		super.stop();
	}

	/**
	 * Resumes this thread. This method causes current thread leaves wait state
	 * and re-join the scheduling.
	 */
	public synchronized void resume() {
		Logger.debug("Resume GPS reader.",TAG);
		updatedLocation = null;
		// Only turn on GPS when the provider is enabled and the reader is running
		if(providerEnabled&&this.isRunning) {
			// 3 is the paused mode
			if(currentMode==GPS_MODE_OFF)
				this.switchMode(lastMode);

			super.resume();
		}
	}

	/**
	 * Pause this thread. This method causes current thread enters wait state
	 * and turn off GPS.
	 */
	public synchronized void pause() {
		Logger.debug("Pause GPS Reader.",TAG);
		// Skipping when already in mode 3 keeps lastMode from being overwritten with 3 by a second
		// pause.
		if(currentMode!=GPS_MODE_OFF) {
			lastMode=this.currentMode;
			this.turnOffGPS();
			super.pause();
		}
	}

	/**
	 * Set TNT to run. The method actually sets current mode to Normal mode,
	 * which will lead to switch to Normal mode GPS reading.
	 */
	public synchronized void startTNT() {
		Logger.debug("Start TNT",TAG);
		switchMode(GPS_MODE_NORMAL);
	}

	/**
	 * Set TN to run. Starts and resumes the reader, then switches to
	 * Navigation mode GPS reading.
	 */
	public synchronized void startTN() {
		Logger.debug("Start TN",TAG);
		// This skips initProvider and relies on providerEnabled from an earlier start. Navigation
		// mode is ignored while the provider is disabled.
		super.start();

		// Switch to Navigation Mode
		super.resume();
		switchMode(GPS_MODE_NAVIGATION);
	}

	protected GPSData[] getPositionData() throws Exception {
		synchronized (this.callbackMutex) {
			// Wait for callback resuming
			if(this.updatedLocation==null){
			try {
				Logger.debug("waiting for callback mutex", this.loginfo);
				// The wait is twice the reading interval, in ms. An interval of 5 s gives 10000
				// ms. While readingInterval is still -1 the timeout is negative, so wait throws,
				// the empty catch swallows it, and the read goes ahead at once.
				this.callbackMutex.wait(this.readingInterval*2*1000);
			}
			catch (Exception e) {
			}
			}
		}
		// Convert reported data to GPSData object
		GPSData gps = handleLocationUpdate((byte) 0,
				this.updatedLocation);

		GPSData[] ret = { gps, null };
		return ret;
	}

	// Convert the location reported by callback into GPSData.
	protected GPSData handleLocationUpdate(byte gpsType, Location l) {
		GPSData data = null;
		if (l == null) {
			// When no location arrived, errorType is set to NULL_POS and null is returned.
			this.errorType = NULL_POS;
			this.updatedLocation = null;
		}
		else {
			// Fill GPSData
			convertData(updatedLocation, gpsData, gpsType);
			this.nFixes++; // Increase number of fixes
			this.errorType = SUCCESS;
			this.updatedLocation = null;
			// The same gpsData object is returned for every fix and is overwritten by the next
			// conversion.
			data = gpsData;
		}
		return data;
	}

	public void onLocationChanged(Location loc) {
		Logger.debug("loc:" + loc.getLatitude() + "," + loc.getLongitude()+","+loc.getAccuracy(),
				TAG);
		this.updatedLocation = loc;
		synchronized (this.callbackMutex) {
			// notify wakes only one thread waiting in getPositionData.
			this.callbackMutex.notify();
		}
	}

	/*
	 * Convert the location into GPSData
	 * 
	 * @param loc Location reported by callback
	 * 
	 * @param d GPSData object to be filled
	 * 
	 * @param type GPS data type
	 * 
	 * @return true if there is no error in conversion
	 */
	private boolean convertData(Location loc, GPSData d, byte type) {
		boolean valid = false;
		if (loc != null) {
			d.isValid = true;
			d.localTime = System.currentTimeMillis();
			// The timestamp comes from the OS clock at conversion, not from the fix. It is in 10
			// ms units.
			d.timeTag = d.localTime / 10; // Use OS time
			d.lat = (int) (loc.getLatitude() * GPSData.DEGREES_TO_DM5);
			d.lon = (int) (loc.getLongitude() * GPSData.DEGREES_TO_DM5);
			if (loc.hasSpeed()) {

				d.isSpeedValid = true;
				// Speed in m/s is scaled, so 10 m/s becomes 89. When a fix has no speed, speed is 0
				// and flagged invalid; a fix with no bearing has heading 0.
				d.speed = (int) (loc.getSpeed() * GPSData.METERS_TO_DM6);
			} else {
				d.isSpeedValid = false;
				d.speed = 0;
			}
			if (loc.hasBearing())
				d.heading = (int) loc.getBearing();
			else
				d.heading = 0;

			// lastKnownHeading is updated only above MIN_USABLE_SPEED.
			if (d.speed > GPSReader.MIN_USABLE_SPEED)
				this.lastKnownHeading = d.heading;

			// When accuracy is missing, errSize defaults to 30 and is flagged invalid.
			d.errSize = 30;
			d.isErrValid = false;

			if (loc.hasAccuracy()) {
				// For example, an accuracy of 50 m gives an errSize of 44.
				d.errSize = (int) (loc.getAccuracy() * GPSData.METERS_TO_DM5);
				d.isErrValid = true;
				Logger.debug("+++ get error size:" + d.errSize, TAG);
			}

			d.altitude = (int) loc.getAltitude();

			valid = true;
		}

		return valid;
	}

	public void onProviderDisabled(String provider) {
		Logger.debug("Provider disabled.",TAG);
		this.providerEnabled = false;
		// This pauses only the base thread. currentMode and the location request stay as they
		// were.
		super.pause();
	}

	public void onProviderEnabled(String provider) {
		Logger.debug("Provider enabled.",TAG);
		this.providerEnabled = true;
		// The reader does not resume while it is in paused mode 3.
		if(currentMode!=GPS_MODE_OFF)
		super.resume();
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
		Logger.debug("GPS Status changed:" + provider,TAG);
	}

	private synchronized void turnOffGPS() {
		Logger.debug("Turn off GPS Reader",TAG);
		if (locationManager != null)
			locationManager.removeUpdates(this);
		// Mode 3 lets a later switchMode to 0 or 2 request updates again.
		this.currentMode = GPS_MODE_OFF;
	}

	private synchronized void setGPSReadingInterval(int interval) {
		Logger.debug("setGPSReadingInterval:" + interval + ",locationProvider:"
				+ locationProvider.getName() + ",locationManager:"
				+ locationManager,TAG);
		try {
			if (locationManager != null) {

				locationManager.requestLocationUpdates(locationProvider
						.getName(), interval * 1000, 0, this, Looper
						.getMainLooper());

			}
		}
		catch (IllegalArgumentException ie) {
			Log.e(TAG, "IllegalArgumentException:" + ie.getMessage());
		}
		catch (SecurityException se) {
			Log.e(TAG, "SecurityException:" + se.getMessage());
		}
		catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
		// The interval is recorded even if the update request failed.
		this.readingInterval = interval;
		super.setReadingInterval(interval);
	}

	/**
	 * Switch GPS reading mode.
	 * 
	 * @param mode
	 *            New mode
	 */
	public synchronized void switchMode(byte mode) {
		Logger.debug("switchMode called:" + mode
				+ ",providerEnabled:" + this.providerEnabled,TAG);
		// Switching to the current mode does nothing. While the provider is disabled, the switch
		// is dropped and not retried.
		if (this.currentMode == mode)
			return;

		if (!this.providerEnabled)
			return;

		Device_Android device = Device_Android.getInstance();
		try {
			// Only modes 0 and 2 are acted on here.
			switch (mode) {
				case GPS_MODE_NORMAL: // Normal mode
					Logger.debug("Switch to Normal Mode, current:"+currentMode,TAG);
					
					this.setGPSReadingInterval(device
							.getNormalGpsReadingInterval());
					currentMode = mode;
					break;
	
				case GPS_MODE_NAVIGATION: // Navigation mode
					Logger.debug("Switch to Navigation Mode, current:"+currentMode,TAG);
					this.setGPSReadingInterval(device
							.getNavigationGpsReadingInterval());
					currentMode = mode;
					break;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			Logger.debug("Switch Mode Exception",this.loginfo);
		}
	}

	private void initProvider() {
		// Get GPS service
		try {
			// If there is no service, the exception is caught and providerEnabled becomes false.
			LocationManager lm = (LocationManager) TrackingService.getService()
					.getSystemService(Context.LOCATION_SERVICE);
			locationManager = lm;

			// Get best provider
			Criteria normalCriteria = Device_Android
					.getInstance().getNormalCriteria();
			// Passing false lets a disabled provider be chosen, so providerEnabled reflects only
			// that a provider was found.
			String providerName = lm.getBestProvider(normalCriteria, false);
			locationProvider = lm.getProvider(providerName);

			this.providerEnabled = (locationProvider != null);
		}
		catch (Exception e) {
			this.providerEnabled = false;
		}
	}

	private synchronized void resumeInThread() {
		Thread resumeThread = new Thread(new Runnable() {
			public void run() {
				AndroidGPSReader.this.resume();
			}
		});
		resumeThread.start();
	}

	private synchronized void pauseInThread() {
		Thread pauseThread = new Thread(new Runnable() {
			public void run() {
				AndroidGPSReader.this.pause();
			}
		});
		pauseThread.start();
	}
}
