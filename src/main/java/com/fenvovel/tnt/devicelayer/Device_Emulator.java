/*
 * Emulator device that switches off cell-site support at construction and always returns the
 * simulated GPS reader, ignoring the DataManager flag the base class checks; its OTA URL is
 * TN_OTA_SPRINT.
 */
package com.fenvovel.tnt.devicelayer;

import com.fenvovel.tnt.datatypes.GPSSource;
import com.fenvovel.tnt.gpsreader.SimMViewerGPSReader;
import com.fenvovel.tnt.log.Logger;

public class Device_Emulator extends Device_Android
{
    public Device_Emulator()
    {
        setIsCellSiteSupported( false );// no cell site on emulator

        Logger.debug( "Device_Emulator constructed", "" );
    }

    @Override
    public GPSSource getGPSReaderInstance() throws Exception {
        return new SimMViewerGPSReader();
    }

    @Override
    public String getTNOTAUrl() {
        return TN_OTA_SPRINT;
    }

}
