/*
 * Picks the device-abstraction object for the running handset and fills in its identity fields.
 * buildDevice first matches an exact manufacturer-and-model key against a fixed table of handsets.
 * Only when nothing matches does it fall back to a class chosen by the carrier name. The carrier
 * name comes from the static getCarrierName, which tries the build brand, then the SIM operator,
 * then the network operator; Device_Android calls it too. OEM and model are read from the platform
 * build fields, trimmed and upper-cased, so every comparison here works on normalized text.
 */
package com.fenvovel.tnt.devicelayer;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.fenvovel.tnt.R;
import com.fenvovel.tnt.TntApplication;
import com.fenvovel.tnt.util.Util;

public class DeviceBuilder {
    /**
     * Returns a device with build version, carrier, OEM and model already set. Because
     * getDeviceFromCarrier ends in an unconditional else, the result is never null once the
     * fallback has run.
     */
    public Device_Android buildDevice() {
        Device_Android device = getDeviceInstance();
        if ( device == null ) {
            device = getDeviceFromCarrier();
        }

        if ( device != null ) {
            // The version string has the form "<version>.<build>", joining two string resources
            // with a dot.
            device.setBuildVersion( Util.getString( R.string.MSG_ABOUT_VERSION ) + "." + Util.getString( R.string.MSG_ABOUT_BUILD ) );
            device.setCarrierName( getCarrierName() );
            device.setDeviceOem( getOem() );
            device.setDeviceModel( getModel() );
        }
        return device;
    }

    /**
     * Returns null when the normalized OEM_MODEL key matches none of the listed entries, which is
     * what triggers the carrier fallback in buildDevice. For example, MANUFACTURER " zte " and
     * MODEL "v55" normalize to "ZTE_V55" and select ZTE_V55.
     */
    private Device_Android getDeviceInstance() {
        String deviceName = getDeviceName();

        Device_Android device = null;
        if ( deviceName.equalsIgnoreCase( "SAMSUNG_SPH-P100" ) ) {
            // Sprint Tablet device
            device = new Device_Samsung_GalaxyTabSprint();
        } else if ( deviceName.equalsIgnoreCase( "KYOCERA_SCP-8600" ) ) {
            // Sanyo Zio device
            device = new Device_Sanyo_Zio();
        } else if ( deviceName.equalsIgnoreCase( "SAMSUNG_SGH-I987" ) ) {
            // Galaxy Tab AT&T
            device = new Device_Samsung_GalaxyTab_ATT();
        } else if ( deviceName.equalsIgnoreCase( "SAMSUNG_SAMSUNG-SGH-I897" ) ) {
            // Galaxy S Captivate
            device = new Device_Samsung_Captivate();
        } else if ( deviceName.equalsIgnoreCase( "MOTOROLA_MB860" ) ) {
            // Atrix
            device = new Device_Motorola_Atrix();
        } else if ( deviceName.equalsIgnoreCase( "MOTOROLA_I1X" ) ) {
            // i1
            device = new Device_Motorola_I1x();
        } else if ( deviceName.equalsIgnoreCase( "MOTOROLA_RUBICON" ) ) {
            device = new Device_Motorola_Rubicon();
        } else if ( deviceName.equalsIgnoreCase( "ZTE_V55" ) ) {
            device = new ZTE_V55();
        }
        return device;
    }

    private Device_Android getDeviceFromCarrier() {
        Device_Android device;
        // Matching is by prefix on the upper-cased name, so each of the four names accepted by
        // isValidCarrier lands in one of the three carrier classes, two of them in the first.
        // "Unsupported" becomes "UNSUPPORTED", matches no prefix and yields the plain base class.
        String carrierName = getCarrierName().toUpperCase();
        if ( carrierName.startsWith( "SP" ) || carrierName.startsWith( "NEXTEL" ) ) {
            device = new Device_Android_Sprint();
        } else if ( carrierName.startsWith( "VE" ) ) {
            device = new Device_Android_Verizon();
        } else if ( carrierName.startsWith( "AT" ) ) {
            device = new Device_Android_ATT();
        } else {
            device = new Device_Android();
        }
        return device;
    }

    /**
     * Tries three sources in order and returns the first that is one of the four names accepted by
     * isValidCarrier, upper-cased. If none qualifies it returns the literal "Unsupported", so the
     * result is never null or empty.
     */
    public static String getCarrierName() {
        String brand = android.os.Build.BRAND.trim().toUpperCase();
        if ( isValidCarrier( brand ) ) {
            return brand.toUpperCase();
        } else {
            // The telephony service is consulted only when the build brand is not an accepted
            // carrier name.
            TelephonyManager manager = (TelephonyManager) TntApplication.getApp().getSystemService(
                    Context.TELEPHONY_SERVICE );
            String strOperator = manager.getSimOperatorName();
            if ( isValidCarrier( strOperator ) ) {
                return strOperator.toUpperCase();
            } else {
                strOperator = manager.getNetworkOperatorName();
                if ( isValidCarrier( strOperator ) ) {
                    return strOperator.toUpperCase();
                } else {
                    return "Unsupported";
                }
            }
        }
    }

    /**
     * Exact, case-insensitive match against four names; null and any other text, including partial
     * or padded forms, are rejected.
     */
    private static boolean isValidCarrier( String strOperator ) {
        return strOperator != null
                && (strOperator.equalsIgnoreCase( "SPRINT" ) || strOperator.equalsIgnoreCase( "VERIZON" )
                        || strOperator.equalsIgnoreCase( "AT&T" ) || strOperator.equalsIgnoreCase( "NEXTEL" ));
    }

    /**
     * The underscore-joined key is what getDeviceInstance compares against.
     */
    private String getDeviceName() {
        String manufacture = getOem();
        String model = getModel();
        return manufacture + "_" + model;
    }

    private String getOem() {
        return android.os.Build.MANUFACTURER.trim().toUpperCase();
    }

    private String getModel() {
        return android.os.Build.MODEL.trim().toUpperCase();
    }

}
