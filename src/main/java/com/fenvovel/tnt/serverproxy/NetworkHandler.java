/*
 * Reacts to a completed server exchange and to connection failures. networkFinished walks the
 * events tree that ResponseHandler builds and acts on each child by its type tag in value 0. It
 * can show a confirmation for submitted events, store server-loaded resources and their version,
 * wipe local data and force an exit when the server no longer knows the account, store the HTTPS
 * setting, or flag an upgrade. After the loop it calls success and then, if flagged, opens the
 * upgrade screen. connectError turns STATUS_* codes into EVENT_* codes for failed; success, failed
 * and notifyState are empty hooks that subclasses may override.
 */
package com.fenvovel.tnt.serverproxy;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.fenvovel.tnt.R;
import com.fenvovel.tnt.TntApplication;
import com.fenvovel.tnt.datatypes.TxNode;
import com.fenvovel.tnt.framework.ActivityCallback;
import com.fenvovel.tnt.log.Logger;
import com.fenvovel.tnt.login.LoginManager;
import com.fenvovel.tnt.telenavtrack.FenvoVelTrack;
import com.fenvovel.tnt.telenavtrack.UpgradeActivity;
import com.fenvovel.tnt.tntserverproxy.IResponseHandler;
import com.fenvovel.tnt.tntserverproxy.Proxy;
import com.fenvovel.tnt.util.DataManager;
import com.fenvovel.tnt.util.RecordStoreManager;
import com.fenvovel.tnt.util.TimeUtil;
import com.fenvovel.tnt.util.Util;

public class NetworkHandler implements INetworkController {

    /**
     * Codes handed to failed by connectError; STATUS_NO_SERVER and any unlisted code both end up
     * as EVENT_NETWORK_ERROR.
     */
    public static final byte EVENT_NETWORK_ERROR = 1;
    public static final byte EVENT_TIME_OUT = 2;
    public static final byte EVENT_STATUS_ERROR = 3;
    public static final byte EVENT_ACCOUNT_EXPIRED = -1;

    /**
     * Marks the account expired on the application before shutting down the tracker, so the
     * expired flag is already set once shutdown runs.
     */
    void shutdown() {
        TntApplication.getApp().setAccountExpired();
        FenvoVelTrack.getInstance().shutdown();
    }

    /**
     * Both the OK listener and the dismiss listener call shutdown, so the app exits whichever way
     * the alert is closed.
     */
    void showForceExitAlert(String info) {

        DialogInterface.OnClickListener oklistener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                NetworkHandler.this.shutdown();
            }
        };

        DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                NetworkHandler.this.shutdown();
            }
        };

        Util.showAlert(null, info, oklistener, dismissListener);
    }

    /**
     * Acts only when KEY_UPGRADE is stored, which ResponseHandler does on MSG_CHECK_FOR_UPDATE.
     */
    protected void checkUpgradeInfo() {
        boolean isEnableUpgrade = (null != DataManager.getString("KEY_UPGRADE"));
        if (isEnableUpgrade) {
            try {
                // A missing top activity throws here; the catch prints the stack trace and skips
                // the upgrade screen instead of failing networkFinished.
                final Activity topActivity = TntApplication.getApp()
                        .getTopActivity().getActivity();
                topActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Intent intentUpgrade = new Intent(topActivity,
                                UpgradeActivity.class);
                        // SINGLE_TOP reuses an UpgradeActivity already at the top instead of
                        // stacking a second one.
                        intentUpgrade
                                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        topActivity.startActivity(intentUpgrade);
                    }
                });

            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /********************************************************************************
     * from INetworkController *
     ********************************************************************************/
    public boolean isNetworkingAllowed() {
        // Networking is allowed only while the device is not out of coverage.
        return (!Util.isOutOfCoverage());
    }

    public void notifyState(int state) {

    }

    /**
     * The first argument is ignored; ResponseHandler passes NETWORK_COMPLETE. Event types with no
     * case here, such as alert or job updates, are skipped.
     */
    public void networkFinished(int status, TxNode events)
            throws Exception {

        int childrenCount;
        boolean hasUpgrade = false;
        childrenCount = events.childrenSize();

        for (int i = 0; i < childrenCount; i++) {
            TxNode child = events.childAt(i);
            switch ((int) child.valueAt(0)) {

                case Proxy.MSG_EVENTS:
                    this.handleDT(child);
                    break;
                case Proxy.MSG_SERVER_LOADED: {
                    Logger.debug("serverloaded " + i + "\n" + child, "NetworkModel");
                    // ResponseHandler wraps the original server node as child 0 of this event, so
                    // the resources are read from there.
                    DataManager.updateServerLoadedResources(child.childAt(0));
                    Proxy.getInstance().setVersion(DataManager.getServerLoadedResourcesVersion());
                    break;
                }
                case IResponseHandler.EVENT_SERVER_MSG:
                    // the account is no longer known to the server
                    String ret = phraseMsg(child);
                    // The exit path needs a non-blank message that starts with the
                    // account-not-found text, and the user must be logged in.
                    if (ret.trim().length() != 0 && isAccountExpired(ret) && LoginManager.getInstance().isLogined()) {
                        // Battery watching stops and every record store is emptied before the
                        // alert is shown, so local data is gone even if the user never answers.
                        TntApplication.getApp().stopWatchBatteryChanged();
                        // remove all data from record store
                        RecordStoreManager.removeAllFromAllManagers();

                        this.showForceExitAlert(ret);
                    }
                    break;
                case Proxy.MSG_CHECK_FOR_UPDATE:
                    // Only sets a flag; the upgrade screen opens after the loop and after success
                    // have run.
                    hasUpgrade = true;
                    break;
                case IResponseHandler.EVENT_HTTPS_ENABLE:
                    // Value 1 of the event is the setting that ResponseHandler forwarded from
                    // MSG_HTTPS_ENABLE. It is stored as text and then applied through
                    // updateNetworkSettings.
                    DataManager.storeString("KEY_COMM_TYPE", String.valueOf(child.valueAt(1)));
                    DataManager.updateNetworkSettings();
                    break;
            }
        }

        // success!
        this.success(events);
        if (hasUpgrade) {
            checkUpgradeInfo();
        }
    }

    /**
     * Example: STATUS_TIMEOUT (2) becomes EVENT_TIME_OUT (2), and STATUS_NO_SERVER (3) falls to
     * default and becomes EVENT_NETWORK_ERROR (1). It always returns 0, never NO_RETRY.
     */
    public long connectError(int nError) {
        int errorCode;

        switch (nError) {
            case STATUS_ERROR_UNKNOWN:
                errorCode = EVENT_NETWORK_ERROR;
                break;

            case STATUS_TIMEOUT:
                errorCode = EVENT_TIME_OUT;
                break;

            case STATUS_NO_DATA:
                errorCode = EVENT_STATUS_ERROR;
                break;

            default:
                errorCode = EVENT_NETWORK_ERROR;
                break;
        }

        this.failed(errorCode);

        return 0L;
    }

    public void success(TxNode data) {

    }

    public void failed(int status) {

    }

    /**
     * Joins every message with no separator; a node with no messages yields "".
     */
    protected String phraseMsg(TxNode msgNode) {
        StringBuffer msgBuffer = new StringBuffer();

        for (int i = 0; i < msgNode.msgsSize(); i++) {
            msgBuffer.append(msgNode.msgAt(i));
        }
        return msgBuffer.toString();
    }

    /**
     * Matches by prefix, so extra text after the fixed sentence still counts as an expired
     * account.
     */
    boolean isAccountExpired(String ret) {
        return ((ret != null) && ret.startsWith("Can not find this account at FenvoVelTrack server"));
    }

    /**
     * Example: messages "a " and "b" give "\"a, b\"" followed by the plural MSG_WERE text,
     * MSG_SUBMIT_SUCCESSFUL and the current time, ending in a period. With no messages only the
     * quotes are built and no alert is queued.
     */
    void handleDT(TxNode child) {
        StringBuffer msgBuffer = new StringBuffer();
        int msgSize = child.msgsSize();
        msgBuffer.append("\"");
        for (int j = 0; j < msgSize; j++) {
            if (j > 0) {
                msgBuffer.append(",");
                msgBuffer.append(" ");
            }

            msgBuffer.append(child.msgAt(j).trim());

        }
        msgBuffer.append("\"");
        if (msgSize > 0) {
            msgBuffer.append(" ");
            msgBuffer.append(
                    msgSize > 1 ? Util.getString(R.string.MSG_WERE)
                            : Util.getString(R.string.MSG_WAS));
            msgBuffer.append(" ");
            msgBuffer.append(
                    Util.getString(R.string.MSG_SUBMIT_SUCCESSFUL));
            msgBuffer.append(" ");
            msgBuffer.append(TimeUtil.getDefaultTimeFormat(System
                    .currentTimeMillis()));
            msgBuffer.append(".");

            // The alert isn't shown directly; it is handed to ActivityCallback as a callback that
            // shows the built text when invoked.
            ActivityCallback.getInstance().setCallback(new ActivityCallback.IActivityCallback() {

                public void onCall() {
                    Util.showAlert(msgBuffer.toString());
                }
            });
        }
    }
}
