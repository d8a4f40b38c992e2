package com.fenvovel.tnt.message;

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

import java.util.Vector;

public class MessageManager
{

    /**
     * Key name exposed to callers; this class itself never reads it.
     */
    public static final String KEY_CURRENT_MESSAGE = "CURRENT_MESSAGE";
    
    /**
     * Created eagerly when the class loads, so every caller of getInstance() shares this one
     * instance and its unread counter.
     */
    private static MessageManager instance = new MessageManager();

    /**
     * Holds the message nodes, newest first, each carrying its ID at value index 1.
     */
    private Persistence msgPersistence = new Persistence();
    /**
     * Holds one status node per message, in the same newest-first order, each carrying its ID at
     * value index 0.
     */
    private Persistence statusPersistence = new Persistence();
    /**
     * Unread count, taken as the number of status nodes with exactly two values.
     */
    private int newMessageSize = 0;

    /**
     * get <code>MessageManager</code> singleton object
     * 
     * @return <code>MessageManager</code> object
     */
    public static MessageManager getInstance()
    {
        return instance;
    }

    MessageManager()
    {
    }

    // CONSIDER: put in ui data manager
    public String getMessageExpireHourString()
    {
        int pos = PreferenceManager.getInstance().getMsgExpirePos();
        String[] options = (TntApplication.getApp()).getResources().getStringArray(R.array.message_expire_options);
        // A saved position past the end of the options falls back to the first option.
        if (pos < options.length)
        {
            return options[pos];
        }
        else
        {
            return options[0];
        }
    }

    public int getMessageExpireMillis()
    {
        int pos = PreferenceManager.getInstance().getMsgExpirePos();
        // CONSIDER: put all const in sdk
        int[] vals = TntApplication.getApp().getResources().getIntArray(R.array.message_expire_val_options);
        if (pos < vals.length)
        {
            // Hours to milliseconds, e.g. 24 * 3600000 = 86,400,000. The product fits in an int
            // only up to 596 hours (596 * 3600000 = 2,145,600,000).
            return vals[pos] * 3600000;
        }
        else
        {
            return vals[0] * 3600000;
        }
    }

    /**
     * This is called in Message Activity initial stage. It helps to decide if to clean expired messages.<br>
     * Also, it is for getting unread message count
     */
    public void init(IDataManager dataManager, String msgKey, String statusKey)
    {
        msgPersistence.init(dataManager, msgKey);
        statusPersistence.init(dataManager, statusKey);
        TxNode msgs = loadMessages();
        TxNode msgStatus = loadStatus();
        // Pruning runs before the count below, so expired or over-limit unread messages are left
        // out of it.
        boolean needSave = checkForExpire(msgStatus, msgs);

        // Replaces, rather than adjusts, whatever checkForExpire did to the counter.
        newMessageSize = initNewMessageSize(msgStatus);

        if (needSave)
        {
            saveMessages(msgs);
            statusPersistence.save(msgStatus);
        }
        // Reports the stored size even when nothing was pruned.
        updateSize(msgs);
    }

    // CONSIDER: merge following four methods
    /**
     * find message index by message id
     * 
     * @param node the message/status node
     * @param id the id need find
     * @param valueIndex the index of id from in the value stack
     * @return the index of the matching child, or -1 if none
     */
    int findMsgIndexNodeByMsgID(TxNode node, long id, int valueIndex)
    {
        // A null node or one with no children gives -1. Pass valueIndex 1 for message nodes and 0
        // for status nodes.
        if (node != null)
        {
            int size = node.childrenSize();
            if (size == 0)
            {
                return -1;
            }
            for (int i = 0; i < size; i++)
            {
                TxNode n = node.childAt(i);
                if (n.valueAt(valueIndex) == id)
                {
                    return i;
                }
            }
        }
        return -1;
    }

    public Message getMessages(int index)
    {
        Vector<Message> v = getMessages();
        if (index < v.size())
        {
            // Any index at or past the end gives null.
            return v.get(index);
        }
        return null;
    }

    public synchronized Vector<Message> getMessages()
    {
        Vector<Message> v = new Vector<Message>();
        TxNode msgs = loadMessages();
        TxNode msgStatus = loadStatus();
        // Every read prunes expired and over-limit messages first and saves when anything was
        // removed.
        if (checkForExpire(msgStatus, msgs))
        {
            saveMessages(msgs);
            statusPersistence.save(msgStatus);
        }
        for (int i = 0; i < msgs.childrenSize(); i++)
        {
            TxNode msgNode = msgs.childAt(i);
            long id = Message.getID(msgNode);
            int index = findMsgIndexNodeByMsgID(msgStatus, id, Message.STATUS_INDEX_ID);
            TxNode statusNode;
            if (index == -1)
            {
                // A message with no stored status gets a fresh one; it is not written back here.
                statusNode = Message.createStatusNode(msgNode);
            }
            else
            {
                statusNode = msgStatus.childAt(index);
            }
            Message m = new Message(msgNode, statusNode);
            v.addElement(m);
        }
        return v;
    }

    /**
     * add message to persistence tree
     * 
     * @return the count of new unread messages added
     */
    public synchronized int addMessage(TxNode msgsNode)
    {
        int newMessageCount = 0;

        TxNode msgs = loadMessages();
        TxNode msgStatus = loadStatus();

        Vector<TxNode> statuses = new Vector<TxNode>();

        boolean isModified = false;

        int size = msgsNode.childrenSize();
        for (int i = 0; i < size; i++)
        {
            TxNode msgNode = msgsNode.childAt(i);
            long msgId = Message.getID(msgNode);

            // Skips any ID already stored, so re-sending a batch adds no duplicates and raises no
            // new events.
            if (findMsgIndexNodeByMsgID(msgs, msgId, Message.INBOX_INDEX_ID) == -1)
            {
                insertHeader(msgs, msgNode);

                TxNode statusNode = Message.createStatusNode(msgNode);
                if (!Message.isRead(statusNode))
                {
                    newMessageCount++;

                    // New message event
                    Event event = new Event(EventHandlerBase.EVENT_MESSAGE_RECEIVED);
                    event.setEventId(msgId);
                    EventHandler.getInstance().addEvent(event);
                }

                statuses.addElement(statusNode);
                isModified = true;
            }
        }

        // Trimming by checkForExpire below decrements this again for unread nodes it removes, but
        // the returned count does not drop.
        newMessageSize += newMessageCount;

        if (isModified)
        {
            // Insert statuses into msgStatus
            for (int i = 0; i < statuses.size(); i++)
            {
                // Statuses go in after all messages, in the same order and each at the head, so
                // both lists keep matching positions.
                insertHeader(msgStatus, statuses.elementAt(i));
            }
        }

        // Runs after the insert so the maxCount cap also trims the oldest entries if this batch
        // overflows it.
        boolean expired = checkForExpire(msgStatus, msgs);
        if (isModified || expired)
        {
            saveMessages(msgs);
            statusPersistence.save(msgStatus);
        }

        return newMessageCount;
    }

    void insertHeader(TxNode parent, TxNode child)
    {
        // Each new child goes in at the head, so the newest sits at index 0.
        if (parent.childrenSize() == 0)
        {
            // No message, add it to end
            parent.addChild(child);
        }
        else
        {
            // Insert to head to make sure message is in descending order
            parent.insertChildAt(child, 0);
        }
    }

    boolean checkForExpire(TxNode msgStatus, TxNode msgs)
    {
        boolean isNeedToSave = false;

        int maxCount = UserPropertiesManager.getInstance().getMaxCount();

        if (msgStatus != null)
        {
            int childrenSize = msgStatus.childrenSize();

            // Walks backwards so removing child i never shifts a child not yet visited.
            for (int i = childrenSize - 1; i >= 0; i--)
            {
                TxNode node = msgStatus.childAt(i);
                // Because the newest come first, i >= maxCount drops the oldest entries past the
                // cap.
                if (Message.isExpire(node, getMessageExpireMillis()) || (i >= maxCount))
                {
                    if (node.getValuesCount() == Message.STATUS_INDEX_READ)
                    {
                        newMessageSize--;
                    }
                    msgStatus.removeChildAt(i);

                    // Expects a message node with this ID to exist.
                    int index = findMsgIndexNodeByMsgID(msgs, node.valueAt(Message.STATUS_INDEX_ID), Message.INBOX_INDEX_ID);
                    msgs.removeChildAt(index);

                    isNeedToSave = true;
                }
            }
        }
        return isNeedToSave;
    }

    /**
     * Set the specified message to read status
     */
    void read(long msgId)
    {
        synchronized (this)
        {
            // Only the counter lock is taken, so the event below is queued outside it.
            newMessageSize--;
        }

        Event event = new Event(EventHandlerBase.EVENT_MESSAGE_READ);
        event.setEventId(msgId);
        EventHandler.getInstance().addEvent(event);
    }

    /**
     * reply a message
     */
    void reply(long msgId, long replyId, String message)
    {
        Event event = new Event(EventHandlerBase.EVENT_MESSAGE_REPLIED);
        event.setEventId(msgId);
        // The reply ID travels as text in the event info. The message body is attached only when
        // not null.
        event.setEventInfo("" + replyId);

        if (message != null)
        {
            TxNode msgNode = new TxNode();
            msgNode.addMsg(message);
            event.setEventForm(msgNode);
        }

        EventHandler.getInstance().addEvent(event);
    }

    /**
     * save message status to node
     */
    public synchronized void saveStatus(Message message)
    {
        long id = message.getMessageID();
        TxNode msgStatus = loadStatus();
        for (int i = 0; i < msgStatus.childrenSize(); i++)
        {
            // Replaces only the first status with this ID; with no match, the status list is saved
            // unchanged.
            if (id == msgStatus.childAt(i).valueAt(Message.STATUS_INDEX_ID))
            {
                msgStatus.setChildAt(message.getMsgStatusNode(), i);
                break;
            }
        }
        statusPersistence.save(msgStatus);
    }

    short initNewMessageSize(TxNode status)
    {
        // Counts status nodes with exactly two values, the same unread rule checkForExpire uses.
        short size = 0;
        if (status != null)
        {
            for (int i = 0; i < status.childrenSize(); i++)
            {
                TxNode node = status.childAt(i);
                if (node.getValuesCount() == Message.STATUS_INDEX_READ)
                {
                    size++;
                }
            }
        }
        return size;
    }

    // CONSIDER: merge this method with save
    void updateSize(TxNode node)
    {
        if (node != null)
        {
            try
            {
                byte[] buf = TxNode.toByteArray(node);
                // A null or empty serialization is reported as size 0. Any exception is printed
                // and the size is left as it was.
                if ((buf != null) && (buf.length != 0))
                {
                    Proxy.getInstance().setMsgsSize(buf.length);
                }
                else
                {
                    Proxy.getInstance().setMsgsSize(0);
                }
            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }
        }
    }

    // CONSIDER: separate persistence and UI logic
    void saveMessages(TxNode msgs)
    {
        msgPersistence.save(msgs);
        updateSize(msgs);
    }

    public int getNewMessageSize()
    {
        return newMessageSize;
    }

    TxNode loadMessages()
    {
        return msgPersistence.load();
    }

    TxNode loadStatus()
    {
        return statusPersistence.load();
    }

    /**
     * This function should be called when user want to delete the current message This function doesn't handle UI
     * things, like refresh UI interface
     * 
     * @param message the message to delete
     * @return true if the message was found and deleted
     */
    public synchronized boolean deleteMessage(Message message)
    {
        if (message == null)
        {
            return false;
        }
        TxNode msgs = loadMessages();
        TxNode msgStatus = loadStatus();
        // An empty message or status list means nothing is deleted and nothing is saved.
        if ((msgs == null) || (msgs.childrenSize() <= 0))
        {
            return false;
        }
        if ((msgStatus == null) || (msgStatus.childrenSize() <= 0))
        {
            return false;
        }
        long id = message.getMessageID();
        int size = msgs.childrenSize();
        for (int i = 0; i < size; i++)
        {
            TxNode msgNode = msgs.childAt(i);
            if (id == Message.getID(msgNode))
            {
                msgs.removeChildAt(i);
                int deleteIndex = findMsgNodeIndexByMsgID(msgStatus, id, Message.STATUS_INDEX_ID);
                // A listed message may have no stored status node (getMessages makes a fresh one).
                if (deleteIndex != -1)
                {
                    msgStatus.removeChildAt(deleteIndex);
                }
                // update persistence
                saveMessages(msgs);
                statusPersistence.save(msgStatus);
                // update newMessageSize
                if (!message.isRead())
                {
                    // Recounted from the saved status list rather than decremented.
                    newMessageSize = initNewMessageSize(msgStatus);
                }
                return true;
            }
        }

        return false;
    }

    int findMsgNodeIndexByMsgID(TxNode node, long id, int valueIndex)
    {
        if (node != null)
        {
            int size = node.childrenSize();
            if (size == 0)
            {
                return -1;
            }
            for (int i = 0; i < size; i++)
            {
                TxNode n = node.childAt(i);
                if (n.valueAt(valueIndex) == id)
                {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * This function is used to refresh new message size in persistence tree
     * 
     * @return true: need to notify UI refresh; false: don't need to notify UI refresh
     */
    public synchronized boolean updateNewMessageSize()
    {
        boolean needToRefreshUI = false;
        TxNode msgs = loadMessages();
        TxNode msgStatus = loadStatus();
        if (checkForExpire(msgStatus, msgs))
        {
            saveMessages(msgs);
            statusPersistence.save(msgStatus);
        }

        int oldSize = newMessageSize;
        newMessageSize = initNewMessageSize(msgStatus);
        // The UI needs a refresh only when the recount differs from the cached value.
        if (oldSize != newMessageSize)
        {
            needToRefreshUI = true;
        }
        return needToRefreshUI;
    }

    protected void handleMessageSelected(int messageIndex)
    {
        // An index outside the list throws ArrayIndexOutOfBoundsException from Vector.get.
        Message message = getMessages().get(messageIndex);
        if (!message.isRead())
        {
            // The message is marked read before its status is saved, so the stored status records
            // the read.
            message.read();

            read(message.getMessageID());

            saveStatus(message);
        }
    }

    /**
     * This function should be called when used want to delete the selected message
     * 
     * @param messageIndex : the selected message index in the message list UI
     * @return true if the message was deleted
     */
    protected boolean deleteMessage(int messageIndex)
    {
        Message message = getMessages().get(messageIndex);
        boolean result = false;
        if (deleteMessage(message))
        {
            // Event 55 is sent only after a successful delete.
            Event event = new Event(EventHandlerBase.EVENT_MESSAGE_DELETE);
            event.setEventId(message.getMessageID());
            EventHandler.getInstance().addEvent(event);
            result = true;
        }
        return result;
    }

}
