/*
 * Device_Android subclass that takes cell-site fixes from a reader shared by all its instances and
 * returns the TN_OTA_SPRINT URL constant.
 */
package com.fenvovel.tnt.devicelayer;

import com.fenvovel.tnt.datatypes.GPSData;
import com.fenvovel.tnt.gpsreader.AndroidCellGpsReader;
import com.fenvovel.tnt.log.Logger;

public class Device_Android_Nextel extends Device_Android
{

    /**
     * Static, so one reader serves every instance of this class and its subclasses.
     */
    private static AndroidCellGpsReader cellReader = new AndroidCellGpsReader();
    private static String TAG= "Device_Android_Nextel";

    public Device_Android_Nextel()
    {
    }

    @Override
    public GPSData getCellsiteFix() {
        Logger.debug( "getCellsiteFix is called", TAG );
        return cellReader.getCellsiteFix();
    }

    @Override
    public String getTNOTAUrl() {
        return TN_OTA_SPRINT;
    }

}
