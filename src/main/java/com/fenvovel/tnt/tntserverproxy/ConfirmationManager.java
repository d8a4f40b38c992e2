/*
 * Keeps ten increasing long values, one per CONFIRMATION_ index, and persists them as a TxNode
 * through the data manager under TNT_KEY_CONFIRMATION; a separate job node is cached and stored
 * under TNT_KEY_JOB_CONFIRMATION. setDataManager must run before loading or storing, otherwise
 * nothing reaches storage. updateConfirmation and clearConfirmation change slots and set
 * isConfirmChanged; getConfirmationDelta then rebuilds and stores the node, or hands back the
 * stored one while nothing changed. All storage methods swallow exceptions, so a failed read or
 * write leaves the in-memory state as it was at that point.
 */
package com.fenvovel.tnt.tntserverproxy;

import com.fenvovel.tnt.datatypes.TxNode;
import com.fenvovel.tnt.framework.IDataManager;

public class ConfirmationManager {

    /**
     * Null until setDataManager runs; while it is null, loadConfirmation, loadConfirmationJobs and
     * storeConfirmationJobs skip reading or writing storage.
     */
    private IDataManager dataManager;

	public static final byte CONFIRMATION_TIMESHEET = 0;
    public static final byte CONFIRMATION_DATATRACKER = 1;
    public static final byte CONFIRMATION_JOB_TEMPLATES = 2;
    public static final byte CONFIRMATION_PROPERTIES = 3;
    public static final byte CONFIRMATION_GEOFENCES = 4;
    public static final byte CONFIRMATION_MSGS = 5;
    public static final byte CONFIRMATION_ALERTS = 6;
    public static final byte CONFIRMATION_TEAM = 7;
    public static final byte CONFIRMATION_HTTPS_ENABLE = 8;
    public static final byte CONFIRMATION_AUTO_UPGRADE = 9;
    public static final byte CONFIRMATION_SIZE = 10;

    /**
     * Slot i belongs to CONFIRMATION_ code i, from 0 to 9; a slot only rises through
     * updateConfirmation and drops to zero through clearConfirmation or a load that finds no
     * stored data.
     */
    private long[] confirmations = new long[CONFIRMATION_SIZE];

    /**
     * Created eagerly; getInstance builds a new one only if this public field has been set to
     * null.
     */
    public static ConfirmationManager instance = new ConfirmationManager();

    private static Object instanceMutex = new Object();

    private TxNode confirmationsJob;

    private Object TNT_KEY_CONFIRMATION;
    private Object TNT_KEY_JOB_CONFIRMATION;
    /**
     * Set when a slot changes and cleared by loadConfirmation and getConfirmationDelta; it decides
     * whether getConfirmationDelta rebuilds and stores the node.
     */
    private boolean isConfirmChanged = false;

    public static ConfirmationManager getInstance()
    {
        synchronized(instanceMutex) {
            if(instance == null) {
                instance = new ConfirmationManager();
            }

            return instance;
        }
    }

    public void setDataManager(IDataManager dataManager,
                               Object TNT_KEY_CONFIRMATION,
                               Object TNT_KEY_JOB_CONFIRMATION) {
        this.dataManager = dataManager;
        this.TNT_KEY_CONFIRMATION = TNT_KEY_CONFIRMATION;
        this.TNT_KEY_JOB_CONFIRMATION = TNT_KEY_JOB_CONFIRMATION;
    }

    public IDataManager getDataManager(){
        return dataManager;
    }

    public boolean needUpdateConfirmation(byte confirmation, long newInfo)
    {
        // The range check guards the array index, so an unknown code answers false. Example: the
        // slot holds 100, so newInfo 150 gives true and 100 gives false.
        return (confirmation >= CONFIRMATION_TIMESHEET &&
                confirmation <= CONFIRMATION_AUTO_UPGRADE)
                       && (newInfo > confirmations[confirmation]);
    }

    public long getConfrimation(byte confirmation)
    {
        // An unknown code returns 0, the same as an empty slot.
        return (confirmation >= CONFIRMATION_TIMESHEET &&	confirmation <= CONFIRMATION_AUTO_UPGRADE)
                       ? confirmations[confirmation] : 0;
    }

    public void updateConfirmation(byte confirmation, long newInfo)
    {
        // Same test as needUpdateConfirmation; an equal or smaller value is ignored and does not
        // mark the state changed.
        if(confirmation >= CONFIRMATION_TIMESHEET &&
                confirmation <= CONFIRMATION_AUTO_UPGRADE
                && newInfo > confirmations[confirmation]) {

             confirmations[confirmation] = newInfo;
             isConfirmChanged = true;
        }
    }

    public void clearConfirmation(TxNode confirmatinNode)
    {
        // Value 0 of the node is its type, so slot i is read from value i+1 and the node must
        // carry ten values after the type.
        int index = 1;
        for (int i = 0; i < confirmations.length; i++) {
            long timestamp = confirmatinNode.valueAt(index++);
            // Only a slot still equal to the value sent is zeroed. Example: slot 2 holds 500 and
            // value 3 is 500, so it clears; had it risen to 600 in the meantime, it stays.
            if(timestamp == confirmations[i]) {
                confirmations[i] = 0;
                isConfirmChanged = true;
            }
        }
    }

    public void loadConfirmation()
    {
        byte[] old = null;

        // Any exception is swallowed, leaving whatever values were in place when it was thrown,
        // and isConfirmChanged unchanged.
        try
        {
            if(dataManager != null)
                old = (byte[])dataManager.get(TNT_KEY_CONFIRMATION);

            TxNode confirmatinNode = TxNode.fromByteArray(old, 0);

            // A fresh array replaces the old one, so every slot not read from storage starts at
            // zero.
            confirmations = new long[CONFIRMATION_SIZE];

            // Starts at 1 to skip the type value at position 0.
            int index = 1;

            for (int i = 0; i < confirmations.length; i++)
            {
                if(confirmatinNode == null || confirmatinNode.getValuesCount() == 0)
                {
                    confirmations[i] = 0;
                }
                else
                    confirmations[i] = confirmatinNode.valueAt(index++);
            }

            isConfirmChanged = false;

        }catch(Exception ex){}

    }

    public TxNode loadConfirmationJobs()
    {
        try
        {
            // Without a data manager, or on any exception, the job node cached earlier is returned
            // unchanged.
            if (dataManager!=null)
                confirmationsJob = TxNode.fromByteArray(
                    (byte[])dataManager.get(TNT_KEY_JOB_CONFIRMATION), 0);

        }catch(Exception ex) { }

        return confirmationsJob;
    }

    public void storeConfirmationJobs()
    {
        try
        {
            if(dataManager!=null)
                dataManager.put(TNT_KEY_JOB_CONFIRMATION, TxNode.toByteArray(confirmationsJob));
        }catch(Exception ex){}
    }

    /**
     * Returns the stored node unchanged while nothing has changed. Otherwise it rebuilds the node
     * as the type followed by the ten values in index order, or returns null when all ten are zero.
     */
    public TxNode getConfirmationDelta()
    {
        TxNode root = null;
        byte[] old = null;

        try
        {
            // The stored node is read first so that, while nothing changed, it is returned as the
            // delta.
            if(dataManager != null)
            {
                old = (byte[])dataManager.get(TNT_KEY_CONFIRMATION);
                if(old != null) {
                    root = TxNode.fromByteArray(old, 0);
                }
            }

            if (isConfirmChanged) {
                isConfirmChanged = false;
                TxNode current = new TxNode();
                current.addValue(Proxy.MSG_CONFIRMATION);
                /**
                 * check if I have valid confirmation info
                 * add root if I do.
                 */
                boolean shallIaddConfirmationNode = false;
                // Values follow the type in index order, matching the positions loadConfirmation
                // and clearConfirmation read.
                for (int i = 0; i < confirmations.length; i++) {
                    current.addValue(confirmations[i]);
                    if (confirmations[i] > 0) {
                        shallIaddConfirmationNode = true;
                    }
                }
                // If every value is zero, nothing is returned and the stored node is removed.
                root = shallIaddConfirmationNode ? current : null;

                // Storing the rebuilt node lets a later loadConfirmation restore these slots.
                if(root != null)
                    dataManager.put(TNT_KEY_CONFIRMATION, TxNode.toByteArray(root));
                else
                    dataManager.remove(TNT_KEY_CONFIRMATION);
            }
        }
        catch(Exception ex){}

        return root;
    }

    public TxNode getConfirmationJob() {
        return confirmationsJob;
    }

    /**
     * Only replaces the in-memory node; storeConfirmationJobs must be called to persist it.
     */
    public void setConfirmationJobs(TxNode confirmationsJob) {
        this.confirmationsJob = confirmationsJob;
    }
}
