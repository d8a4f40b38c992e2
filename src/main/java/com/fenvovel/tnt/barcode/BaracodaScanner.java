/*
 * Drives a Baracoda Bluetooth reader through the vendor's bound reader service. connect turns
 * Bluetooth on and binds the service once per listener. It then starts a worker thread that waits
 * on connectMutex until onServiceConnected or cancelConnecting wakes it, and asks the service to
 * connect to the address saved in preferences. Service callbacks arrive on binder threads and are
 * reposted to messageHandler, which turns connection-state changes into OnConnected and scanned
 * text into OnBarcodeRead. cancelConnected and isConnecting decide which of those events reach the
 * listener, and disconnect unregisters, unbinds and clears the listener so a later connect starts
 * over.
 */
package com.fenvovel.tnt.barcode;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;

import com.baracoda.android.baracodamanager.IBaracodaReaderService;
import com.baracoda.android.baracodamanager.IBaracodaReaderServiceCallback;
import com.fenvovel.tnt.R;
import com.fenvovel.tnt.preference.PreferenceManager;
import com.fenvovel.tnt.util.Util;

class BaracodaScanner extends AbstractScanner {

	/**
	 * Used both as the action of the device selection intent in BaracodaSeeker and as the name
	 * checked for availability.
	 */
	static final String PACKAGE_BARACODA = "com.baracoda.android.baracodamanager.SelectDeviceActivity";
	/**
	 * Intent extra key under which the selection result carries the chosen BluetoothDevice;
	 * BaracodaSeeker.addNewDevice reads it.
	 */
	public static final String EXTRA_DEVICE = "device";

	/**
	 * IBaracoda Service instance
	 */
	private IBaracodaReaderService baracodaService;

	/**
	 * Selected device
	 */
	private BluetoothDevice selectedDevice;

	/**
	 * Set on each connect before binding and cleared by disconnect; init and disconnect both call
	 * through it.
	 */
	private Activity connectActivity;

	/**
	 * Listener registered for this scanner; set once per service binding.
	 */
	private IConnectListener connectListener;

	/**
	 * Set only by a state 1 report and cleared by the next state 0 or 2 report; a final state
	 * reaches the listener only if this was set first.
	 */
	private boolean isConnecting;

	/**
	 * Set by cancelConnecting and reset on each connect; while true the worker thread returns
	 * after waking, and state and data events are dropped.
	 */
	private boolean cancelConnected;

	/**
	 * When connection thread wait for connection, use connectMutex to wakeup
	 * it.
	 */
	private Object connectMutex = new Object();

	/**
	 * Record BT enable or not.
	 */
	private boolean isUserEnableBT;

	/**
	 * Bluetooth adapter.
	 */
	private BluetoothAdapter mBtAdapter;

	/** Register listener and bind the service on first registration. */
	public void registerConnection(IConnectListener listener) {
		// Binding happens only when no listener is held, so repeated connects reuse the existing
		// binding; this private field shadows the base class field that super.connect sets.
		if (connectListener == null) {
			connectListener = listener;
			init();
		}
	}

	/**
	 * Get selected device from shared preference
	 */
	private BluetoothDevice load() {
		BluetoothDevice device = null;
		// With no saved address the result is null; mBtAdapter must already be set, which holds
		// because connect calls openBT before registerConnection.
		if (PreferenceManager.getInstance().getBarcodeDeviceAddr() != null) {
			device = mBtAdapter.getRemoteDevice(PreferenceManager.getInstance()
					.getBarcodeDeviceAddr());
		}

		return device;
	}

	/**
	 * Initialize Baracoda.
	 */
	private void init() {
		// Nothing happens while a service is held; otherwise the service is started and bound, and
		// onServiceConnected later fills baracodaService.
		if (baracodaService == null) {
			if (selectedDevice == null)
				selectedDevice = load();
			Intent baracodaServiceIntent = new Intent(
					IBaracodaReaderService.class.getName());
			baracodaServiceIntent.setPackage("com.baracoda.android.baracodamanager");
			connectActivity.startService(baracodaServiceIntent);
			connectActivity.bindService(baracodaServiceIntent,
					this.serviceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Turn on BT.
	 * 
	 * @return true - device supports BT. false - device doesn't support BT.
	 */
	private boolean openBT() {
		// Returns false and leaves Bluetooth untouched when the hardware has no adapter; enable()
		// only starts switching on, so the adapter may still be off when this returns.
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBtAdapter != null) {
			// Record adapter state
			isUserEnableBT = mBtAdapter.isEnabled();
			// Open adapter.
			if (!isUserEnableBT) {
				mBtAdapter.enable();
			}

		}
		return mBtAdapter != null;
	}

	@Override
	public void disconnect() {
		try {
			if (baracodaService != null) {
				// The callback is unregistered first so no further state or data events are posted
				// once disconnecting starts.
				baracodaService.unregisterCallback(callback);
				baracodaService.disconnect();
				// after disable auto connect, sometimes will show connected
				// status.
				if (baracodaService.getConnectionState() != 0) {
					baracodaService.setAutoConnect(false);
					baracodaService.disconnect();
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		// Unbinds and clears only while bound or binding, so a repeated disconnect does nothing. A
		// connect thread still waiting for the service is woken and returns. Clearing the listener
		// lets the next connect rebind.
		if (connectListener != null) {
			connectActivity.unbindService(this.serviceConnection);
			if (baracodaService == null)
				cancelConnecting();
			baracodaService = null;
			connectListener = null;
			connectActivity = null;
		}
	}

	/**
	 * Address the service reports as its current reader, or null when unbound or when the remote
	 * call fails.
	 */
	private String getCurrentDevice() {
		if (baracodaService != null) {
			try {
				return baracodaService.getAddress();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	@Override
	public void connect(IConnectListener callback) {
		super.connect(callback);
		connectActivity = callback.getActivity();
		if (!checkAvailable(connectActivity))
			return;
		// Reset state
		cancelConnected = false;
		isConnecting = false;
		// openBT must run before registerConnection because init's load reads mBtAdapter.
		openBT();
		registerConnection(callback);
		// Check connection state.
		new Thread(new Runnable() {

			public void run() {
				// If service hasn't connect yet, waiting here.
				if (baracodaService == null) {
					// OnConnecting is reported here only while waiting for the binding, and again
					// below before the connect request.
					connectListener.OnConnecting();
					try {
						synchronized (connectMutex) {
							// The null check is repeated under the lock so that a binding which
							// finished after the outer check doesn't leave the thread waiting for
							// a notify that has already happened.
							if (baracodaService == null)
								connectMutex.wait();
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// A wake caused by cancelConnecting ends the thread without touching the
					// service.
					if (cancelConnected)
						return;
				}

				try {
					String address = PreferenceManager.getInstance()
							.getBarcodeDeviceAddr();
					// Disconnect if device changed.
					if (isConnected()) {
						// If the same reader is already connected, success is reported at once. A
						// different reader is dropped first: saved address A while the service
						// holds B leads to disconnect, then connect(A). A null saved address makes
						// equals throw, and the catch below swallows it.
						if (address.equals(getCurrentDevice())) {
							connectListener.OnConnected(true);
							return;
						} else
							baracodaService.disconnect();
					}

					connectListener.OnConnecting();

					// The result is not awaited; it returns as a connection-state callback handled
					// by messageHandler.
					baracodaService.connect(address);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}).start();
	}

	@Override
	public void cancelConnecting() {
		// Set cancel
		cancelConnected = true;
		// Disconnect service.
		try {
			if (baracodaService != null)
				baracodaService.disconnect();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		// Wake up connection thread
		synchronized (connectMutex) {
			// Wakes the worker thread if it is waiting for the binding; with no waiter the notify
			// has no effect, and cancelConnected alone suppresses later events.
			connectMutex.notify();
		}
	}

	/**
	 * An unbound service or a failing remote call both count as not connected.
	 */
	private boolean isConnected() {
		try {
			// 2 - connected
			if (baracodaService != null)
				return baracodaService.getConnectionState() == 2;
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public boolean checkAvailable(Activity activity) {
		return BaracodaSeeker.checkAvailable(activity);
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
			baracodaService = IBaracodaReaderService.Stub.asInterface(service);
			try {
				// Registration and settings happen before the notify below, so the woken worker
				// thread finds the callback registered and auto-connect off.
				baracodaService.registerCallback(callback);
				baracodaService.setApplicationAck(false);
				baracodaService.setRawMode(false);

				baracodaService.setAutoConnect(false);
			} catch (RemoteException e1) {
				e1.printStackTrace();
			}
			// Notify connect thread.
			synchronized (connectMutex) {
				connectMutex.notify();
			}

		}

		public void onServiceDisconnected(ComponentName className) {
			// Clearing the reference makes isConnected and getCurrentDevice fall back to false and
			// null.
			baracodaService = null;
		}
	};

	/**
	 * Created without a Looper argument, so handleMessage runs on the thread that constructed the
	 * scanner, moving binder-thread callbacks there.
	 */
	private final Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_ON_CONNECTION_STATE_CHANGED:
				// 0 - none, 1 - connecting, 2 - connected
				if (msg.arg1 == 2 || msg.arg1 == 0) {
					// States 1 then 2 give OnConnected(true), and 1 then 0 give
					// OnConnected(false); a 2 or 0 with no earlier 1, or after a cancel, only
					// clears isConnecting.
					if (msg.arg1 == 2) {
						// If canceled, ignore event.
						if (cancelConnected || !isConnecting || connectListener == null)
							;
						else
							connectListener.OnConnected(true);
						isConnecting = false;
					} else {
						if (cancelConnected || !isConnecting || connectListener == null)
							;
						else
							connectListener.OnConnected(false);
						isConnecting = false;
					}
				} else if (msg.arg1 == 1) {
					isConnecting = true;
				}
				break;
			case MESSAGE_ON_DATA_READ:
				// Add data.
				if (!cancelConnected && connectListener != null) {
					connectListener
							.OnBarcodeRead(((String) msg.obj).trim());
				}
				break;
			}
		}
	};

	private static final int MESSAGE_ON_READER_CHANGED = 1;
	private static final int MESSAGE_ON_CONNECTION_STATE_CHANGED = 2;
	private static final int MESSAGE_ON_AUTOCONNECT_STATE_CHANGED = 3;
	private static final int MESSAGE_ON_DATA_READ = 4;

	IBaracodaReaderServiceCallback.Stub callback = new IBaracodaReaderServiceCallback.Stub() {
		public void onPrefixChanged() throws RemoteException {
		}

		public void onSuffixChanged() throws RemoteException {
		}

		public void onRawModeChanged() throws RemoteException {
		}

		public void onReaderChanged() throws RemoteException {
			messageHandler.obtainMessage(MESSAGE_ON_READER_CHANGED)
					.sendToTarget();
		}

		public void onSeparatorChanged() throws RemoteException {
		}

		public void onConnectionStateChanged(int connectionState)
				throws RemoteException {
			// The new state goes in arg1, where handleMessage reads 0, 1 or 2.
			messageHandler.obtainMessage(MESSAGE_ON_CONNECTION_STATE_CHANGED,
					connectionState, 0).sendToTarget();
		}

		public void onApplicationAckChanged() throws RemoteException {
		}

		public void onAutoConnectChanged() throws RemoteException {
			messageHandler.obtainMessage(MESSAGE_ON_AUTOCONNECT_STATE_CHANGED,
					0, 0).sendToTarget();
		}

		public void onDataRead(int type, String data) throws RemoteException {
			// The read type goes in arg1 and the text in obj, which handleMessage casts to String
			// and trims.
			messageHandler.obtainMessage(MESSAGE_ON_DATA_READ, type, -1, data)
					.sendToTarget();
		}

		public void onDataReadWithApplicationAck(int transactionNumber,
				int type, String data) throws RemoteException {
		}

		public void onImageRead(byte[] data) throws RemoteException {
		}

		public void onRawDataRead(byte[] data) throws RemoteException {
		}

	};


	@Override
	public String getName() {
		// Falls back to the saved address when the saved name is null or blank.
		String name = PreferenceManager.getInstance().getBarcodeDeviceName();
		if (name == null || name.trim().length() == 0)
			name = PreferenceManager.getInstance().getBarcodeDeviceAddr();
		return name;
	}

	@Override
	public void notifyBarcodeIn(Intent data) {
	}

	@Override
	public boolean isNeedConnect() {
		return true;
	}
	
	@Override
	public String getStatus() {
		// Queries the service on each call through isConnected.
		return isConnected() ? Util.getString(R.string.MSG_SCANNER_READY) :
			Util.getString(R.string.MSG_SCANNER_DISCONNETED);
	}

	@Override
	public boolean isReadContinuously() {
		return true;
	}

}
