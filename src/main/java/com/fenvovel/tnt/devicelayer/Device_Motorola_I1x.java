/*
 * Device_Android_Sprint subclass that turns the TN flag off, leaving navigation to the Google
 * flag.
 */
package com.fenvovel.tnt.devicelayer;

public class Device_Motorola_I1x extends Device_Android_Sprint
{
    @Override
    public boolean isTNSupported() {
        return false;
    }

}
