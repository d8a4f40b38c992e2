package com.fenvovel.tnt.barcode;

import android.app.Activity;
import android.content.Intent;

import com.fenvovel.tnt.TntApplication;
import com.fenvovel.tnt.devicelayer.Device_Android;
import com.fenvovel.tnt.preference.PreferenceManager;
import com.fenvovel.tnt.util.Util;

/**
 * Singleton built at class load. The seekers' device lists are concatenated in array order to form
 * one global index.
 */
public class BarcodeManager {

    private static BarcodeManager instance = new BarcodeManager();

    private AbstractScanner device;

    IScannerSeeker[] seekers;

    public static BarcodeManager getInstance() {
        return instance;
    }

    public AbstractScanner getDevice() {
        return device;
    }

    private BarcodeManager() {
        seekers = Device_Android.getInstance().getScannerSeekers();
        init();
    }

    final static byte TYPE_NULL = 0;
    final static byte TYPE_BARACODA = 1;
    final static byte TYPE_ZXING = 2;

    /**
     * An unrecognised stored type leaves device null.
     */
    private void init() {
        // Load scanner device
        switch (PreferenceManager.getInstance().getBarcodeType()) {
            case TYPE_ZXING:
                device = createScanner(false);
                break;
            case TYPE_BARACODA:
                device = createScanner(true);
                break;
            case TYPE_NULL:
                device = new NullScanner();
                break;
            default:
                break;
        }
    }

    /**
     * Check if device is selected.
     */
    public boolean isSelected() {
        // Also true while device is null.
        return !(device instanceof NullScanner);
    }

    /**
     * Check if device is need to seek devices.
     */
    public boolean isNeedSeek() {
        boolean isNeedSeek = false;
        for (int i = 0; i < seekers.length; i++) {
            if (seekers[i].isNeedSeek()) {
                isNeedSeek = true;
                break;
            }
        }
        return isNeedSeek;
    }

    /**
     * Get device name list.
     */
    public String[] getDeviceNames() {
        // Get all devices
        int len = 0;
        // The array is sized from getDeviceCnt. A seeker returning null names leaves null entries
        // at the end.
        for (int i = 0; i < seekers.length; i++) {
            len += seekers[i].getDeviceCnt();
        }
        int index = 0;
        String[] names = new String[len];
        // Get device names
        for (int i = 0; i < seekers.length; i++) {
            String[] devices = seekers[i].getDeviceNames();
            if (devices != null) {
                for (int j = 0; j < devices.length; j++) {
                    names[index++] = devices[j];
                }
            }
        }

        return names;
    }

    /**
     * Select a device
     * @param index
     */
    public void selectDevice(int index) {
        if (index >= 0) {
            // Seek right seeker
            int i = 0;
            // Maps a global index to a seeker and a local index. Example: with counts 1 and 3,
            // index 2 gives seeker 1, local index 1.
            for (i = 0; i < seekers.length; i++) {
                if (index < seekers[i].getDeviceCnt())
                    break;
                else
                    index -= seekers[i].getDeviceCnt();
            }
            // Ask seeker to select device
            device = seekers[i].selectDevice(index);
        }
    }
    
    /**
     * Notify device list of new devices.
     * @param data
     */
    public void addNewDevice(Intent data) {
        // ask every seeker to find new device.
        for (int i = 0; i < seekers.length; i++)
            seekers[i].addNewDevice(data);
    }
    
    /**
     * Start seekers.
     * @param activity
     */
    public void startSeek(Activity activity , int  request) {
        // ask every seeker to find new device.
        for (int i = 0; i < seekers.length; i++)
            seekers[i].start(activity , request);
    }

    /**
     * Get selected device index.
     */
    public int getSelectedIndex() {
        int ret = 0;
        boolean isSelected = false;
        // Adds the counts of earlier seekers until one reports a selection. Example: counts 1 then
        // 4, second seeker selects 2, result 3. Returns -1 if none selects.
        for (int i = 0; i < seekers.length; i++) {
            int val = seekers[i].getSelectIndex();
            if (val != -1) {
                ret += val;
                isSelected = true;
                break;
            }
            else if (i != seekers.length - 1)
                ret += seekers[i].getDeviceCnt();
        }
            
        return isSelected ? ret : -1;
    }

    /**
     * Get barcode count.
     * 
     * @param barcode
     */
    public static int getTotalCnt(String barcode) {
        int cnt = 0;
        if (barcode != null) {
            // Counts comma-separated items. Example: with 2 matches for "a,b,", subtracting 1 for
            // the trailing comma and adding 1 for non-empty gives 2. Blank or null gives 0.
            barcode = barcode.trim();
            // Get the string for match ",".
            cnt = Util.getMatchStringCnt(barcode, ",");
            // The string will match additional ",".
            if (barcode.endsWith(","))
                cnt--;
            // If the string isn't empty, add one.
            if (barcode.length() > 0)
                cnt++;
        }

        return cnt;
    }

    /**
     * Check if the function need display.
     */
    public boolean isSupport() {
        return seekers.length == 0 ? false : true;
    }

    public AbstractScanner createScanner(final boolean bExternal) {
        // runOnUiThread runs at once only on the UI thread. From another thread the assignment is
        // posted, and the value returned is the device held before.
        TntApplication.getApp().getTopActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (bExternal) {
                    device = new BaracodaScanner();
                } else
                    device = new ZXingScanner();
            }
        });
        return device;
    }

}
