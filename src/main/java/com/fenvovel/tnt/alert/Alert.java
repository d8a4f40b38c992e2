/*
 * Wraps one stored alert as two nodes. The display node holds type, id and creation time as
 * values, plus title and body text. The status node holds id, receive time and, once read, a read
 * time. Read state is the status node's value count, so marking read appends a third value through
 * AlertManager, and the caller then saves it.
 */
package com.fenvovel.tnt.alert;

import com.fenvovel.tnt.datatypes.TxNode;

public class Alert
{
    /**
     * Positions within the two nodes: DISP_INDEX_* index the display node's values, STATUS_INDEX_*
     * the status node's values, and ALERT_MSG_NAME the display node's first message.
     */
    public final static byte ALERT_MSG_NAME = 0;
    public final static byte DISP_INDEX_TYPE = 0;
    public final static byte DISP_INDEX_ID = 1;
    public final static byte STATUS_INDEX_ID = 0;
    public final static byte DISP_INDEX_CREATED = 2;
    public final static byte STATUS_INDEX_RECEIVED = 1;
    public final static byte STATUS_INDEX_READ = 2;

    private TxNode node;
    private TxNode statusNode;
    private String titleWithoutDate;

    public Alert(TxNode node, TxNode statusNode)
    {
        this.node = node;
        this.statusNode = statusNode;
        createClientAlertTitle();
    }

    /**
     * Returns true only when this call turned an unread alert into a read one; the new read time
     * lives on the in-memory status node until AlertManager.updateAlertStatus saves it.
     */
    public boolean read()
    {
        boolean changed = false;
        if (!isRead())
        {
            AlertManager.getInstance().readAlert(this);
            changed = true;
        }
        return changed;
    }

    public long getAlertType()
    {
        return node.valueAt(DISP_INDEX_TYPE);
    }

    public static long getID(TxNode alertNode)
    {
        return alertNode.valueAt(DISP_INDEX_ID);
    }

    public long getID()
    {
        return node.valueAt(DISP_INDEX_ID);
    }

    public long getAlertSize()
    {
        // The size is the serialized byte length of the display node, or 0 if serialization
        // throws.
        long alertSize = 0;
        try
        {
            alertSize = TxNode.toByteArray(node).length;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return alertSize;
    }

    public boolean isRead()
    {
        return statusNode.getValuesCount() > STATUS_INDEX_READ;
    }

    public long getReceiveTime()
    {
        return (statusNode.getValuesCount() > STATUS_INDEX_RECEIVED ) ? statusNode.valueAt(STATUS_INDEX_RECEIVED) : -1; 
    }

    public long getReadTime()
    {
        return (statusNode.getValuesCount() > STATUS_INDEX_READ) ? statusNode.valueAt(STATUS_INDEX_READ) : -1;
    }

    public String getSubject()
    {
        return titleWithoutDate;
    }

    public long getTime()
    {
        return node.valueAt(DISP_INDEX_CREATED);
    }

    public String getAlertContent()
    {
        TxNode body = node.childAt(0);
        TxNode msgNode;
        if (null != body && body.childrenSize() > 0 && (msgNode = body.childAt(0)).msgsSize() > 0)
        {
            return msgNode.msgAt(0);
        }
        return null;
    }

    public void addReadTime(long readTime)
    {
        // Exactly two values means id and receive time without a read time, so a repeated call
        // leaves the node unchanged.
        if(statusNode.getValuesCount() == STATUS_INDEX_READ)  //if this alert is not read yet,then read it
            statusNode.addValue(readTime);
    }

    public TxNode getAlertNode()
    {
        return node;
    }
    
    public TxNode getAlertStatusNode()
    {
        return statusNode;
    }

    private void createClientAlertTitle()
    {
        // Drops everything up to and including the first space: "A B C" gives "B C"; with no space
        // indexOf is -1 and the whole title is kept.
        String serverTitle = node.msgAt(ALERT_MSG_NAME);
        int index = serverTitle.indexOf(' ');
        this.titleWithoutDate = serverTitle.substring(index+1);
    }
}
