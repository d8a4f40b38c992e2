/*
 * Declares what a GPS provider offers and the codes it shares with callers. Callers can start,
 * pause, resume and stop reading, and pull recent GPS or cell-site fixes as Vectors. They can also
 * ask for one fix that comes back through an IGpsCallback, with a timeout in milliseconds, and
 * cancel that request. Int constants name source kinds, status codes, position errors and
 * connection errors; byte constants name the modes getGPSMode returns.
 */
package com.fenvovel.tnt.datatypes;

import java.util.Vector;

public interface GPSSource {
	public final static int DEFAULT_SIZE = 3;
	public void startTNT();	// gps manage read in tracking
	public void start();    // gps api start
	public void pause();
	public void resume();
	public void startTN();	// gps manage read in tracking
	public void stop() throws Exception;
	//call from non-tracking gps to open gps port, fire gps data without caching in cache
	public void requestPositionTrack();
	public Vector getFixes(int numData);
	public Vector getCellFixes(int numData);
	public GPSData getCellPositionData();
	public int getFixCount();
    /**
     * Returns nothing itself; the result reaches the caller through callback.handleGpsFix, and
     * cancelInstantFix drops a pending request.
     */
    public void getInstantFix(IGpsCallback callback, int timeoutMillis);
    public void cancelInstantFix();
	public byte getGPSMode();
	public int  getErrorType();
	//for simulation
	public int  getLastKnownHeading();
    public void setErrorType(int type);
    public int getSource();
    public void setSource(int sourceType) throws Exception;
    public boolean validGPSDataUpdated(long lastGPSTime);
    /**
     * GPS reading interval and buffer size
     */
    public int getBufferSize();
    public void setBufferSize(int size);
    public int getReadingInterval();
    public void setReadingInterval(int interval);
    
    /**
     * Source kinds run from 0 to 12 as ints, the type getSource returns and setSource takes.
     */
    public final static int GPS_IDEN                = 0;
    public final static int GPS_JSR179              = 1;
    public final static int GPS_EXTERNAL            = 2;
    public final static int GPS_SIMULATION			= 3;
    public final static int GPS_REPLAY              = 4;
	public final static int GPS_BLUETOOTH 			= 5;
	public final static int GPS_MVIEWER_SIM_TOOL 	= 6;
	public final static int GPS_BLUETOOTH_PUSH 		= 7;
	public final static int GPS_SPRINT				= 8;
	public final static int GPS_MVIEWER 			= 9;
	public final static int GPS_ALONGROUTE 			= 10;
	public final static int GPS_SERIAL 				= 11;
	public final static int GPS_ATT_JSR179 			= 12;
	
	//internal status
	public static final int SUCCESS = 0x00;
	public static final int NOT_STARTED = 0x01;
	public static final int OPEN_BLOCKED = 0x02;
	public static final int OPEN_NO_CABLE = 0x03;
	public static final int OPEN_EXCEPTIONS = 0x04;
	public static final int WRITE_BLOCKING = 0x05;
	public static final int READ_BLOCKING = 0x06;
	public static final int START_READ_BLOCKING = 0x07;
	public static final int JUNK_DATA = 0x08;
	public static final int UNKOWN_FAILURE = 0x1E;
    public static final int NULL_POS = 0x1F;
    public static final int IDEN_PORT_NOT_OPEN = 0x20;
    public static final int EXCEPTION = 0x21;
    public static final int POS_PERMANENTLY_UNAVAILABLE = 0x22;
    public static final int NO_CONNECTED_DEVICES = 0x23;

	//position error codes
	public static final int POS_ACC_NOT_ATTAIN_ASSIST_DATA_UNAV = 0x0B;
	public static final int POS_ACCURACY_NOT_ATTAINABLE = 0x0C;
	public static final int POS_BATTERY_TOO_LOW = 0x0D;
	public static final int POS_FIX_NOT_ATTAIN_ASSIST_DATA_UNAV = 0x0E;
	public static final int POS_FIX_NOT_ATTAINABLE = 0x0F;
	public static final int POS_GPS_CHIPSET_MALFUNCTION	= 0x10;
	public static final int POS_ALMANAC_OUT_OF_DATE = 0x11;
	public static final int POS_UNAVAILABLE	= 0x12;
	public static final int POS_NO_LAT_LON	= 0x13;
	//connection error
	public static final int CONN_POSITION_NO_RESPONSE = 0x15;
	public static final int CONN_POSITION_RESPONSE_ERROR = 0x16;
	public static final int CONN_POSITION_RESPONSE_RESTRICTED = 0x17;
	public static final int CONN_POSITION_WAITING_RESPONSE = 0x18;
	public static final int CONN_POSITION_NO_ALMANAC_OVERRIDE = 0x19;

	/**
	 * Declared as bytes to match the return type of getGPSMode.
	 */
	public static final byte GPS_MODE_NORMAL	   = 0;  //normal mode
	public static final byte GPS_MODE_AUTONOMOUS   = 1;  //only use raw GPS reading
	public static final byte GPS_MODE_NAVIGATION   = 2;  //normal mode while navigating
	public static final byte GPS_MODE_OFF          = 3;  //GPS off

    
    
}
