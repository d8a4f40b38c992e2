package com.fenvovel.tnt.message;

import com.fenvovel.tnt.datatypes.TxNode;
import com.fenvovel.tnt.util.TimeUtil;

/**
 * Defines an Message Object.
 */
public class Message
{
    /** default index for message type */
    public static final byte INBOX_INDEX_TYPE = 0;
    /** default index for message relative ID */
    public static final byte INBOX_INDEX_ID = 1;
    /** default index for message created date */
    public static final byte INBOX_INDEX_CREATED = 2;
    /** default index for message read time */
    public static final byte INBOX_INDEX_READ = 3;
    /** default index for message replied time */
    public static final byte INBOX_INDEX_REPLIED = 4;

    /** index for message id */
    public static final byte STATUS_INDEX_ID = 0;
    /** index for message received date */
    public static final byte STATUS_INDEX_RECEIVED = 1;
    /** index for message read date */
    public static final byte STATUS_INDEX_READ = 2;
    /** index for message replied date */
    public static final byte STATUS_INDEX_REPLIED = 3;

    private TxNode reply = null;
    private TxNode address = null;
    private TxNode content = null;

    private TxNode node; // Message Node from Server
    private TxNode statusNode; // Local status node

    private String titleWithoutDate;

    public final static byte MESSAGE_MSG_NAME = 0;
    public final static byte MSG_DISPATCH_BODY = 63;
    public final static byte MSG_REPLY = 72;
    public final static byte MSG_DISPATCH_REPLY = 65;
    public static final byte FIELD_ADDRESS = 11;

    /**
     * Constructor with 2 parameters
     * 
     * @param node
     *            TxNode of new message
     * @param status
     *            Status node of the message (received, read or replied)
     */
    public Message(TxNode node, TxNode status)
    {
        // The node and status are kept even when the early return below skips parsing, so the
        // getters that read them still work.
        this.node = node;
        this.statusNode = status;

        // An empty message node leaves body, reply and address null and skips the title, so
        // getSubject returns null.
        if (this.node == null
            || this.node.childrenSize() == 0)
        {
            return;
        }

        // Children are sorted by their first value: the body tag, the reply tag, or anything else,
        // which counts as the address. If several children match the same kind, the last one wins.
        for (int i = 0; i < this.node.childrenSize(); i++)
        {
            TxNode child = this.node.childAt(i);
            if (child.getValuesCount() != 0
                && child.valueAt(0) == MSG_DISPATCH_BODY)
            {
                content = child;
            }
            else if (child.getValuesCount() != 0
                && child.valueAt(0) == MSG_DISPATCH_REPLY)
            {
                reply = child;
            }
            else
            {
                address = child;
            }
        }
        createClientMessageTitle();

    }

    /**
     * Reply function for message
     * 
     * @param selectedOption 
     *            User's select reply index
     * @param message 
     *            Message replyed to output
     */
    public void reply(int selectedOption, String message)
    {
        // Gives -1 when the index is outside the preset list, so a free-text-only reply still goes
        // ahead as long as the text is not null.
        long replyID = getReplyID(selectedOption);
        if (replyID != -1 || message != null)
        {
            // The status values are laid out as id, received, read and replied, and the reply time
            // must sit at index 3. A second reply cuts the node back to the first three values
            // before the new time is appended, rather than adding a fifth value.
            if (isReplied())
            {
                TxNode newStatus = new TxNode();
                // only remain the first 3 fields: msgID,
                // receive Time, read Time
                // update the reply time
                for (int i = 0; i < 3; ++i)
                {
                    newStatus.addValue(statusNode.valueAt(i));
                }
                statusNode = newStatus;
            }
            statusNode.addValue(TimeUtil.getSyncTime());

            MessageManager.getInstance().reply(
                this.getMessageID(),
                replyID,
                message);
        }
    }

    /**
     * Change the message status to read
     */
    public void read()
    {
        // Appends the sync time as the next status value. isRead and isReplied test only how many
        // values there are, so where this value lands decides what it means.
        statusNode.addValue(TimeUtil.getSyncTime());
    }

    /**
     * Get the message type
     * 
     * @return message type
     */
    public long getMessageType()
    {
        return node.valueAt(INBOX_INDEX_TYPE);
    }

    /**
     * Get the message ID
     * 
     * @return message ID
     */
    public long getMessageID()
    {
        return getID(node);
    }

    /**
     * Get if is read status
     * 
     * @return true for is read
     */
    public boolean isRead()
    {
        return isRead(statusNode);
    }

    /**
     * Get if is replied status
     * 
     * @return true for is replied
     */
    public boolean isReplied()
    {
        // A fourth value is the reply time at STATUS_INDEX_REPLIED.
        return (statusNode.getValuesCount() > STATUS_INDEX_REPLIED);
    }

    /**
     * Get the subject of the message
     * 
     * @return subject of message
     */
    public String getSubject()
    {
        return titleWithoutDate;
    }

    /**
     * Get the message send time
     * 
     * @return message send to server's time
     */
    public long getTime()
    {
        // Gives 0 when the server node has no third value.
        return node.getValuesCount() > INBOX_INDEX_CREATED ? node.valueAt(INBOX_INDEX_CREATED) : 0;
    }

    /**
     * Get message context
     * 
     * @return message context
     */
    public String getMessageContent()
    {
        // The text is the first message string of the first child of the body node. Any missing
        // level gives null.
        if (content != null && content.childrenSize() != 0)
        {
            TxNode sub = content.childAt(0);
            if (sub.msgsSize() != 0)
                return sub.msgAt(0);
        }
        return null;
    }

    /**
     * Get all destinations of send message
     * 
     * @return all message destination addresses in message
     */
    public TxNode getMessageAddressNode()
    {
        return address;
    }

    /**
     * Get the message reply array
     * 
     * @return all reply strings
     */
    public String[] getMessageReply()
    {
        String[] returnValue = null;
        // Gives null, not an empty array, when there is no reply node or it has no children.
        // Callers test for null.
        if (reply != null && reply.childrenSize() != 0)
        {
            returnValue = new String[reply.childrenSize()];

            for (int i = 0; i < returnValue.length; i++)
            {
                TxNode msg = reply.childAt(i);
                // Each child gives one option label, read from message index MESSAGE_MSG_NAME.
                returnValue[i] = msg.msgAt(MESSAGE_MSG_NAME);
            }
        }

        return returnValue;
    }

    /**
     * Get if the message replies can contain text
     * @return true if text reply can be input
     */
    public boolean allowReplyText()
    {
        // The first value is the reply tag, so any further value means free text is allowed.
        return reply != null && reply.getValuesCount() > 1;
    }

    /**
     * Get message reply string by index
     * 
     * @param replyIndex
     *            Index of reply array returned by getMessageReply
     * @return reply ID contained in reply selected
     */
    private long getReplyID(int replyIndex)
    {
        long replyID = -1;

        if (reply != null 
            && reply.childrenSize() > 0
            && replyIndex >= 0
            && replyIndex < reply.childrenSize())
        {
            // Value 1 of the chosen reply child is the id sent back with the reply.
            replyID = reply.childAt(replyIndex).valueAt(1);
        }
        return replyID;
    }

    /**
     * Get message ID
     * 
     * @param msgNode
     *            Message tx node
     * @return message ID
     */
    public static long getID(TxNode msgNode)
    {
        return msgNode.valueAt(INBOX_INDEX_ID);
    }

    /**
     * Get message create time in send message node
     * 
     * @param msgNode
     *            Send message tx node
     * @return message create time in long unit
     */
    public static long getCreateTime(TxNode msgNode)
    {
        return msgNode.valueAt(INBOX_INDEX_CREATED);
    }

    /**
     * Get current message create time
     * 
     * @return current message create time in long unit
     */
    public long getCreateTime()
    {
        return getCreateTime(node);
    }

    /**
     * Get reply send time
     * 
     * @return reply time in long unit
     */
    public long getReplyTime()
    {
        // Gives -1 when not replied, and makeTimeString turns that into an empty string.
        return (isReplied()) ? statusNode.valueAt(STATUS_INDEX_REPLIED) : -1;
    }

    /**
     * Get user text reply max length
     * 
     * @return max length user can be text in reply
     */
    public long getFreeTextLimit()
    {
        // Only a reply node with exactly three values carries a limit. The reply node must not be
        // null, so call this only after allowReplyText has returned true.
        return reply.getValuesCount() == 3 ? reply.valueAt(2) : -1;
    }

    /**
     * Get if message is read
     * 
     * @param statusNode
     *            Message status tx node
     */
    public static boolean isRead(TxNode statusNode)
    {
        return statusNode.getValuesCount() > STATUS_INDEX_READ;
    }

    /**
     * Get is message has expired
     * 
     * @param statusNode
     *            TxNode of status
     * @param expireTime
     *            Message expire time
     */
    public static boolean isExpire(TxNode statusNode, long expireTime)
    {
        long now = TimeUtil.getSyncTime();
        // expireTime uses the same units as TimeUtil.getSyncTime, because it is added to a stored
        // sync time.
        long received = statusNode.valueAt(STATUS_INDEX_RECEIVED);

        return now >= (received + expireTime);
    }

    /**
     * Create default status node for current message
     * 
     * @param mgsNode
     *            Current message node
     * @return return message status TxNode
     */
    public static TxNode createStatusNode(TxNode mgsNode)
    {
        // Builds the local status for a message first seen from the server. Server value 3 fills
        // both received and read, so the message starts out read, and server value 4, if present,
        // becomes the reply time.
        TxNode statusNode = new TxNode();
        statusNode.addValue(getID(mgsNode));
        if (mgsNode.getValuesCount() > INBOX_INDEX_READ)
        {
            statusNode.addValue(mgsNode.valueAt(INBOX_INDEX_READ));
            // the same value is stored as received and read time
            statusNode.addValue(mgsNode.valueAt(INBOX_INDEX_READ));
            if (mgsNode.getValuesCount() > INBOX_INDEX_REPLIED)
            {
                statusNode.addValue(mgsNode.valueAt(INBOX_INDEX_REPLIED));
            }
        }
        else
        {
            // With no server time the status holds only id and received, so the message counts as
            // unread.
            statusNode.addValue(TimeUtil.getSyncTime());
        }
        return statusNode;
    }

    /**
     * Create client title of current message, remove date from server title
     */
    private void createClientMessageTitle()
    {
        String serverTitle = node.msgAt(0);
        int tempIndex = serverTitle.indexOf(' ');

        // Drops everything up to and including the first space. For "A B" this gives "B". A title
        // with no space gives indexOf -1 and stays whole, and a null first message throws here.
        titleWithoutDate = serverTitle.substring(tempIndex + 1);
    }

    /**
     * @return Message Node
     */
    public TxNode getMsgNode()
    {
        return node;
    }

    /** 
     * @return Message Status Node
     */
    public TxNode getMsgStatusNode()
    {
        return statusNode;
    }
}
