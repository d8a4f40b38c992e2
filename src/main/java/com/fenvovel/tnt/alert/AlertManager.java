/*
 * Keeps the alert inbox as two parallel stored lists, one of display nodes and one of status
 * nodes, where the same index pairs an alert with its status. New alerts go to the front of both.
 * init must run first, since it creates the two Persistence objects the other methods load from
 * and save to. init, getAlerts, addAlerts and updateNewAlertSize also drop expired or excess
 * entries from both lists and save when any were dropped. The unread count in newAlertSize is
 * adjusted on reads, adds and drops, or recounted from the status list.
 */
package com.fenvovel.tnt.alert;

import com.fenvovel.tnt.R;
import com.fenvovel.tnt.TntApplication;
import com.fenvovel.tnt.datatypes.TxNode;
import com.fenvovel.tnt.event.Event;
import com.fenvovel.tnt.event.EventHandler;
import com.fenvovel.tnt.event.EventHandlerBase;
import com.fenvovel.tnt.framework.IDataManager;
import com.fenvovel.tnt.framework.Persistence;
import com.fenvovel.tnt.preference.PreferenceManager;
import com.fenvovel.tnt.properties.UserPropertiesManager;
import com.fenvovel.tnt.tntserverproxy.Proxy;
import com.fenvovel.tnt.util.TimeUtil;

import java.util.Vector;

/**
 * Manages the stored alerts and their status
 * 
 * @see Alert
 */
public class AlertManager
{
    /**
     * Intent extra key under which the list screen passes a row position to the detail screen.
     */
    public static String KEY_CURRENT_ALERT = "CURRENT_ALERT";
    static AlertManager am = new AlertManager();
    Persistence alertPersistence;
    Persistence statusPersistence;
    /**
     * Number of unread alerts, counted as status nodes holding no read time.
     */
    private int newAlertSize = 0;

    public void init(IDataManager dm, String dmKeyAlerts, String dmKeyAlertsStatus)
    {
        alertPersistence = new Persistence(dm, dmKeyAlerts);
        statusPersistence = new Persistence(dm, dmKeyAlertsStatus);

        TxNode alerts = loadAlerts();
        TxNode alertsStatus = loadStatus();

        // Expiry runs before counting so dropped alerts are not counted as unread.
        boolean needSave = checkForExpireInbox(alertsStatus, alerts);
        if (needSave)
        {

            saveInbox(alerts);
            saveStatus(alertsStatus);
        }

        this.newAlertSize = initNewAlertSize(alertsStatus);

        updateSize(alerts);
    }

    public static AlertManager getInstance()
    {
        return am;
    }

    public int getNewAlertSize()
    {
        return this.newAlertSize;
    }

    public synchronized void readAlert(Alert alert)
    {
        if (!alert.isRead())
        {
            // Only the in-memory status node changes here; updateAlertStatus writes it to storage.
            alert.addReadTime(TimeUtil.getSyncTime());
            decreaseAlertSize();
            // queue the alert read event (id 18)
            Event event = new Event(EventHandlerBase.EVENT_ALERT_READ);
            event.setEventId(alert.getID());
            EventHandler.getInstance().addEvent(event);
        }
    }

    private void decreaseAlertSize()
    {
        if (newAlertSize > 0)
        {
            newAlertSize--;
        }
    }

    public synchronized Vector<Alert> getAlerts()
    {
        TxNode alertsStatus = loadStatus();
        TxNode alertsInbox = loadAlerts();

        boolean needSave = checkForExpireInbox(alertsStatus, alertsInbox);
        if (needSave)
        {
            saveStatus(alertsStatus);
            saveInbox(alertsInbox);
        }
        // Alert i pairs inbox child i with status child i; each call builds a new Vector from the
        // nodes just loaded.
        Vector<Alert> alertsList = new Vector<Alert>();
        for (int i = 0; i < alertsInbox.childrenSize(); i++)
        {
            TxNode alertNode = alertsInbox.childAt(i);
            TxNode statusNode = alertsStatus.childAt(i);
            alertsList.addElement(new Alert(alertNode, statusNode));
        }
        return alertsList;
    }

    public int getAlertExpireMillis()
    {
        int pos = PreferenceManager.getInstance().getAlertExpirePos();
        int[] vals = TntApplication.getApp().getResources().getIntArray(R.array.alert_expire_val_options);
        // Option values are hours: a value of 24 gives 24*60*60*1000 = 86,400,000 ms; a stored
        // position past the array's end falls back to the first option.
        return pos < vals.length ? vals[pos] * 60 * 60 * 1000 : vals[0] * 60 * 60 * 1000;
    }

    public String getAlertExpireHourString()
    {
        int pos = PreferenceManager.getInstance().getAlertExpirePos();
        String[] options = TntApplication.getApp().getResources().getStringArray(R.array.alert_expire_options);
        // Uses the same position and fallback as getAlertExpireMillis, read from the display
        // strings.
        return pos < options.length ? options[pos] : options[0];
    }

    public synchronized int addAlerts(TxNode node)
    {
        TxNode alertsStatus = loadStatus();
        TxNode alertsInbox = loadAlerts();

        int count = 0;
        if (node.childrenSize() != 0)
        {
            for (int i = 0; i < node.childrenSize(); i++)
            {
                TxNode msgNode = node.childAt(i);
                if (null != msgNode)
                {
                    long msgId = Alert.getID(msgNode);
                    // Ids already in the status list are skipped, so a repeated delivery adds
                    // nothing and queues no event.
                    if (indexInAlertsStatus(msgId, alertsStatus) == -1)
                    {
                        TxNode statusNode = new TxNode();
                        // A new status node holds only id and receive time, which is what marks it
                        // unread.
                        statusNode.addValue(msgId);
                        statusNode.addValue(TimeUtil.getSyncTime());
                        insertHeader(alertsStatus, statusNode);
                        // Both lists get the new entry at index 0 to keep them paired; because
                        // each incoming child goes to the front, incoming [A, B] ends up as [B, A,
                        // ...].
                        insertHeader(alertsInbox, msgNode);
                        newAlertSize++;
                        count++;
                        // queue the alert received event (id 17)
                        Event event = new Event(EventHandlerBase.EVENT_ALERT_RECEIVED);
                        event.setEventId(msgId);
                        EventHandler.getInstance().addEvent(event);
                    }
                }
            }

            // Runs after inserting, so the max-count limit also trims the oldest entries pushed
            // past it.
            boolean needSave = checkForExpireInbox(alertsStatus, alertsInbox);
            if (count > 0 || needSave)
            {
                saveStatus(alertsStatus);
                saveInbox(alertsInbox);
            }
        }
        return count;
    }

    private static void insertHeader(TxNode parent, TxNode child)
    {
        if (parent.childrenSize() == 0)
        {
            parent.addChild(child);
        }
        else
        {
            parent.insertChildAt(child, 0);
        }
    }

    private int initNewAlertSize(TxNode alertsStatus)
    {
        int size = 0;
        if (null != alertsStatus)
        {
            for (int i = 0; i < alertsStatus.childrenSize(); i++)
            {
                TxNode node = alertsStatus.childAt(i);
                // Exactly two values (id, receive time) means no read time yet.
                if (node.getValuesCount() == Alert.STATUS_INDEX_READ)
                {
                    size++;
                }
            }
        }
        return size;
    }

    private TxNode loadAlerts()
    {
        return alertPersistence.load();
    }

    private void updateSize(TxNode alertsInbox)
    {
        if (null != alertsInbox)
        {
            try
            {
                byte[] buf = TxNode.toByteArray(alertsInbox);
                // Reports the inbox's serialized byte length to the proxy, or 0 for an empty
                // buffer; on a serialization error the trace is printed and no size is reported.
                if (null == buf || buf.length == 0)
                {
                    Proxy.getInstance().setAlertsSize(0);
                }
                else
                {
                    Proxy.getInstance().setAlertsSize(buf.length);
                }

            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }
        }
    }

    private TxNode loadStatus()
    {
        return statusPersistence.load();
    }

    private void saveInbox(TxNode node)
    {
        alertPersistence.save(node);
        // Only inbox saves update the reported size, since the size measures the inbox alone.
        updateSize(node);
    }

    public synchronized void updateAlertStatus(Alert alert)
    {
        if (null == alert)
        {
            return;
        }
        TxNode alertsStatus = loadStatus();
        if (null == alertsStatus)
        {
            return;
        }
        long id = alert.getID();
        for (int i = 0; i < alertsStatus.childrenSize(); i++)
        {
            long temp = alertsStatus.childAt(i).valueAt(Alert.STATUS_INDEX_ID);
            // Replaces the stored status with the alert's in-memory one, which carries the read
            // time added by readAlert; the list is saved even when no id matches.
            if (id == temp)
            {
                alertsStatus.setChildAt(alert.getAlertStatusNode(), i);
                break;
            }
        }
        saveStatus(alertsStatus);
    }

    private void saveStatus(TxNode node)
    {
        statusPersistence.save(node);
    }

    private boolean checkForExpireInbox(TxNode alertsStatus, TxNode alertsInbox)
    {
        int maxCount = UserPropertiesManager.getInstance().getMaxCount();
        boolean needSave = false;

        if (null != alertsStatus)
        {
            for (int i = 0; i < alertsStatus.childrenSize(); i++)
            {
                TxNode node = alertsStatus.childAt(i);
                long value = node.valueAt(Alert.STATUS_INDEX_RECEIVED);
                long eTime = value + getAlertExpireMillis();
                // An entry goes when its receive time plus the expiry period has passed, or when
                // its index is maxCount or beyond: with maxCount 2 and three entries, index 2 is
                // dropped.
                if (TimeUtil.getSyncTime() > eTime || i >= maxCount)
                {
                    if (node.getValuesCount() == Alert.STATUS_INDEX_READ)
                    {
                        // Dropping an unread entry lowers the unread count.
                        decreaseAlertSize();
                    }
                    alertsStatus.removeChildAt(i);
                    alertsInbox.removeChildAt(i);
                    // Removals shift later entries down, so the same index is checked again.
                    i--;
                    needSave = true;
                }
            }
        }

        return needSave;
    }

    private int indexInAlertsStatus(long id, TxNode alertsStatus)
    {
        if (null != alertsStatus && alertsStatus.childrenSize() > 0)
        {
            for (int i = 0; i < alertsStatus.childrenSize(); i++)
            {
                long temp = alertsStatus.childAt(i).valueAt(Alert.STATUS_INDEX_ID);
                if (temp == id)
                {
                    return i;
                }
            }
        }
        return -1;
    }

    public synchronized boolean deleteAlert(Alert alert)
    {
        if (null == alert)
        {
            return false;
        }

        TxNode alertsStatus = loadStatus();
        TxNode alertsInbox = loadAlerts();
        if (null == alertsInbox || alertsInbox.childrenSize() <= 0 || null == alertsStatus || alertsStatus.childrenSize() <= 0)
        {
            return false;
        }

        boolean result = false;
        long id = alert.getID();
        int size = alertsStatus.childrenSize();
        for (int i = 0; i < size; i++)
        {
            long temp = alertsStatus.childAt(i).valueAt(Alert.STATUS_INDEX_ID);
            if (id == temp)
            {
                // Removes the same index from both lists to keep them paired.
                alertsInbox.removeChildAt(i);
                alertsStatus.removeChildAt(i);
                saveInbox(alertsInbox);
                saveStatus(alertsStatus);
                if (!alert.isRead())
                {
                    // The count is recounted from the saved status list rather than decremented.
                    newAlertSize = initNewAlertSize(alertsStatus);
                }
                result = true;
                break;
            }
        }
        return result;
    }

    public synchronized boolean updateNewAlertSize()
    {
        TxNode alertsStatus = loadStatus();
        TxNode alertsInbox = loadAlerts();

        boolean needSave = checkForExpireInbox(alertsStatus, alertsInbox);
        if (needSave)
        {
            saveStatus(alertsStatus);
            saveInbox(alertsInbox);
        }

        int oldAlertSize = this.newAlertSize;
        this.newAlertSize = initNewAlertSize(alertsStatus);
        // Reports whether the recount differs from the value held before.
        return oldAlertSize != this.newAlertSize;
    }

    /**
     * Resolves a position in a list from getAlerts and deletes by that alert's id, so the stored
     * entry removed is the one the caller showed even if storage order has since changed; the
     * delete event is queued only on success.
     */
    public boolean deleteAlert(Vector<Alert> alerts, int index)
    {
        boolean result = false;
        // This is an index into the list the screen shows.
        Alert alert = alerts.get(index);
        if (AlertManager.getInstance().deleteAlert(alert))
        {
            // queue the alert deleted event (id 56)
            Event event = new Event(EventHandlerBase.EVENT_ALERT_DELETE);
            event.setEventId(alert.getID());
            EventHandler.getInstance().addEvent(event);
            result = true;
        }
        return result;
    }
}
