/*
 * Device_Android_ATT variant whose isTNSupported always reports false for this model.
 */
package com.fenvovel.tnt.devicelayer;

public class Device_Samsung_GalaxyTab_ATT extends Device_Android_ATT
{
	@Override
	public boolean isTNSupported()
	{
		return false;
	}
}
