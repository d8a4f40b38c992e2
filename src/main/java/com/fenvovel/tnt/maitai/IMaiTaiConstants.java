/*
 * Status codes sent to MaiTai callbacks. AMaiTaiAdapter reports the 4000 series for validation
 * failures and busy requests, and MaiTaiAdapter reports 0 after a successful launch or 4050 when
 * nothing can be started.
 */
package com.fenvovel.tnt.maitai;

/**
 * mai tai specification.
 */
public interface IMaiTaiConstants
{
	//see the related callback specification status codes.
	public static int STATUS_SUCCESS = 2000;
	/**
	 * validateParams uses this for every rejection except an unsupported version.
	 */
	public static int STATUS_BAD_REQUEST = 4000;
	public static int STATUS_INVALID_KEY = 4010;
	public static int STATUS_VERSION_UNSUPPORTED = 4020;
	public static int STATUS_LACK_OF_ENTITLEMENT = 4030;
	public static int STATUS_TOO_MANY_REQUESTS = 4031;
	public static int STATUS_ACCOUNT_SUSPENDED = 4032;
	public static int STATUS_REQUEST_IN_PROGRESS = 4040;
	public static int STATUS_APPLICATION_NOT_FOUND = 4050;
	public static int STATUS_ADDRESS_NOT_FOUND = 4060;
	public static int STATUS_SERVER_NOT_AVAILABLE = 4070;
	public static int STATUS_APPLICATION_NOT_SUPPORT = 4080;
	
	//non-MaiTai, internal status ids.
	public static int STATUS_LAUNCH_SUCCESS = 0;
}
