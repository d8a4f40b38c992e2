/*
 * Placeholder scanner used when no reader is chosen: it reports itself unavailable, needing no
 * connection, with no name and an empty status, and its actions do nothing.
 */
package com.fenvovel.tnt.barcode;

import android.app.Activity;
import android.content.Intent;

class NullScanner extends AbstractScanner {

	public boolean checkAvailable(Activity activity) {
		return false;
	}

	public void cancelConnecting() {
	}

	public void disconnect() {
	}

	public void notifyBarcodeIn(Intent data) {
	}

	public boolean isNeedConnect() {
		return false;
	}

	public String getName() {
		return null;
	}
	
	@Override
	public String getStatus() {
		return "";
	}

	@Override
	public boolean isReadContinuously() {
		return false;
	}

	public boolean isEnable() {
		return false;
	}

}
