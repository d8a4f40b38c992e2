/*
 * Lists Baracoda readers for the device chooser and turns a choice into a BaracodaScanner. The
 * list is filled lazily whenever it is empty, from bonded devices whose Bluetooth class equals
 * BARACODA_DEVICE plus the address saved in preferences. It also grows when the selection activity
 * returns a device to addNewDevice. Entries are unique by address, and positions in this list are
 * what getSelectIndex returns and selectDevice accepts.
 */
package com.fenvovel.tnt.barcode;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.fenvovel.tnt.R;
import com.fenvovel.tnt.preference.PreferenceManager;
import com.fenvovel.tnt.util.Util;

import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class BaracodaSeeker implements IScannerSeeker {

	static final int BARACODA_DEVICE = 0x500;
	// Baracoda device list.
	Vector<BluetoothDevice> deviceList = new Vector<BluetoothDevice>();

	/**
	 * A null intent, or one without the device extra, adds nothing.
	 */
	public void addNewDevice(Intent data) {
		if (data != null) {
			// Get select device.
			BluetoothDevice device = data
					.getParcelableExtra(BaracodaScanner.EXTRA_DEVICE);
			addDevice(device);

		}

	}

	/**
	 * Add device to list if it doesn't exist.
	 * 
	 * @param device
	 */
	private void addDevice(BluetoothDevice device) {
		if (device != null) {
			// Duplicates are matched by address, so a device already loaded from the bonded list
			// is not added again when the selection activity returns it.
			for (int i = 0; i < deviceList.size(); i++) {
				if (deviceList.get(i).getAddress()
						.equals(device.getAddress()))
					return;
			}
			deviceList.add(device);
		}
	}

	public boolean isNeedSeek() {
		return true;
	}

	/**
	 * Seek baracoda device list.
	 */
	private void load() {
		BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBtAdapter != null) {
			// Get bonded devices.
			Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
			// Add baracoda device one by one.
			Iterator<BluetoothDevice> itr = pairedDevices.iterator();
			while (itr.hasNext()) {
				BluetoothDevice device = itr.next();
				// Devices that report no Bluetooth class are skipped.
				if (device.getBluetoothClass() != null
						&& device.getBluetoothClass().getDeviceClass() == BARACODA_DEVICE)
					addDevice(device);
			}
			// Add prior selected device.
			addDevice(loadSelectedDevice());

		}
	}

	private BluetoothDevice loadSelectedDevice() {
		BluetoothDevice device = null;
		String addr = PreferenceManager.getInstance().getBarcodeDeviceAddr();
		// The address is validated first because getRemoteDevice rejects malformed addresses; a
		// blank or invalid saved value yields null, which addDevice ignores.
		if (addr != null && addr.trim().length() > 0
				&& BluetoothAdapter.checkBluetoothAddress(addr)) {
			device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(addr);
		}
		return device;
	}

	public int getSelectIndex() {
		String addr = PreferenceManager.getInstance().getBarcodeDeviceAddr();
		// Returns -1 when no address is saved or it is not in the list; a list [A, B] with B saved
		// gives 1.
		if (addr != null && addr.trim().length() != 0) {
			for (int i = 0; i < deviceList.size(); i++) {
				if (addr.equals(deviceList.get(i).getAddress()))
					return i;
			}
		}
		return -1;
	}

	public AbstractScanner selectDevice(int index) {
		AbstractScanner scanner = null;
		// An out-of-range index returns null and leaves preferences unchanged; otherwise name,
		// address and type are saved first, since BaracodaScanner reads the address from
		// preferences.
		if (index >= 0 && index < deviceList.size()) {
			BluetoothDevice device = deviceList.elementAt(index);
			PreferenceManager.getInstance().setBarcodeDeviceName(device.getName());
			PreferenceManager.getInstance().setBarcodeDeviceAddr(device.getAddress());
			PreferenceManager.getInstance().setBarcodeType(BarcodeManager.TYPE_BARACODA);
			scanner = new BaracodaScanner();
		}

		return scanner;
	}

	public String[] getDeviceNames() {
		// Load devices if it is the first time to seek devices.
		if (deviceList.size() == 0)
			load();
		// Initialize device names.
		String[] names = null;
		// An empty list yields null, not an empty array; because load runs whenever the list is
		// empty, a phone with no matching devices rescans on every call.
		if (deviceList.size() > 0) {
			names = new String[deviceList.size()];
			for (int i = 0; i < deviceList.size(); i++) {
				names[i] = deviceList.get(i).getName();
				// If device name is empty, use address instead.
				if (names[i] == null || names[i].trim().length() == 0)
					names[i] = deviceList.get(i).getAddress();
			}
		}
		return names;
	}

	public int getDeviceCnt() {
		if (deviceList.size() == 0)
			load();
		return deviceList.size();
	}

	public void start(Activity activity, int request) {
		// Nothing is launched when the package check fails, which has already shown an error.
		if (checkAvailable(activity)) {
			Intent intent = new Intent(BaracodaScanner.PACKAGE_BARACODA);
			activity.startActivityForResult(intent, request);
		}
	}

	public static boolean checkAvailable(Activity activity) {
		boolean ret = true;
		// Static so BaracodaScanner shares the same check; on failure it also shows an error
		// message.
		if (!Util.isPackageAvailable(BaracodaScanner.PACKAGE_BARACODA)) {
			Util.showError(Util.getString(R.string.MSG_BARCODE_NO_BARACODA));
			ret = false;
		}
		return ret;
	}
}
