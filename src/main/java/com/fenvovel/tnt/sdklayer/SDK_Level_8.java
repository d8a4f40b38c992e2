/*
 * Switches to the HIGH network sender (NetworkSender8), resets camera zoom to 0 where zoom is
 * supported, and rotates the camera display by 90 degrees.
 */
package com.fenvovel.tnt.sdklayer;

import android.hardware.Camera;

public class SDK_Level_8 extends SDK_Level_7 {

    @Override
	public NetworkSender.ISender getNetworkSender() {
		return NetworkSender.create(NetworkSender.HIGH);
	}

    @Override
    public void setCameraZoom(Camera.Parameters params) {
        // The zoom change lands only in the params object; it reaches the camera only when the
        // caller passes the params to Camera.setParameters.
        if ( params.isZoomSupported() ) {
            params.setZoom(0);
        }
    }

    @Override
    public void setCameraDisplayOrientation(Camera camera) {
        camera.setDisplayOrientation(90);
    }
}
