/*
 * Baseline for the lowest level: density is reported as -1, camera preview as not good, and the
 * network sender is the LOW one. Density, zoom and orientation setters do nothing.
 */
package com.fenvovel.tnt.sdklayer;

import android.graphics.Bitmap;
import android.hardware.Camera;

public class SDK_Level_3 implements SDK_Level {

	@Override
	public int getBitmapDensity(Bitmap bmp) {
		// -1 signals that no density information is available.
		return -1;
	}

	@Override
	public boolean isGoodCameraPreview() {
		return false;
	}

	@Override
	public NetworkSender.ISender getNetworkSender() {
		return NetworkSender.create(NetworkSender.LOW);
	}

    @Override
    public void setBitmapDensity(Bitmap bmp, int density) {
    }

    @Override
    public void setCameraZoom(Camera.Parameters params) {
    }

    @Override
    public void setCameraDisplayOrientation(Camera camera) {
    }
}
