/*
 * Device_Android_ATT subclass whose constructor puts the GPS filter singleton into max-speed-only
 * mode, which affects every user of that filter.
 */
package com.fenvovel.tnt.devicelayer;

import com.fenvovel.tnt.gpsreader.GPSFilter;

public class Device_Samsung_Captivate extends Device_Android_ATT
{
    public Device_Samsung_Captivate()
    {
        GPSFilter.getInstance().setIsUseMaxSpeedOnly( true );
    }

}
