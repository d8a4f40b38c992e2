package com.fenvovel.tnt.barcode;

import android.app.Activity;
import android.content.Intent;

/**
 * Base for barcode sources. Subclasses report availability, connection need and status, and
 * deliver barcodes through the listener that connect stores.
 */
public abstract class AbstractScanner {

	public interface IConnectListener {
		// Call when connecting
		void OnConnecting();

		// Call when connected
		void OnConnected(boolean success);

		// Get activity
		Activity getActivity();

		// Get request code
		int getRequestCode();

		// Read barcode from device
		void OnBarcodeRead(String barcode);

	}

	/**
	 * Set by connect. Subclasses read it to report OnConnected and OnBarcodeRead.
	 */
	IConnectListener connectListener;

	/**
	 * Check if barcode device available.
	 */
	public abstract boolean checkAvailable(Activity activity);

	/**
	 * Notify barcode in
	 * 
	 * @param data
	 */
	public abstract void notifyBarcodeIn(Intent data);

	/**
	 * Register connect listener
	 * 
	 * @param callback
	 */
	public void connect(IConnectListener callback) {
		// Only stores the listener. Subclasses override connect and call this first, before
		// starting the device or scan activity.
		connectListener = callback;
	}

	/**
	 * Disconnect device
	 */
	public abstract void disconnect();

	/**
	 * cancel connecting
	 */
	public abstract void cancelConnecting();

	/**
	 * Check if need connect device.
	 * 
	 * @return true/false
	 */
	public abstract boolean isNeedConnect();

	public abstract String getName();

	/**
	 * Get state description.
	 * 
	 * @return "" - no description, otherwise the scanner state text
	 */
	public abstract String getStatus();

	/**
	 * If the scanner supports continuously read barcode by multiple pressing
	 * device reading button.
	 */
	public abstract boolean isReadContinuously();

}
