/*
 * Device_Android subclass that reads cell-site fixes from a reader shared by all instances,
 * returns the TN_OTA_ATT URL constant and hides SMS.
 */
package com.fenvovel.tnt.devicelayer;

import com.fenvovel.tnt.datatypes.GPSData;
import com.fenvovel.tnt.gpsreader.AndroidCellGpsReader;
import com.fenvovel.tnt.log.Logger;

public class Device_Android_ATT extends Device_Android
{
    /**
     * Static, so every instance of this class and of its subclasses uses one reader.
     */
    private static AndroidCellGpsReader cellReader = new AndroidCellGpsReader();
    private static String TAG= "Device_Android_ATT";

    public Device_Android_ATT()
    {}

    @Override
    public GPSData getCellsiteFix() {
        Logger.debug( "getCellsiteFix is called", TAG );
        return cellReader.getCellsiteFix();
    }

    @Override
    public String getTNOTAUrl() {
        return TN_OTA_ATT;
    }

    @Override
    public boolean getMustHideSms() {
        return true;
    }

}
