/*
 * Device_Android_ATT subclass whose constructor puts the shared GPS filter singleton into
 * max-speed-only mode.
 */
package com.fenvovel.tnt.devicelayer;

import com.fenvovel.tnt.gpsreader.GPSFilter;

public class Device_Motorola_Atrix extends Device_Android_ATT
{

    public Device_Motorola_Atrix()
    {
        GPSFilter.getInstance().setIsUseMaxSpeedOnly( true );
    }
}
