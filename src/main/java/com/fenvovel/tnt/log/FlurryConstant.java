/*
 * Event and parameter names for the analytics event logged on an unsupported device.
 */
package com.fenvovel.tnt.log;

public class FlurryConstant {
	
	public static String UNSUPPORT_DEVICE_EVENT = "UNSUPPORT_DEVICE";
	public static String UNSUPPORT_DEVICE_MODLE = "DEVICE";
	public static String UNSUPPORT_DEVICE_CARRIER = "CARRIER";
	public static String UNSUPPORT_DEVICE_PTN = "PTN";
	
}
