/*
 * Holds one GPS fix and converts it between NMEA RMC and GGA sentences, direct values and a
 * seven-value TxNode. The RMC constructor fills time, validity, position, speed and heading.
 * setGPGGAString then adds satellites, error size and altitude to the same object, so two
 * sentences merge into one fix. Paths that set speed and heading recompute the north and east
 * velocity parts vn and ve. Positions are signed integers in degrees times 100000, with south and
 * west negative.
 */
package com.fenvovel.tnt.datatypes;

import com.fenvovel.tnt.log.Logger;

import java.util.Calendar;
import java.util.TimeZone;

public class GPSData
{
	//gps data
	public static final int DEGREES_TO_DM5 	= 100000;
	public static final double METERS_TO_DM5 	= 0.898193359375;
	public static final double METERS_TO_DM6 	= 8.98193359375;
	public static final int ERROR_SIZE_NOT_AVAILABLE = 0;
	// for packet
	public static final byte PROTOCOL_VERSION = 8;
	/**
	 * The seven packet widths 4, 20, 10, 9, 6, 10 and 5 add up to exactly 64 bits.
	 */
	public static final byte PROTOCOL_VERSION_BITS = 4;
	public static final byte MILEAGE_BITS = 20;
	public static final byte SPEED_BITS   = 10;
	public static final byte HEADING_BITS = 9;
	public static final byte TYPE_BITS    = 6;
	public static final byte ERROR_SIZE_BITS  = 10;
	public static final byte RESERVED_BITS  = 5; //reserved for future usage	
	public static final byte SHIFT = 13;
	private static final short SPEED_SCALE = 3786; // fixed-point speed factor, applied with >> SHIFT
	
	// data type
	public static final byte TYPE_POSITION           = 0x00;
	public static final byte TYPE_REPORT_EVENT       = 0x01;
	public static final byte TYPE_REPORT_TRACKING    = 0x00;
	public static final byte TYPE_CELLSITE			 = 0x08;
	public static final byte TYPE_FAKE				 = 0x10;
	private String loginfo="com.fenvovel.tnt.datatypes.GPSData";
	/**
	 * Hundredths of a second since the epoch in UTC, as createTime builds it; fromTxNode treats
	 * zero or below as no valid fix.
	 */
	public long timeTag = 0;
	public long localTime = 0;
	public int lat = 0;
	public int lon = 0;
	public int speed = 0;
	public int heading = 0;	
	public int vn;
	public int ve;	
	public byte numSats = 0;	
	/**
	 * -1 stands for unknown; set and setGPGGAString turn any value of zero or below into -1.
	 */
	public int altitude = -1;
	public int errSize = 0;
	public int posUncertainPerpendicular;
	public int posUncertainAngle;
	public boolean isValid = false;	
	public byte type = TYPE_POSITION;
	public boolean isSpeedValid = true;
	public boolean isErrValid = false;
	
    public GPSData()
    {
    	localTime = System.currentTimeMillis();
    }

    public GPSData(long time, int lat, int lon, int speed, int heading, int altitude, int err)
    {
    	localTime = System.currentTimeMillis();
        set(time, lat, lon, speed, heading, altitude, err);
    }
    
    /**
     * Drops the text up to the first comma, then collects up to 12 comma-terminated fields, but
     * only when a '*' is present. Without a '*' the fix stays invalid with default fields. Any
     * parse error is caught and marks the fix invalid, including a null slot left by a short
     * sentence.
     */
    public GPSData(String str)
    {
    	try
    	{
    		int ind = str.indexOf(',');
    		if(ind != -1)
    			str = str.substring(ind + 1);
    		if(str.indexOf('*') != -1)
    		{
    			String [] buff = new String[12];
    			//$GPRMC,232130.00,A,3958.0691,N,10504.6217,W,000.0,131.4,101105,000.0,W*73
    			//call toString to show result
    			int i = 0;
    			while((str != null) && (i < 12) )
    			{
    				ind = str.indexOf(',');
    				if (ind == -1)
    					break;
    				buff[i] = str.substring(0, ind).trim();
    				str = str.substring(ind + 1);
    				i++;
    			}    		
    			timeTag = createTime(buff[0],buff[8]);
    			isValid = createValidity(buff[1]);
    			lat = convertNmea(buff[2],buff[3]);
    			lon = convertNmea(buff[4],buff[5]);
    			speed = createSpeed(buff[6]);
    			heading = createHeading(buff[7]);
    			speedAndHeadingToVelocity();
    		}    		
    	}
    	catch(Exception e)
    	{
    		isValid = false;
    	}    	    	
    }

    /**
     * Takes values already in storage units and always marks the fix valid; localTime, type,
     * numSats and the two flags keep their values.
     */
    public void set(long time, int lat, int lon, int speed, int heading, int altitude, int err)
    {
    	this.timeTag = time;
        this.lat = lat;
        this.lon = lon;
        this.speed = speed;
        this.heading = heading;
        
        this.altitude = altitude;
        if(this.altitude <=0)
        	this.altitude = -1;
        this.errSize = err;
        speedAndHeadingToVelocity();
        isValid = true;
    }
    
    public void set(GPSData copy)
    {
    	this.localTime = copy.localTime;
    	this.timeTag = copy.timeTag;
        this.lat = copy.lat;
        this.lon = copy.lon;
        this.speed = copy.speed;
        this.heading = copy.heading;
        this.errSize = copy.errSize;
        this.vn = copy.vn;
        this.ve = copy.ve;
        this.isValid = copy.isValid;
        this.altitude = copy.altitude;
        this.numSats = copy.numSats;
        this.type = copy.type;
        this.isSpeedValid = copy.isSpeedValid;
        this.isErrValid = copy.isErrValid;
    }

    /**
     * Rebuilds speed from vn and ve through DataUtil.rss, stores it and returns it; heading is not
     * changed.
     */
    public long velocityToSpeed()
    {
        speed = (int)DataUtil.rss(vn, ve);       
        return speed;
    }

    public void speedAndHeadingToVelocity()
    {
        vn = (int)DataUtil.xCosY(speed, heading);
        ve = (int)DataUtil.xSinY(speed, heading);        
    }

    /**
     * Reads the positions toTxNode writes. A time tag of zero or below, such as createTime's -1,
     * gives an invalid fix with default fields.
     */
    public static GPSData fromTxNode(TxNode node)
    {
        GPSData d = new GPSData();
        d.timeTag = node.valueAt(0);
        if(d.timeTag > 0)
        {
        	d.lat = (int)node.valueAt(1);
        	d.lon = (int)node.valueAt(2);
        	d.speed = (int)node.valueAt(3);
        	d.heading = (int)node.valueAt(4);
            d.type = (byte)node.valueAt(5);
            d.errSize = (int)node.valueAt(6);
            d.speedAndHeadingToVelocity();
            d.isValid = true;
        }
        else
            d.isValid = false;
        return d;
    }

    /**
     * Altitude, numSats, vn, ve and the flags are not written, so a round trip loses them;
     * fromTxNode rebuilds vn and ve from speed and heading.
     */
    public static TxNode toTxNode(GPSData d)
    {
        TxNode node = new TxNode();
        node.addValue(d.timeTag);
        node.addValue(d.lat);
        node.addValue(d.lon);
        node.addValue(d.speed);
        node.addValue(d.heading);
        node.addValue(d.type);
        node.addValue(d.errSize);
        return node;
    }

        
    /**
     * Takes satellite count, error size and altitude from GGA fields 6, 7 and 8 and leaves time
     * and position alone. Null or empty input, or no '*', changes nothing; a non-numeric satellite
     * count marks the fix invalid.
     */
    public void setGPGGAString(String str)
    {
    	if(str == null)
    		return;
    	int length = str.length();
    	int ind = -1;
    	try
    	{
    		if(length > 0)
    		{
    			ind = str.indexOf(',');
    			if(ind != -1)
    				str = str.substring(ind + 1);
    			if(str.indexOf('*') != -1)
    			{
    				String [] buff = new String[15];
    				int i = 0;
    				while((str != null) && (i < 15) )
    				{
    					ind = str.indexOf(',');
    					if (ind == -1)
    						break;
    					buff[i] = str.substring(0, ind).trim();
    					str = str.substring(ind + 1);
    					i++;
    				}    		
    				numSats = Byte.parseByte(buff[6]);
    				errSize = createGPSError(buff[7]);
    				altitude = createAltitude(buff[8]);
    				if(altitude <= 0)
    					altitude = -1;
    			}
    		}    		
    	}
    	catch(Exception e)
    	{
    		isValid = false;
    	}   
    }
    
    /**
     * Returns -1 when either field is empty. Fractional seconds are cut, so "232130.75" is read as
     * 23:21:30. The epoch milliseconds are then divided by 10 into hundredths of a second.
     */
    private long createTime(String strTime,String strDate)throws Exception
    {
    	long l = -1;    	
    	if (strTime.length() != 0 && strDate.length() != 0)
    	{
    		int ind = strTime.indexOf(".");
    		if (ind != -1) //just truncate it, too lazy to do calculation
    			strTime = strTime.substring(0, ind);
  
    		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC")); // NMEA time is UTC
    		int date = Integer.parseInt(strDate.substring(0,2));
    		int month = Integer.parseInt(strDate.substring(2,4)) - 1;
    		int year = Integer.parseInt(strDate.substring(4,6)) + 2000;
    		int hour = Integer.parseInt(strTime.substring(0,2));
    		int minute = Integer.parseInt(strTime.substring(2,4));
    		int second = Integer.parseInt(strTime.substring(4,6));
    		c.set(c.YEAR, year);
    		c.set(c.MONTH, month);
    		c.set(c.DATE,date);
    		c.set(c.HOUR_OF_DAY,hour);
    		c.set(c.MINUTE,minute);
    		c.set(c.SECOND,second);
    		c.set(c.MILLISECOND,0);
    		l=c.getTime().getTime()/10; //time tag in 1/100 sec	
    	}
    	return l;
    } 
    
    private boolean createValidity(String str)throws Exception
    {
    	return str.equals("A");
    }

	/**
	 * Example "3958.0691","N": the text is padded to "3958.069100". Degrees "39" give 3900000, and
	 * minutes "58" plus "0691" give 580691, which is minutes times 10000. 580691/6 = 96781 is
	 * added, for 3996781; "W" or "S" negates the result. Returns -1 for empty input or when the
	 * point sits before index 3.
	 */
	private int convertNmea(String rawNmea,String strOrient)
    {
    	int deg = -1;
    	if(rawNmea.length() != 0 && strOrient.length() != 0) {
    		String nmea = rawNmea+"00"; //many NMEA string don't have floats
    		Logger.debug("raw appended string "+nmea,loginfo);
    		int ind = nmea.indexOf(".");
    		if (ind >= 3)
    		{
    			String dd = nmea.substring(0, ind-2);
    			Logger.debug("left dd substring "+dd,loginfo);
    			int deg1 = Integer.parseInt(dd) * 1000 * 100;
    			String mm = nmea.substring(ind-2, ind) + nmea.substring(ind+1,ind+5);
    			Logger.debug("right mm.mmmmm conjoined substring "+mm,loginfo);
    			long min = Long.parseLong(mm);
    			deg = deg1 + (int)(min/6);
    			if(strOrient.toUpperCase().equals("W") || strOrient.toUpperCase().equals("S"))
    				deg = - deg;
    		}
    	}
    	return deg;
    }
    
    private int createSpeed(String str)throws Exception
    {
    	int i = -1;    	
    	if (str.length() == 0)
    		return i;
    	String strNum = getNumber(str);
		// getNumber yields tenths, so "012.5" becomes 125. Multiplication binds before the shift:
		// 125*3786 = 473250, and shifting right by 13 gives 57.
		i = Integer.parseInt(strNum) * SPEED_SCALE >> SHIFT;
    	return i;
    }
     
    private int createHeading(String str)throws Exception
    {
    	int i = -1;    	
    	if (str.length() == 0)
    		return i;
    	String strNum = getNumber(str);
		// "131.4" becomes 1314 through getNumber; dividing by 10 truncates it to 131.
		i = Integer.parseInt(strNum)/10;
    	return i;
    }
    
    /**
     * Keeps one decimal and multiplies by 3, so "1.2" and "1.25" both give 12*3 = 36. Text without
     * a point leaves both parts empty, parsing fails and -1 is returned.
     */
    private int createGPSError(String str) 
    {
       int i = -1;
       try {
    	   int ind = str.indexOf(".");
    	   String str0 = "";
    	   String str1 = "";
    	   if (ind != -1) {
    		   str0 = str.substring(0,ind);
    		   str1 = str.substring(ind+1, str.length() < ind+2 ? str.length() : ind+2); 
    	   }
    	   
    		   i = Integer.parseInt(str0 + str1)  * 3;
    	   
       } catch (Exception e) {}
       
       return i;
    }
    
    /**
     * Keeps only the whole part, so "-12.5" gives -12; unparsable text gives -1.
     */
    private int createAltitude(String str)  
    {
       int i = -1;
       try 
       {
    	   int ind = str.indexOf(".");
    	   if (ind != -1)
    		   i = Integer.parseInt(str.substring(0,ind));
    	   else
    		   i = Integer.parseInt(str);
       }
       catch (Exception e) 
       {
       }
       return i;
    }
    
    /**
     * Keeps at most one digit after the point and removes the point, so both "12.34" and "12.3"
     * become "123". A whole number gets a zero tenth: "12" becomes "120".
     */
    private String getNumber(String str)throws Exception
    {
    	int ind = str.indexOf(".");    	
    	if (ind == -1)
    		str = str + ".0";
    	if (ind!= -1 && (str.length() - ind) > 2)
    		str = str.substring(0, ind + 2);    	
    	String strNum = "";
    	for (int i = str.length() - 1; i >= 0; i--)
    	{
    		if(str.charAt(i) != '.')
    			strNum = str.charAt(i) + strNum;
    	}
    	return strNum;
    }

    public String toString()
    {
        return timeTag+" "+lat+" "+lon+" "+speed+" "+heading+" "+vn+" "+ve+" "+isValid+" "+numSats+" "+isErrValid+" "+errSize;
    }
    
    public void setEventFix() {
    	// keep only bits 3..5, set type to event report
    	type = (byte) ((type & 0x38) | TYPE_REPORT_EVENT);
    	Logger.debug("+++set event fix:" + type, "GPSData");
    }
    
    /**
     * The copy ends up with this object's localTime, because set(GPSData) overwrites the time the
     * new object recorded when it was built.
     */
    public GPSData clone() {
    	GPSData cloneData;
    	cloneData = new GPSData();
    	cloneData.set(this);
    	return cloneData;
    }
}
