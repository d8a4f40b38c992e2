/*
 * Builds a cell-site fix from the CDMA base-station position reported by the TelephonyManager
 * shared through the base class.
 */
package com.fenvovel.tnt.devicelayer;

import android.telephony.cdma.CdmaCellLocation;

import com.fenvovel.tnt.datatypes.GPSData;

public class Device_Android_Cdma extends Device_Android
{
    private static String TAG= "Device_Android_Cdma";

    /**
     * Base-station coordinates arrive in quarter-seconds of arc, so 3600 * 4 = 14400 units make
     * one degree.
     */
    private static final int DECIMAL_TO_LAT_LON_FACTOR = 3600 * 4;

    public Device_Android_Cdma()
    {}

    @Override
    public GPSData getCellsiteFix() {

        GPSData fix = null;
        CdmaCellLocation cl = null;
        if ( tpManager != null ) {
            cl = (CdmaCellLocation) tpManager.getCellLocation();
        }
        if ( cl != null ) {
            fix = new GPSData();
            fix.timeTag = fix.localTime / 10L;

            fix.lat = cl.getBaseStationLatitude();
            fix.lon = cl.getBaseStationLongitude();
            fix.type = GPSData.TYPE_CELLSITE;
            // Integer.MAX_VALUE marks an unknown coordinate and discards the fix. Otherwise each
            // value becomes degrees times DEGREES_TO_DM5, widened to long first so the product
            // cannot overflow int; for example, 144000 gives 10 * DEGREES_TO_DM5.
            if ( fix.lat == Integer.MAX_VALUE || fix.lon == Integer.MAX_VALUE ) {
                fix = null;
            } else {
                fix.lat = (int) ((long) fix.lat * GPSData.DEGREES_TO_DM5 / DECIMAL_TO_LAT_LON_FACTOR);
                fix.lon = (int) ((long) fix.lon * GPSData.DEGREES_TO_DM5 / DECIMAL_TO_LAT_LON_FACTOR);
            }
        }
        return fix;
    }
}
