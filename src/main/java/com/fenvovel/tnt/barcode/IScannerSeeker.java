package com.fenvovel.tnt.barcode;

import android.app.Activity;
import android.content.Intent;

/**
 * Indexes are local to one seeker. getSelectIndex returns -1 for no selection. BarcodeManager
 * expects getDeviceNames to match getDeviceCnt in length.
 */
public interface IScannerSeeker {
	// add newly selected device to device list.
	public void addNewDevice(Intent data);

	// get selected index for select device.
	public int getSelectIndex();

	// notify to select a device
	public AbstractScanner selectDevice(int index);

	// get device name list.
	public String[] getDeviceNames();

	// get device count
	public int getDeviceCnt();

	// start seek device
	public void start(Activity activity, int request);
	
	// If the seeker need seek device.
	public boolean isNeedSeek();
}
