/*
 * TextView that multiplies each size passed to setTextSize(float) by the device's global base font
 * factor.
 */
package com.fenvovel.tnt.ui;

import android.content.Context;
import android.widget.TextView;

import com.fenvovel.tnt.devicelayer.Device_Android;

/**
 * TextViewEx to support font size resolution for different devices
 */
public class TextViewEx extends TextView {
    public TextViewEx(Context context) {
        super(context);
    }

    @Override
    public void setTextSize(float size) {
        Device_Android dev = Device_Android.getInstance();
        float factor = dev.getGlobalBaseFontSize();
        super.setTextSize(size * factor);
    }
}
