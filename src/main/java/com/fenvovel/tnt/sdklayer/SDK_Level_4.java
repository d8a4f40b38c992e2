/*
 * Adds real bitmap density reads and writes through Bitmap.getDensity and setDensity, inheriting
 * everything else from level 3.
 */
package com.fenvovel.tnt.sdklayer;

import android.graphics.Bitmap;

public class SDK_Level_4 extends SDK_Level_3 {

    @Override
    public int getBitmapDensity(Bitmap bmp) {
        return bmp.getDensity();
    }

    @Override
    public void setBitmapDensity(Bitmap bmp, int density) {
        bmp.setDensity(density);
    }
}
