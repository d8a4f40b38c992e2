/*
 * Device_Android_Nextel subclass with its own fixed OTA URL, a different main intent action and
 * MaiTai support off.
 */
package com.fenvovel.tnt.devicelayer;

import com.fenvovel.tnt.barcode.CameraSeeker;
import com.fenvovel.tnt.barcode.IScannerSeeker;

public class Device_Motorola_Opus extends Device_Android_Nextel
{

    @Override
    public String getTNOTAUrl() {
        return "http://ota.provider.example/ota/display.do?"
                + "product_type=TN&carrier=Nextel&platform=Android&tnversion=TN55&device=Motorola_Opus_One";
    }

    @Override
    public String getNavMainIntentAction() {
        return "com.fenvovel.intent.action.VIEW_MAP";
    }

    @Override
    public boolean isMaiTaiSupported() {
        return false;
    }

    /**
     * Offers only the camera seeker, dropping the second seeker the base class returns.
     */
    @Override
    public IScannerSeeker[] getScannerSeekers() {
        return new IScannerSeeker[] { new CameraSeeker() };
    }
}
