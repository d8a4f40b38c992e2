/*
 * Sprint Galaxy Tab profile whose getTNOTAUrl returns the TN_BRAND_OTA_SPRINT constant.
 */
package com.fenvovel.tnt.devicelayer;

public class Device_Samsung_GalaxyTabSprint extends Device_Android_Sprint
{
	@Override
	public String getTNOTAUrl()
	{
		return TN_BRAND_OTA_SPRINT;
	}
}
