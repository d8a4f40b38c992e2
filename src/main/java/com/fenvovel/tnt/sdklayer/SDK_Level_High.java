package com.fenvovel.tnt.sdklayer;

/**
 * Every API level above 8. AndroidHttpClient is gone from current platforms, so requests go
 * through the LOW sender (DefaultHttpClient).
 */
public class SDK_Level_High extends SDK_Level_8 {

	@Override
	public NetworkSender.ISender getNetworkSender() {
		return NetworkSender.create(NetworkSender.LOW);
	}

	@Override
	public boolean isGoodCameraPreview() {
		return true;
	}
}
