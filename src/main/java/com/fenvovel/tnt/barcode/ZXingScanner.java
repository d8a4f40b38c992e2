/*
 * Scans through an external ZXing scan activity instead of a live connection. connect stores the
 * listener, checks that the scan app is installed and launches the scan intent for a result under
 * the listener's request code. The hosting activity must hand the result intent to
 * notifyBarcodeIn, which reports success and then the scanned text.
 */
package com.fenvovel.tnt.barcode;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.fenvovel.tnt.R;
import com.fenvovel.tnt.devicelayer.Device_Android;
import com.fenvovel.tnt.util.Util;

class ZXingScanner extends AbstractScanner {

	static final String PACKAGE_ZXING = "com.google.zxing.client.android.SCAN";
	static final String URL_ZXING = "http://code.google.com/p/zxing/downloads/list";
	static final String MARKET_URI = "market://search?q=pname:com.google.zxing.client.android";

	public boolean checkAvailable(Activity activity) {
		boolean ret = true;
		// When the scan app is missing, a dialog offers a download, opening the market search or
		// the web download page depending on the device setting. false is returned at once,
		// without waiting for the user.
		if (!Util.isPackageAvailable(PACKAGE_ZXING)) {
			// Create dialog
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle("Error").setMessage(R.string.MSG_BARCODE_DOWNLOAD_ZXING);
			builder.setPositiveButton(R.string.BTN_OK, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (Device_Android.getInstance().isNeedDownloadFromMarket())
						Util.launchIntent(Intent.ACTION_VIEW, MARKET_URI);
					else
						Util.launchIntent(Intent.ACTION_VIEW, URL_ZXING);
				}
			});
			builder.setNegativeButton(R.string.BTN_CANCEL, null);
			builder.show();
			ret = false;
		}
		return ret;
	}

	public void notifyBarcodeIn(Intent data) {
		String barcode = null;
		try {
			// A null intent or a missing extra throws, and the exception is swallowed, so the
			// listener then receives null as the barcode.
			barcode = data.getStringExtra("SCAN_RESULT").trim();
		} catch (Exception e) {
		}
		if (connectListener != null) {
			connectListener.OnConnected(true);
			connectListener.OnBarcodeRead(barcode);
		}
	}

	public void cancelConnecting() {

	}

	public void disconnect() {

	}

	public void connect(IConnectListener callback) {
		// The listener is stored before the availability check, so it is kept even when no scan is
		// launched.
		super.connect(callback);
        if (!checkAvailable(callback.getActivity()))
            return;
		Intent intent = new Intent(PACKAGE_ZXING);
		callback.getActivity().startActivityForResult(intent , callback.getRequestCode());

	}

	@Override
	public String getName() {
		return Util.getString(R.string.MSG_OPTIONS_DEVICE_INTERNAL_CAMERA);
	}

	@Override
	public boolean isNeedConnect() {
		return false;
	}
	
	@Override
	public String getStatus() {
		return "";
	}

	@Override
	public boolean isReadContinuously() {
		return false;
	}

}
