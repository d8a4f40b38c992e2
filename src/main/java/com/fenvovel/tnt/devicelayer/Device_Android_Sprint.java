/*
 * Device_Android subclass chosen by DeviceBuilder for carrier names starting with "SP" or
 * "NEXTEL". It delegates cell-site fixes to a static shared reader and returns the TN_OTA_SPRINT
 * URL constant.
 */
package com.fenvovel.tnt.devicelayer;

import com.fenvovel.tnt.datatypes.GPSData;
import com.fenvovel.tnt.gpsreader.AndroidCellGpsReader;

public class Device_Android_Sprint extends Device_Android
{
    private final static int DECIMAL_TO_LAT_LON_FACTOR = 3600 * 4;

    private static AndroidCellGpsReader cellReader = new AndroidCellGpsReader();

    public Device_Android_Sprint()
    {}

    @Override
    public GPSData getCellsiteFix() {

        return cellReader.getCellsiteFix();
    }

    private boolean isVaildFix(int lat, int lon) {
        return lat != Integer.MAX_VALUE && lon != Integer.MAX_VALUE && lat != 0 && lon != 0;
    }

    @Override
    public String getTNOTAUrl() {
        return TN_OTA_SPRINT;
    }
}
