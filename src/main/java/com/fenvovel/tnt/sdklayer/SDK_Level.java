/*
 * Platform-dependent operations for camera, bitmap density and networking, implemented by an
 * inheritance chain from SDK_Level_3 to SDK_Level_8.
 */
package com.fenvovel.tnt.sdklayer;

import android.graphics.Bitmap;
import android.hardware.Camera;

public interface SDK_Level {

    void setCameraDisplayOrientation(Camera camera);

    int getBitmapDensity(Bitmap bmp);
    boolean isGoodCameraPreview();
    NetworkSender.ISender getNetworkSender();
    void setBitmapDensity(Bitmap bmp, int density);
    void setCameraZoom(Camera.Parameters params);
}
