package com.fenvovel.tnt.gpsreader;

/**
 * This interface needs implement by the class requires to get information 
 * about gps status.
 *
 */
public interface GPSStatusListener {
	public static final byte GPS_STATUS_OK = 0;
	public static final byte GPS_STATUS_CS = 1; // establishing connection with gps
	public static final byte GPS_STATUS_NO = 2; // not connected with gps
	public static final byte GPS_STATUS_NT = 3; // no gps for long time
	public static final byte GPS_STATUS_NG = 4; // bad gps conditions
	
	/**
	 * Called after every read attempt with the reader's latest error type, even when it has not
	 * changed.
	 */
	public void gpsStateChange(int code);

}
