/*
 * Device_Android_Sprint variant whose isTNSupported unconditionally returns false for this model.
 */
package com.fenvovel.tnt.devicelayer;

public class Device_Sanyo_Zio extends Device_Android_Sprint
{
	@Override
	public boolean isTNSupported()
	{
		return false;
	}
}
