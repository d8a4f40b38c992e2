/*
 * Device_Android_Sprint variant that answers true to isNeedResetHtmlContent; its constructor adds
 * nothing.
 */
package com.fenvovel.tnt.devicelayer;

public class ZTE_V55 extends Device_Android_Sprint
{
	public ZTE_V55()
	{
	}

	@Override
	public boolean isNeedResetHtmlContent()
	{
		return true;
	}

}
