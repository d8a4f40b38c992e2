package com.fenvovel.tnt.gpsreader;

import java.util.Vector;

/**
 * callback for reader 
 */
public interface ReaderCallback {
	
	/**
	 * callback to the reader to deliver reading if success
	 * @param o
	 * @throws Exception 
	 */
	public void returnGPS(Vector o) throws Exception;
	
	/**
	 * callback to the reader on failure to get data
	 * @throws Exception
	 */
	public void returnNoGPS() throws Exception;
}
