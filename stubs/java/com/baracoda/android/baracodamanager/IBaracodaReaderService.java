/*
 * Stand-in for the AIDL interface of the Baracoda Manager app (Bluetooth barcode readers); its
 * .aidl is not public. Shaped like AIDL output, with only the members barcode.BaracodaScanner
 * calls. asInterface finds a local (same-process) service only; for a remote binder it returns
 * null, as no transaction codes of the real app are known.
 */
package com.baracoda.android.baracodamanager;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IBaracodaReaderService extends IInterface {

    void registerCallback(IBaracodaReaderServiceCallback callback) throws RemoteException;

    void unregisterCallback(IBaracodaReaderServiceCallback callback) throws RemoteException;

    void connect(String btAddress) throws RemoteException;

    void disconnect() throws RemoteException;

    /** 0 none, 1 connecting, 2 connected. */
    int getConnectionState() throws RemoteException;

    String getAddress() throws RemoteException;

    void setAutoConnect(boolean autoConnect) throws RemoteException;

    void setApplicationAck(boolean applicationAck) throws RemoteException;

    void setRawMode(boolean rawMode) throws RemoteException;

    abstract class Stub extends Binder implements IBaracodaReaderService {

        private static final String DESCRIPTOR = "com.baracoda.android.baracodamanager.IBaracodaReaderService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IBaracodaReaderService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof IBaracodaReaderService ? (IBaracodaReaderService) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
