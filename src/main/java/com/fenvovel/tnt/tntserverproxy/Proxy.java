/*
 * Holds process-wide server settings and protocol codes: static host, port and application values,
 * the MSG_ message-type codes, action and result codes, and one shared instance with per-session
 * values such as identifiers, list sizes and the GPS upload chunk size. The sendData overloads
 * turn a send into a RequestManager request: without a message it is an auto-sync request that
 * also stamps the comm event time and registers the callback as the default; with a message it is
 * an action request. reset returns the session values to their constructor defaults but leaves
 * port and clientVersion alone.
 */
package com.fenvovel.tnt.tntserverproxy;

import com.fenvovel.tnt.datatypes.TxNode;

public class Proxy 
{ 
	
    public static final String CLASS_NAME = "com.fenvovel.tnt.tntserverproxy";
	 
    
    /**
     * Static and not final, so callers may point the proxy at another host or port at runtime.
     */
    public static String HOST_NAME = "appserver.example";
    public static String HOST_PORT = "80";
    
    public static String APP_NAME = "tntrimc42";
    public static boolean httpsSupported = true;
    
    /**
     * Upper bound for the GPS chunk size and the default that the constructor and reset use.
     */
    public static int MAX_CHILDREN_SIZE = 20;
    
    /**
     * Built once at class load; getInstance always returns this same object.
     */
    private static final Proxy proxy = new Proxy();
    
    public static String carrier = "nextel";
    
    public static final byte NETWORK_NOT_AVAILABLE  = 0;
    public static final byte NETWORK_OK             = 1;
    
    public static final byte UDP_RESPONSE = 4;
 
    public static final byte MSG_INFO = 80;
    public static final byte MSG_EXIT = 81;
    public static final byte MSG_CLIENT_VERSION_ID = (byte)48;
     
    public static final byte MSG_LOG_TO_SERVER = -100;
 
    public static final byte MSG_VERSION_NUMBER = 123;  
    public static final byte MSG_LOGIN = 71;
    
    
    public static final byte MSG_SIZES = 49;
    public static final byte MSG_GROUP = 51;
    public static final byte MSG_DISPATCH = 50;
    
    public static final byte MSG_CONFIRMATION = 91; 
    public static final byte MSG_CONFIRMATION_JOBS = 92;
    public static final byte MSG_MSGS_DELTA   = 93;
    public static final byte MSG_ALERTS_DELTA = 94;
    public static final byte MSG_TEAM_CONFIRMATION = 95;
    
    public static final byte MSG_JOB_DELTA = 70;
    public static final byte MSG_UPDATE = 60;

    public static final byte MSG_START_APP = 74;
    public static final byte MSG_HTTPS_ENABLE = 96;
    
    public static final byte MSG_REPLY = 72;
    public static final byte MSG_LOCATE = 73;
 
    public static final byte MSG_JOB_TEMPLATES = 85;
    public static final byte MSG_GPS_DATA = 100;
    public static final byte MSG_DATATRACKER = 101;
    public static final byte MSG_GPS_CAPTURE = 103;
    public static final byte MSG_TIMESHEET_FORMS = 102;
    public static final byte MSG_SHIFT_PROP = 105;
    public static final byte MSG_ALERT = 61; 
    public static final byte MSG_EVENTS = 52;
    public static final byte MSG_GEO_FENCING = 62;  
     
    public static final byte MSG_CHECK_FOR_UPDATE = 106;
    public static final byte MSG_MAP = 110;
    public static final byte MSG_CARRIER = 120;

    public static final byte MSG_BIN_DATA_REF = -101;
    public static final byte MSG_THUMB_NAILS = -102;
    public static final byte MSG_FILE_DATA_REF = -103;    
 
    public static final byte MSG_TN_APP_OTA_URL = 119;
    
    public static final byte MSG_PDE_IP_PORT = 121;
    
    
    public static final byte MSG_NEW_GPS_DATA = 122;
    
    public static final byte MSG_PANIC_BUTTON = 104;
    public static final byte MSG_SEARCHABLE = 17;
    public static final byte MSG_TEAM_TIMECARD = 126;
    public static final byte MSG_TEAM_TIMECARD_FORM = 127;
    public static final byte MSG_PLAN_TYPE = 55;
    
    public static final byte MSG_SERVER_LOADED = 125;

    public static final long MSG_ATT_PARLEYX = 108;
    
    public static final String SERVLET_TK = "tk";

    public static final byte ACTION_NEW = 1;
    public static final byte ACTION_UPDATE = 2;
    public static final byte ACTION_DELETE = 3;

    public static final byte SUCCESS = 0;
    public static final byte FAILED  = 1;
  
    /**
     * Fixed millisecond value shared with code that works on timestamps.
     */
    public static final long NEW_EPOCH_START  = 1083000000000L;
    
    /**
     * Sizes set by callers through their setters; reset returns them to 0.
     */
    private int msgsSize;
    private int alertsSize;
    private int jobsSize;
    private TxNode reqStartApp;
    
    private String min; 
    private String pin;
    /**
     * -1 is the value before any setTrackID and after reset.
     */
    private long   trackID;
    private String version;
    private String appversion;
    /**
     * Number of GPS records to collect before upload; set only through setGpsChunkSize, never
     * below 1.
     */
    private int    gpsChunkSize;
    private int port;
    /**
     * -1 until setClientVersion is called; reset does not change it.
     */
    private int clientVersion;
    
    
    private Proxy() 
    {
    	trackID = -1;  
    	min = null;
    	pin = null;
    	msgsSize = 0;
        this.alertsSize = 0;
        this.jobsSize = 0;
    	version = "";
    	appversion = "";
    	gpsChunkSize = MAX_CHILDREN_SIZE;     
    	reqStartApp = null;
        clientVersion = -1;
    }
    
    public static Proxy getInstance() 
    {
        return proxy;
    }
    
    public void reset()
    {
        min = null; 
        pin = null;
        trackID = -1;
        // port and clientVersion are not reset, so they survive a session reset.
        msgsSize = jobsSize = alertsSize = 0;
        reqStartApp = null;
        version = "";
        appversion = "";
        gpsChunkSize = MAX_CHILDREN_SIZE;
    }
 
    
    public void sendData(long currTime,
                         NetworkingCallback callback, 
                         TxNode msg) 
    {
    	// Defaults blockingRequest to false.
    	sendData(currTime, callback, msg, false);
    }
    
    
    public void sendData(long currTime,
            NetworkingCallback callback, 
            TxNode msg,
            boolean blockingRequest) 
    {
    	// A null message means an auto-sync: the time stamp and default callback are set before
    	// the non-blocking request is queued.
    	if(msg == null)
    	{
    		//auto sync, fire and forget
    		RequestManager.getInstance().setCommEventTime(currTime);
    		RequestManager.getInstance().setDefaultNetworkingCallback(callback);
    		// blockingRequest is passed to addRequest unchanged in both branches, separate from
    		// the TYPE_ code.
    		RequestManager.getInstance().addRequest(Request.TYPE_NON_BLOCK, currTime, callback, null, blockingRequest);
    	}
    	else
    	{
    		//send action
    		RequestManager.getInstance().addRequest(Request.TYPE_BLOCK, currTime, callback, msg, blockingRequest);             
    	}
    }
 
    
    public void sendData(long currTime, 
    						NetworkingCallback callback) throws Exception 
    {
        // An auto-sync with blockingRequest set to true.
        sendData(currTime, callback, null, true);
    } 
    
    public void sendData(long currTime,
            NetworkingCallback callback, 
            boolean blockingRequest) throws Exception
	{
		sendData(currTime, callback, null, blockingRequest);
	}
    
    
    /**
     * We use a gpsChunkSize data struct to define a GPS data upload policy
     * GPS data will be uploaded to server once it reaches a certain size
     */
    
    /**
     * @param recordingInterval - in milliseconds
     * @param sendingInterval -   in milliseconds
     */
    public void setGpsChunkSize(long recordingInterval, long sendingInterval)
    {
    	// Both intervals are truncated to whole minutes, so anything under 60000 ms counts as 0.
    	int recording = (int)(recordingInterval / 60000);
    	int sending   = (int)(sendingInterval   / 60000);

    	// With a sending interval under one minute the chunk size is left unchanged, avoiding a
    	// division by zero.
    	if(sending != 0)
    	{
    		// Example: recording 120000 ms (2) and sending 600000 ms (10) give 20 * 2 / 10 = 4;
    		// recording under a minute gives 0, which is raised to 1.
    		int chunkSize = MAX_CHILDREN_SIZE * recording / sending;
    		if(chunkSize < 1)
    			chunkSize = 1;
    		
    		gpsChunkSize = chunkSize;
    	}
    }
    
    public int getGpsChunkSize()
    {
    	return gpsChunkSize;
    }
    
    public void setAlertsSize (int alertsSize)
    {
        this.alertsSize = alertsSize;
    }
            
    public int getAlertSize ()
    {
        return alertsSize;
    } 
    
    public void setJobsSize (int jobsSize)
    {
        this.jobsSize = jobsSize;
    }
            
    public int getJobSize ()
    {
        return jobsSize;
    }
    
    public void setMsgsSize (int msgsSize)
    {
        this.msgsSize = msgsSize;
    }
            
    public int getMsgsSize ()
    {
        return msgsSize;
    }
    
    public void setMin (String min)
    {
    	this.min = min;
    }
    
    public String getMin ()
    {
        return min;
    }
    
    public void setPin (String pin)
    {
        this.pin = pin;
    }       
    
    public String getPin ()
    {
        return pin;
    }

    public TxNode getReqStartApp() {
        return reqStartApp;
    }

    public void setReqStartApp(TxNode reqStartApp) {
        this.reqStartApp = reqStartApp;
    }

    public void setTrackID (long trackID)
    {
        this.trackID = trackID;
    }
    
    public long getTrackID ()
    {
        return trackID;
    }   
    
    public void setVersion (String version)
    {
        this.version = version;
    }

    public String getVersion ()
    {
        return version;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getPort() {
        return port;
    }
    
    public void setClientVersion(int version) {
        this.clientVersion = version;
    }

    public int getClientVersion() {
        return clientVersion;
    }
}
