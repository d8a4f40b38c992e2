/*
 * Device_Android subclass chosen for carrier names starting with "VE". Cell-site fixes come from
 * its reader, SMS is hidden and both TN flags are off, so isNavSupported rests on
 * isGoogleSupported alone.
 */
package com.fenvovel.tnt.devicelayer;

import com.fenvovel.tnt.datatypes.GPSData;
import com.fenvovel.tnt.gpsreader.AndroidCellGpsReader;

public class Device_Android_Verizon extends Device_Android
{
    /**
     * An instance field, unlike the static readers in the other carrier classes, so each device
     * object holds its own reader.
     */
    private AndroidCellGpsReader cellReader = new AndroidCellGpsReader();

    public Device_Android_Verizon()
    {
    }

    @Override
    public String getTNOTAUrl() {
        return TN_OTA_VERIZON;
    }

    @Override
    public GPSData getCellsiteFix() {

        return cellReader.getCellsiteFix();
    }

    @Override
    public boolean getMustHideSms() {
        return true;
    }

    @Override
    public boolean isTNSupported() {
        return false;
    }

    @Override
    public boolean isTNDownloadFromMarket() {
        return false;
    }
}
