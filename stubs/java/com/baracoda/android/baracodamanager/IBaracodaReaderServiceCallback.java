/*
 * Stand-in for the AIDL callback interface of the Baracoda Manager app (Bluetooth barcode
 * readers); its .aidl is not public. Shaped like AIDL output, with exactly the methods
 * barcode.BaracodaScanner implements.
 */
package com.baracoda.android.baracodamanager;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IBaracodaReaderServiceCallback extends IInterface {

    void onPrefixChanged() throws RemoteException;

    void onSuffixChanged() throws RemoteException;

    void onRawModeChanged() throws RemoteException;

    void onReaderChanged() throws RemoteException;

    void onSeparatorChanged() throws RemoteException;

    void onConnectionStateChanged(int connectionState) throws RemoteException;

    void onApplicationAckChanged() throws RemoteException;

    void onAutoConnectChanged() throws RemoteException;

    void onDataRead(int type, String data) throws RemoteException;

    void onDataReadWithApplicationAck(int transactionNumber, int type, String data) throws RemoteException;

    void onImageRead(byte[] data) throws RemoteException;

    void onRawDataRead(byte[] data) throws RemoteException;

    abstract class Stub extends Binder implements IBaracodaReaderServiceCallback {

        private static final String DESCRIPTOR = "com.baracoda.android.baracodamanager.IBaracodaReaderServiceCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
