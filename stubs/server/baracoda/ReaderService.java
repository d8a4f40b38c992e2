/*
 * Stand-in for the Baracoda Manager app's reader service, a Bluetooth barcode reader device, for
 * tests and trials: bind it in place of the real service. It connects to any address at once and
 * hands each code given to read() to the registered callback, as the reader does on a scan.
 */
package baracoda;

import android.os.RemoteException;

import com.baracoda.android.baracodamanager.IBaracodaReaderService;
import com.baracoda.android.baracodamanager.IBaracodaReaderServiceCallback;

public class ReaderService extends IBaracodaReaderService.Stub {

	private IBaracodaReaderServiceCallback callback;
	private int state;
	private String address;

	public void registerCallback(IBaracodaReaderServiceCallback callback) {
		this.callback = callback;
	}

	public void unregisterCallback(IBaracodaReaderServiceCallback callback) {
		if (this.callback == callback)
			this.callback = null;
	}

	public void connect(String btAddress) throws RemoteException {
		address = btAddress;
		changeState(1);
		changeState(2);
	}

	public void disconnect() throws RemoteException {
		address = null;
		changeState(0);
	}

	public int getConnectionState() {
		return state;
	}

	public String getAddress() {
		return address;
	}

	public void setAutoConnect(boolean autoConnect) {
	}

	public void setApplicationAck(boolean applicationAck) {
	}

	public void setRawMode(boolean rawMode) {
	}

	/** A scan on the reader: the code goes to the callback as plain data (type 0). */
	public void read(String code) throws RemoteException {
		if (callback != null)
			callback.onDataRead(0, code);
	}

	private void changeState(int newState) throws RemoteException {
		state = newState;
		if (callback != null)
			callback.onConnectionStateChanged(newState);
	}
}
