/*
 * Turns a server response tree into an events tree for the controller. If the root acknowledges
 * sent GPS data, the sent records are cleared first. preprocess then handles panic-button, login
 * and client-version children. The main loop sends every child by its type tag in value 0 to the
 * matching manager and appends any reply node to events. Several handlers compare a change
 * timestamp with ConfirmationManager and record the new one. The events tree is passed to
 * networkFinished with NETWORK_COMPLETE and is also returned. A successful login notifies this
 * Observable's observers.
 */
package com.fenvovel.tnt.serverproxy;

import com.fenvovel.tnt.R;
import com.fenvovel.tnt.TntApplication;
import com.fenvovel.tnt.alert.AlertListActivity;
import com.fenvovel.tnt.alert.AlertManager;
import com.fenvovel.tnt.datatracker.DataTrackerManager;
import com.fenvovel.tnt.datatypes.TxNode;
import com.fenvovel.tnt.devicelayer.Device_Android;
import com.fenvovel.tnt.event.Event;
import com.fenvovel.tnt.event.EventHandler;
import com.fenvovel.tnt.framework.DeviceAbstraction;
import com.fenvovel.tnt.job.JobListActivity;
import com.fenvovel.tnt.job.JobManager;
import com.fenvovel.tnt.locate.LocateManager;
import com.fenvovel.tnt.log.LogUtil;
import com.fenvovel.tnt.login.LoginInfo;
import com.fenvovel.tnt.login.LoginManager;
import com.fenvovel.tnt.message.MessageListActivity;
import com.fenvovel.tnt.message.MessageManager;
import com.fenvovel.tnt.properties.UserPropertiesManager;
import com.fenvovel.tnt.timecard.TeamcardManager;
import com.fenvovel.tnt.timecard.TimecardFormManager;
import com.fenvovel.tnt.timecard.TimecardShiftManger;
import com.fenvovel.tnt.tntserverproxy.ConfirmationManager;
import com.fenvovel.tnt.tntserverproxy.IResponseHandler;
import com.fenvovel.tnt.tntserverproxy.Proxy;
import com.fenvovel.tnt.tracking.TrackingManager;
import com.fenvovel.tnt.util.AudioPlayer;
import com.fenvovel.tnt.util.DataManager;
import com.fenvovel.tnt.util.Observable;

public class ResponseHandler extends Observable implements IResponseHandler {
    public static int UNKNOWN_CARRIER_UNSPTD_CVI = 8000;

    /**
     * inc may be null; the events tree is then only returned. Child types with no case here,
     * including panic button, login and client version, add nothing in this loop.
     */
    public TxNode processResponse(TxNode response, INetworkController inc) throws Exception {
        processGPSTimeStamp(response);

        TxNode resp;
        TxNode events = new TxNode();
        // Runs before the main loop, so a login result is always the first child of events.
        this.preprocess(response, events);

        int size = response.childrenSize();

        for (int i = 0; i < size; i++) {
            TxNode child = response.childAt(i);
            int type = (int) child.valueAt(0);
            // Reset for each child so that a child without a reply doesn't re-add the previous
            // child's reply.
            resp = null;
            switch (type) {
                case Proxy.MSG_ALERT:
                    resp = processAlert(child);
                    break;
                case Proxy.MSG_DATATRACKER:
                    processDataTracker(child);
                    break;
                case Proxy.MSG_DISPATCH:
                    resp = processDispatch(child);
                    break;
                case Proxy.MSG_GROUP: {
                    LocateManager.getInstance().save(child);
                    break;
                }
                case Proxy.MSG_EVENTS:
                    resp = EventHandler.getInstance().processReceivedEvents(child);
                    break;
                case Proxy.MSG_CONFIRMATION_JOBS:
                    JobManager.getInstance().processJobConfirmations(child);
                    break;
                case Proxy.MSG_SEARCHABLE:
                    // Searchable and GPS-capture nodes are passed into events unchanged.
                    resp = child;
                    break;
                case Proxy.MSG_JOB_DELTA:
                    resp = processJobDelta(child);
                    break;
                case Proxy.MSG_JOB_TEMPLATES: {
                    processJobTemplates(child);
                    break;
                }
                case Proxy.MSG_GPS_CAPTURE: {
                    resp = child;
                    break;
                }
                case Proxy.MSG_LOCATE: {
                    resp = processLocate(child);
                    break;
                }
                case Proxy.MSG_INFO: {
                    // The info messages are copied into an EVENT_SERVER_MSG event, where
                    // NetworkHandler checks them for the account-not-found text.
                    resp = new TxNode();
                    resp.addValue(EVENT_SERVER_MSG);
                    for (int k = 0; k < child.msgsSize(); k++) {
                        resp.addMsg(child.msgAt(k));
                    }
                    break;
                }
                case Proxy.MSG_SERVER_LOADED: {
                    resp = new TxNode();
                    // The original node becomes child 0 of the event, which is where
                    // NetworkHandler reads the resources from.
                    resp.addValue(Proxy.MSG_SERVER_LOADED);
                    resp.addChild(child);
                    break;
                }
                case Proxy.MSG_TEAM_TIMECARD: {

                    TeamcardManager.getInstance().addTeamMembers(child);
                    // The team confirmation is recorded only when the node carries exactly two
                    // values; team members are added either way.
                    if (child.getValuesCount() == 2) {
                        ConfirmationManager.getInstance().updateConfirmation(ConfirmationManager.CONFIRMATION_TEAM, child.valueAt(1));
                    }
                    break;
                }
                case Proxy.MSG_CONFIRMATION:
                    ConfirmationManager.getInstance().clearConfirmation(child);
                    break;
                case Proxy.MSG_CHECK_FOR_UPDATE:
                    // Value 1 is the auto-upgrade confirmation and message 0 is stored under
                    // KEY_UPGRADE. The node itself goes into events so that NetworkHandler raises
                    // its upgrade flag and then finds KEY_UPGRADE set.
                    ConfirmationManager.getInstance().updateConfirmation(ConfirmationManager.CONFIRMATION_AUTO_UPGRADE, child.valueAt(1));
                    ConfirmationManager.getInstance().getConfirmationDelta();
                    resp = child;
                    DataManager.storeString("KEY_UPGRADE", child.msgAt(0));
                    break;
                case Proxy.MSG_MSGS_DELTA:
                    ConfirmationManager.getInstance().updateConfirmation(ConfirmationManager.CONFIRMATION_MSGS,
                            child.valueAt(1));
                    break;
                case Proxy.MSG_ALERTS_DELTA:
                    ConfirmationManager.getInstance().updateConfirmation(
                            ConfirmationManager.CONFIRMATION_ALERTS, child.valueAt(1));
                    break;
                case Proxy.MSG_HTTPS_ENABLE:
                    // Value 2 is the confirmation timestamp. Value 1 is forwarded as the second
                    // value of EVENT_HTTPS_ENABLE, which NetworkHandler stores as KEY_COMM_TYPE.
                    ConfirmationManager.getInstance().updateConfirmation(ConfirmationManager.CONFIRMATION_HTTPS_ENABLE, child.valueAt(2));
                    resp = new TxNode();
                    resp.addValue(EVENT_HTTPS_ENABLE);
                    resp.addValue(child.valueAt(1));
                    break;
                case Proxy.MSG_PLAN_TYPE:
                    resp = processPlanType(child);
                    break;
                case Proxy.MSG_TEAM_TIMECARD_FORM:
                    processTimecardForm(child);
                    break;
                case Proxy.MSG_SHIFT_PROP:
                    TimecardShiftManger.getInstance().save(child);
                    break;
                default:
                    break;
            }

            if (null != resp) {
                events.addChild(resp);
            }
        }

        if (null != inc) {
            inc.networkFinished(INetworkController.NETWORK_COMPLETE, events);
        }
        return events;
    }

    /**
     * Returns at the first panic-button or login child, so children after it aren't examined here.
     * A client-version node that comes after a login node is therefore never processed.
     */
    private void preprocess(TxNode response, TxNode events) throws Exception {
        int size = response.childrenSize();
        for (int i = 0; i < size; i++) {
            TxNode child = response.childAt(i);
            int type = (int) child.valueAt(0);
            switch (type) {
                case Proxy.MSG_PANIC_BUTTON:
                    processPanicButton(child);
                    return;
                case Proxy.MSG_LOGIN:
                    TxNode resp = processLogin(child);
                    if (null != resp)
                        events.addChild(resp);
                    return;
                case Proxy.MSG_CLIENT_VERSION_ID:
                    this.processClientVerionIdNode(child);
                    break;
                default:
                    break;
            }
        }
    }

    private void processTimecardForm(TxNode txNode) {
        // Unlike processDataTracker, the form is saved even when the timestamp is not newer; only
        // the confirmation update depends on that check.
        long changeTimestamp = txNode.valueAt(1);
        long actionIndex = txNode.valueAt(2);
        if (ConfirmationManager.getInstance().needUpdateConfirmation(ConfirmationManager.CONFIRMATION_TIMESHEET, changeTimestamp)) {

            ConfirmationManager.getInstance().updateConfirmation(ConfirmationManager.CONFIRMATION_TIMESHEET, changeTimestamp);
        }

        // action 3 means the form was deleted
        TimecardFormManager.getInstance().save(Proxy.ACTION_DELETE == actionIndex ? null : txNode);
    }

    private void processDataTracker(TxNode response) {
        // Nothing is applied unless the timestamp in value 1 needs a confirmation update. On
        // delete, an empty node is passed so that the manager receives no trackers.
        long changeTimestamp = response.valueAt(1);
        long actionType = response.valueAt(2);
        if (ConfirmationManager.getInstance().needUpdateConfirmation(ConfirmationManager.CONFIRMATION_DATATRACKER, changeTimestamp)) {
            ConfirmationManager.getInstance().updateConfirmation(ConfirmationManager.CONFIRMATION_DATATRACKER, changeTimestamp);
            // action 3 means the data trackers were deleted
            if (actionType == Proxy.ACTION_DELETE) {
                DataTrackerManager.getInstance().receiveDataTrackers(new TxNode());
            } else {
                DataTrackerManager.getInstance().receiveDataTrackers(response);
            }
        }
    }

    /**
     * Saves the whole node as user properties, records value 1 as the properties confirmation, and
     * returns an EVENT_PROPERTIES_UPDATED event with no other values.
     */
    private TxNode processPlanType(TxNode node) {
        UserPropertiesManager.getInstance().saveData(node);
        TxNode req = new TxNode();
        req.addValue(EVENT_PROPERTIES_UPDATED);
        ConfirmationManager.getInstance().updateConfirmation(ConfirmationManager.CONFIRMATION_PROPERTIES, node.valueAt(1));
        return req;
    }

    /**
     * Needs at least two values after the tag and three messages. Messages are reordered: with [a,
     * b, c] the result holds [c, a, b], and a fourth message, if present, is kept last.
     */
    private TxNode processLocate(TxNode txNode) {
        TxNode result = new TxNode();
        result.addValue(EVENT_ACTION_DONE);
        result.addValue(txNode.valueAt(1));
        result.addValue(txNode.valueAt(2));
        result.addMsg(txNode.msgAt(2));
        result.addMsg(txNode.msgAt(0));
        result.addMsg(txNode.msgAt(1));
        if (txNode.msgsSize() > 3)
            result.addMsg(txNode.msgAt(3));
        return result;
    }

    /**
     * An EVENT_ALERT_UPDATE event carrying the count from addAlerts is returned only when there
     * are new alerts; otherwise null, and nothing is added to events.
     */
    private TxNode processAlert(TxNode txNode) throws Exception {
        TxNode result = null;
        int size = AlertManager.getInstance().addAlerts(txNode);
        if (AlertManager.getInstance().getNewAlertSize() != 0) {
            result = new TxNode();
            result.addValue(EVENT_ALERT_UPDATE);
            result.addValue(size);
        }

        // An open alert list is refreshed whether or not new alerts came in.
        if (TntApplication.getApp().getTopActivity() instanceof AlertListActivity) {
            TntApplication.getApp().getTopActivity().refresh();
        }
        if (AlertManager.getInstance().getNewAlertSize() > 0) {
            AudioPlayer.getInstance().addToQueue(R.raw.newalerts_english);
        }

        return result;
    }

    /**
     * Unlike processAlert, the event depends on the count that addMessage returns, while the sound
     * depends on the manager's new-message count.
     */
    private TxNode processDispatch(TxNode txNode) throws Exception {
        TxNode result = null;
        int size = MessageManager.getInstance().addMessage(txNode);
        if (size != 0) {
            result = new TxNode();
            result.addValue(EVENT_MSG_UPDATE);
            result.addValue(size);
        }

        if (TntApplication.getApp().getTopActivity() instanceof MessageListActivity) {
            TntApplication.getApp().getTopActivity().refresh();
        }
        if (MessageManager.getInstance().getNewMessageSize() > 0) {
            AudioPlayer.getInstance().addToQueue(R.raw.newmessages_english);
        }

        return result;
    }

    /**
     * Always returns an event. processDelta must return at least three counts, or the loop below
     * goes out of bounds.
     */
    private TxNode processJobDelta(TxNode response) throws Exception {
        int[] update = JobManager.getInstance().processDelta(response);
        TxNode result = new TxNode();
        result.addValue(EVENT_JOB_UPDATE);
        for (int i = 0; i < 3; i++) {
            result.addValue(update[i]);
        }
        if (TntApplication.getApp().getTopActivity() instanceof JobListActivity) {
            TntApplication.getApp().getTopActivity().refresh();
        }
        // the first count holds the number of new jobs
        if (update[0] > 0) {
            AudioPlayer.getInstance().addToQueue(R.raw.newjobs_english);
        }
        return result;
    }

    private void processJobTemplates(TxNode response) {
        // A node without a second value uses timestamp 0 for the confirmation check.
        long changeTimestamp = 0;
        if (response.getValuesCount() >= 2)
            changeTimestamp = response.valueAt(1);
        if (ConfirmationManager.getInstance().needUpdateConfirmation(ConfirmationManager.CONFIRMATION_JOB_TEMPLATES, changeTimestamp)) {
            ConfirmationManager.getInstance().updateConfirmation(ConfirmationManager.CONFIRMATION_JOB_TEMPLATES, changeTimestamp);
            JobManager.getInstance().processReciveTemplates(response);
        }

    }

    /**
     * Tests bit value 4 of value 1. Example: 6 (binary 110) has it set and saves message 0; 3
     * (binary 011) doesn't and saves "-1".
     */
    private void processPanicButton(TxNode node) {
        long mark = node.valueAt(1);
        if ((mark & 4L) == 4L) {
            LoginManager.getInstance().savePanicNumber(node.msgAt(0));
        } else {
            LoginManager.getInstance().savePanicNumber("-1");
        }
    }

    /**
     * Value 1 equal to 0 means success. Observers are notified first, before the login data below
     * is stored.
     */
    private TxNode processLogin(TxNode node) throws Exception {
        TxNode result;
        if (node.valueAt(1) == 0) {// success

            setChanged();
            notifyObservers(this);

            String currentBuildVersion = Device_Android.getInstance().getBuildVersion();
            String savedBuildVersion = null;
            try {
                savedBuildVersion = DataManager.getString("KEY_BUILD_VERSION");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // A stored build version that differs from the running one drops KEY_UPGRADE, so an
            // old upgrade prompt isn't carried into a new build. With no stored version the key is
            // kept.
            if ((savedBuildVersion != null) && !savedBuildVersion.equals(currentBuildVersion) && (null != DataManager.getString("KEY_UPGRADE"))) {
                DataManager.removeData("KEY_UPGRADE");
            }
            DataManager.storeString("KEY_BUILD_VERSION", currentBuildVersion);

            // save current min
            LoginManager.getInstance().savePrevLoginPtn(Proxy.getInstance().getMin());
            // Values 2, 3 and 4 are the track id, user id and login timestamp. The track id is
            // also set on Proxy before the login info is saved.
            long trackId = node.valueAt(2);
            long userId = node.valueAt(3);
            long loginTimestamp = node.valueAt(4);
            Proxy proxy = Proxy.getInstance();
            proxy.setTrackID(trackId);

            LoginManager.getInstance().saveLoginInfo(new LoginInfo(Proxy.getInstance().getMin(),
                    Proxy.getInstance().getPin(), trackId, userId, loginTimestamp));

            result = new TxNode();
            result.addValue(EVENT_ACTION_DONE);

            // After saving is allowed, an event of type 0 stamped with the current time is queued.
            TrackingManager.getInstance().setSaveAllowed();
            Event e = new Event();
            e.setEventType(0L);
            e.setEventTime(System.currentTimeMillis());
            EventHandler.getInstance().addEvent(e);
        } else {
            result = new TxNode();
            // On failure the login info is reset. The returned EVENT_SERVER_MSG carries the first
            // message of the first child, if there is one, and NetworkHandler checks it for the
            // account-not-found text.
            LoginManager.getInstance().resetLoginInfo();
            result.addValue(EVENT_SERVER_MSG);
            if (node.childrenSize() != 0) {
                TxNode msgNode = node.childAt(0);
                if (msgNode.msgsSize() != 0)
                    result.addMsg(msgNode.msgAt(0));
            }
        }

        return result;
    }

    /**
     * Looks only at the root node. When its value 0 is 4 and it has more than three values, with
     * values 2 and 3 both positive, the buffer is cleared by TrackingManager.sentGpsCount. A null
     * node is ignored.
     */
    public void processGPSTimeStamp(TxNode node) throws Exception {
        if (null != node) {
            long value = node.valueAt(0);
            if (value == 4L && node.getValuesCount() > 3) {
                long gpsTimeStamp = node.valueAt(2);
                long lastRMSIndex = node.valueAt(3);
                if (gpsTimeStamp > 0 && lastRMSIndex > 0) {
                    TrackingManager.getInstance().clearRMSBuffer(TrackingManager.sentGpsCount);
                }
            }
        }
    }

    /**
     * Needs more than one value. Value 1 is narrowed to int, set on DeviceAbstraction, saved as
     * KEY_CLIENT_VERSION_ID and passed to LogUtil.
     */
    private void processClientVerionIdNode(TxNode node) {
        if (null != node && node.getValuesCount() > 1) {
            int clientVersionId = (int) node.valueAt(1);
            DeviceAbstraction.getInstance().setClientVersionId(clientVersionId);
            DataManager.storeData("KEY_CLIENT_VERSION_ID", new Integer(clientVersionId));
            LogUtil.addUnsupportDeviceInfo(clientVersionId);
        }
    }

}
