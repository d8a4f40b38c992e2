/*
 * Defines the contract between the network layer and its caller: progress states, delivery of the
 * parsed response tree, mapping of connection failures, and whether networking is allowed.
 */
package com.fenvovel.tnt.serverproxy;

import com.fenvovel.tnt.datatypes.TxNode;

/**
 * STATUS_* codes are what connectError is matched against. ResponseHandler passes
 * NETWORK_COMPLETE to networkFinished.
 */
public interface INetworkController {
    byte STATUS_ERROR_UNKNOWN = 1;
    byte STATUS_TIMEOUT = 2;
    byte STATUS_NO_SERVER = 3;
    byte STATUS_NO_DATA = 4;
    /**
     * NETWORK_* states reuse the values 0 to 3, so an int alone doesn't tell a progress state from
     * a STATUS_* code.
     */
    byte NETWORK_CONNECTING = 0;
    byte NETWORK_SENDING = 1;
    byte NETWORK_RECEIVING = 2;
    byte NETWORK_COMPLETE = 3;
    byte NO_RETRY = (byte) -1;

    public void notifyState(int state);

    public void networkFinished(int datalength, TxNode result)
            throws Exception;

    public long connectError(int code);

    public boolean isNetworkingAllowed();
}
