/*
 * Offers the built-in camera as a single chooser entry backed by ZXingScanner; it needs no search,
 * so start and addNewDevice do nothing.
 */
package com.fenvovel.tnt.barcode;

import android.app.Activity;
import android.content.Intent;

import com.fenvovel.tnt.R;
import com.fenvovel.tnt.preference.PreferenceManager;
import com.fenvovel.tnt.util.Util;

public class CameraSeeker implements IScannerSeeker {

	public void addNewDevice(Intent data) {
		// Nothing to do.
	}

	/**
	 * Index 0 is reported only when the saved type is camera scanning, and -1 otherwise.
	 */
	public int getSelectIndex() {
		// Return index only you select from Camera.
		return PreferenceManager.getInstance().getBarcodeType() == BarcodeManager.TYPE_ZXING ? 0
				: -1;
	}

	public AbstractScanner selectDevice(int index) {
		// The index is ignored because there is one entry; the type is saved before a new scanner
		// is returned.
		PreferenceManager.getInstance().setBarcodeType(BarcodeManager.TYPE_ZXING);
		return new ZXingScanner();
	}

	public String[] getDeviceNames() {
		return new String[] { Util.getString(R.string.MSG_OPTIONS_DEVICE_INTERNAL_CAMERA) };
	}

	public int getDeviceCnt() {
		return 1;
	}

	public void start(Activity activity, int request) {
		// Nothing to do.
	}

	public boolean isNeedSeek() {
		return false;
	}

}
