/*
 * Asks the server for pending updates and reports the outcome through an UpdateListener. update()
 * shows a progress dialog, then sends a one-value request node through the FenvoVelTrack singleton
 * with this object as the handler. The network layer calls back into notifyState, success or
 * failed. success scans the reply's child nodes and either refreshes the listener and reports
 * completion or reports that nothing is new. failed turns three error codes into messages.
 */
package com.fenvovel.tnt.telenavtrack;

import com.fenvovel.tnt.R;
import com.fenvovel.tnt.datatypes.TxNode;
import com.fenvovel.tnt.serverproxy.NetworkHandler;
import com.fenvovel.tnt.tntserverproxy.IResponseHandler;
import com.fenvovel.tnt.tntserverproxy.Proxy;
import com.fenvovel.tnt.util.Util;

public class UpdateNetworkHandler extends NetworkHandler {
    public interface UpdateListener {
        void refresh();

        void showMsg(String msg);

        void showProgress(int title, int msg);

        void updateProgress(int msg);
    }

    /**
     * Set by the constructor and called by every callback without a null check, so it must not be
     * null.
     */
    UpdateListener updateListener;

    public UpdateNetworkHandler(UpdateListener listener) {
        updateListener = listener;
    }

    public void update() {
        updateListener.showProgress(R.string.MSG_UPDATING, R.string.MSG_CONNECTING);
        TxNode actNode = new TxNode();
        actNode.addValue(Proxy.MSG_UPDATE);
        FenvoVelTrack.getInstance().sendData(actNode, this);
    }

    /**
     * State 1 switches the progress text to sending and state 2 to receiving; any other state
     * leaves it unchanged.
     */
    public void notifyState(int state) {
        switch (state) {
        case 1:
            updateListener.updateProgress(R.string.MSG_SENDING);
            break;
        case 2:
            updateListener.updateProgress(R.string.MSG_RECEIVING);
            break;
        }
    }

    public void success(TxNode data) {
        // Holds this handler's lock so two replies never run the check and the listener calls at
        // the same time.
        synchronized (this) {
            if (gotNewUpdates(data)) {
                updateListener.refresh();
                updateListener.showMsg(Util.getString(R.string.MSG_UPDATE_COMPLETE));
            } else {
                updateListener.showMsg(Util.getString(R.string.MSG_NO_UPDATE));
            }
        }
    }

    /**
     * Status codes other than these three show no message at all.
     */
    public void failed(int status) {
        switch (status) {
        case EVENT_NETWORK_ERROR:
            updateListener.showMsg(Util.getString(R.string.MSG_CONNECT_ERROR));
            break;
        case EVENT_TIME_OUT:
            updateListener.showMsg(Util.getString(R.string.MSG_TIMEOUT_ERROR));
            break;
        case EVENT_STATUS_ERROR:
            updateListener.showMsg(Util.getString(R.string.MSG_RESPONSE_ERROR));
            break;
        }
    }

    // Node type 5 carries job / timecard form flags; types 6 and 7 always count as an update
    private boolean gotNewUpdates(TxNode update) {
        boolean hasNewJob, hasTimecardFormVersion;
        for (int i = 0; i < update.childrenSize(); i++) {
            TxNode node = update.childAt(i);
            if (node.valueAt(0) == IResponseHandler.EVENT_JOB_UPDATE) {
                // The scan stops at the first child that counts as new. A job node with values
                // [type, 0, x] has only three values, so the form flag stays false and the loop
                // moves on; [type, 0, x, 1] returns true.
                hasNewJob = node.valueAt(1) != 0;
                hasTimecardFormVersion = node.getValuesCount() > 3 && node.valueAt(3) != 0;
                if (hasNewJob || hasTimecardFormVersion) {
                    return true;
                }
            } else if (node.valueAt(0) == IResponseHandler.EVENT_MSG_UPDATE || node.valueAt(0) == IResponseHandler.EVENT_ALERT_UPDATE) {
                return true;
            }
        }
        return false;
    }
}
