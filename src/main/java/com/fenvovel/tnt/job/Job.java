/*
 * Wraps a job TxNode and reads and writes its fields by fixed positions. Numeric values hold the
 * action type, flags, template id, expiry, scheduled time, job id and accept/reject flag; messages
 * hold the customer id, name and display time; children hold the description, addresses, free
 * forms and a status child. The constructor makes sure a status child exists and that message 2
 * holds a formatted time. setWorkFlow links the job to its WorkFlow and sets the next action (and,
 * once started, the current one) from the stored status. actionHasForms uses those actions to tell
 * whether a step needs forms.
 */
package com.fenvovel.tnt.job;

import com.fenvovel.tnt.datatypes.TxNode;
import com.fenvovel.tnt.form.NestedNode;
import com.fenvovel.tnt.util.TimeUtil;

/**
 * Wraps a job task node and provides job attribute accessor functions.
 */
public class Job extends NestedNode
{
    /**
     * Child positions in the job node, used with childAt; for example FORM_DESC 5 is the
     * description node.
     */
    public static final byte FORM_ATTR = 0;
    public static final byte FORM_TRANSIT = 1;
    public static final byte FORM_START = 2;
    public static final byte FORM_END = 3;
    public static final byte FORM_ADDR_INFO = 4;
    public static final byte FORM_DESC = 5;
    public static final byte FORM_FREE = 6;

    // job flow statuses
    public static final byte STATUS_VAL_NEW = 1;
    public static final byte STATUS_VAL_ASSIGN = 2;
    public static final byte STATUS_VAL_RECEIVE = 4;
    public static final byte STATUS_VAL_READ = 5;
    public static final byte STATUS_VAL_IN_TRANSIT = 6;
    public static final byte STATUS_VAL_TRANSIT_SUSPENDED = 7;
    public static final byte STATUS_VAL_STARTED = 8;
    public static final byte STATUS_VAL_JOB_SUSPENDED = 9;
    public static final byte STATUS_VAL_COMPLETED = 10;
    public static final byte STATUS_VAL_ACCEPT = 12;
    public static final byte STATUS_VAL_REJECT = 13;

    private static final byte PROPERTY_STATUS = 0;
    private static final byte PROPERTY_READ_TIME = 1;
    private static final byte PROPERTY_COMPLETE_TIME = 2;
    public static final String SELF = "Self";
    public static final byte WORKFLOW = 7;
    private static final byte STATUS = 1;
    /**
     * Child position of the status node, fixed in the constructor; the read-time and complete-time
     * methods use it, while getStatus and setStatus search again.
     */
    private int statusIndex = -1;
    // whether the job status has been updated
    private boolean isUpdated = false;

    /**
     * Positions in the node's numeric values, read by the getters below; when VAL_SCHEDULED_TIME
     * is 0 or -1, VAL_JOB_ID is used for display instead.
     */
    protected static final byte VAL_ACTION_TYPE = 0;
    protected static final byte VAL_IS_FROM_SERVER = 1;
    protected static final byte VAL_STATUS_NUMBER = 2;
    protected static final byte VAL_ALLOW_IN_TRANSIT = 3;
    protected static final byte VAL_ALLOW_IN_JOB = 4;
    protected static final byte VAL_TEMPLATE_ID = 5;
    protected static final byte VAL_EXPIRE_PERIOD = 6;
    protected static final byte VAL_SCHEDULED_TIME = 7;
    protected static final byte VAL_JOB_ID = 8;
    protected static final byte VAL_ACCEPT_REJECT = 9;

    /**
     * Positions in the node's messages.
     */
    protected static final byte JOB_MSG_CUST_ID = 0;
    protected static final byte JOB_MSG_NAME = 1;
    protected static final byte JOB_MSG_TIME = 2;
    private JobAction action;
    private JobAction nextAction;

    /**
     * Set false when the job is built; as a package-private field it can only be changed by code
     * in this package.
     */
    boolean isExpiredByServer;

    public boolean isUpdated()
    {
        return isUpdated;
    }

    public void setUpdated(boolean isUpdated)
    {
        this.isUpdated = isUpdated;
    }

    public boolean isExpiredByServer()
    {
        return isExpiredByServer;
    }

    public Job(TxNode node)
    {
        super(node);
        int index = -1;
        int size = this.node.childrenSize();

        if (size > 0)
        {
            // The status child is the first child whose first value is 1; its message 0 is the
            // status code, message 1 the read time and message 2 the complete time.
            for (int i = 0; i < size; i++)
            {
                //find the status child
                if (this.node.childAt(i).getValuesCount() > 0 && this.node.childAt(i).valueAt(0) == 1)
                {
                    index = i;
                    break;
                }
            }
            statusIndex = index;
        }

        // With no status child, one is added. It starts at NEW when the job carries the
        // accept/reject flag (value 9 equal to 1, checked only when there are at least 10 values),
        // and at ASSIGN otherwise.
        if (index == -1)
        {
            TxNode status = new TxNode();
            status.addValue(1);
            if (this.node.getValuesCount() >= 10 && this.node.valueAt(VAL_ACCEPT_REJECT) == 1)
            {
                status.addMsg("" + STATUS_VAL_NEW);
            }
            else
            {
                status.addMsg("" + STATUS_VAL_ASSIGN);
            }
            this.node.addChild(status);

            // The new child is appended last, so its index is the size minus one.
            statusIndex = this.node.childrenSize() - 1;
        }
        //Set scheduled time
        long time = this.node.valueAt(VAL_SCHEDULED_TIME);

        //Scheduled time is "0" or "-1", fall back to value 8
        if (time == 0 || time == -1)
        {
            time = this.node.valueAt(VAL_JOB_ID);
        }

        int msgSize = this.node.msgsSize();

        // Message 2 is the display time. An existing one is overwritten with the formatted time
        // unless it is Self, and a job with exactly two messages gets it appended; jobs with fewer
        // messages are left unchanged.
        if (msgSize > 2)
        {
            if (!this.node.msgAt(2).equals(Job.SELF))
            {
                this.node.setMsgAt(TimeUtil.getDefaultTimeFormat(time), 2);
            }
        }
        else if (msgSize == 2)
        {
            this.node.addMsg(TimeUtil.getDefaultTimeFormat(time));
        }

        isExpiredByServer = false;
    }

    public String getJobMsgTime()
    {
        // Recomputes the time from the values instead of reading message 2, so the result is a
        // formatted time even when message 2 is Self.
        long scheduledTime = node.valueAt(VAL_SCHEDULED_TIME);
        if (scheduledTime == 0 || scheduledTime == -1)
        {
            scheduledTime = node.valueAt(VAL_JOB_ID);
        }
        return TimeUtil.getDefaultTimeFormat(scheduledTime);
    }

    public String getJobMsgName()
    {
        return node.msgAt(JOB_MSG_NAME);
    }

    public String getJobMsgCustId()
    {
        return node.msgAt(JOB_MSG_CUST_ID);
    }

    public void setStatus(long statusByte)
    {
        // Finds the status child by searching rather than through statusIndex, then replaces its
        // message 0 with the decimal code; nothing happens when no child has first value 1.
        int index = -1;

        int size = node.childrenSize();

        if (size > 0)
        {
            for (int i = 0; i < size; i++)
            {
                if (node.childAt(i).getValuesCount() > 0 && node.childAt(i).valueAt(0) == 1)
                {
                    index = i;
                    break;
                }
            }
        }
        if (index != -1)
        {
            TxNode status = node.childAt(index);
            if (node.childrenSize() > 0)
                status.setMsgAt("" + statusByte, 0);
        }

    }

    public long getStatus()
    {
        int index = -1;
        int size = node.childrenSize();
        if (size > 0)
        {
            for (int i = 0; i < size; i++)
            {
                if (node.childAt(i).getValuesCount() > 0 && node.childAt(i).valueAt(0) == 1)
                {
                    index = i;
                    break;
                }
            }

            if (index != -1)
            {
                // Message 0 must hold a decimal number, so "8" gives STATUS_VAL_STARTED; -1 means
                // no status child was found.
                return Long.parseLong(node.childAt(index).msgAt(0));
            }
        }
        return -1;
    }

    /**
     * get the description of the job
     * 
     * @return the description string
     */
    public String getJobDescription()
    {
        String desc;
        TxNode dNode = node.childAt(FORM_DESC);

        if (dNode == null || dNode.msgsSize() <= 0)
            desc = "";
        else
            desc = dNode.msgAt(0).trim();
        return desc;
    }

    /**
     * get the job address information
     * 
     * @return a address node which contains the necessary address information, like address, name, and etc.
     */
    public TxNode getJobAddresses()
    {
        return node.childAt(FORM_ADDR_INFO);
    }

    public TxNode getJobFreeForms()
    {
        return node.childAt(FORM_FREE);
    }

    /**
     * get all the job attributes, currently, the job attributes are saved separately, this function put them together and return the new
     * modified attribute list
     * 
     * @return a node contains the attribute list, if the job has no attributes, return the array with size 0
     */
    public TxNode getJobAttributes()
    {
        int size;
        TxNode dNode;

        TxNode attributesNode = new TxNode();
        dNode = node.childAt(FORM_DESC);
        if (dNode == null || dNode.msgsSize() == 0)
        {
            return attributesNode;
        }
        else
        {
            size = dNode.msgsSize();
            // Description messages after index 0 are read as name/value pairs: with 5 messages,
            // pairs (1,2) and (3,4) become two children of two messages each.
            for (int i = 1; i < size; i += 2)
            {
                TxNode attrNode = new TxNode();
                attrNode.addMsg(dNode.msgAt(i));
                attrNode.addMsg(dNode.msgAt(i + 1));
                attributesNode.addChild(attrNode);
            }
        }

        return attributesNode;
    }

    public long getActionType()
    {
        return node.valueAt(VAL_ACTION_TYPE);
    }

    @Override
    public long getId()
    {
        return node.valueAt(VAL_JOB_ID);
    }

    public long getScheduledTime()
    {
        return node.valueAt(VAL_SCHEDULED_TIME);
    }

    public long getExpirePeriod()
    {
        return node.valueAt(VAL_EXPIRE_PERIOD);
    }

    public long getTemplateId()
    {
        return node.valueAt(VAL_TEMPLATE_ID);
    }

    public long getAllowInJob()
    {
        return node.valueAt(VAL_ALLOW_IN_JOB);
    }

    public long getAllowInTransit()
    {
        return node.valueAt(VAL_ALLOW_IN_TRANSIT);
    }

    public long getStatusNumber()
    {
        return node.valueAt(VAL_STATUS_NUMBER);
    }

    public long getIsFromServer()
    {
        return node.valueAt(VAL_IS_FROM_SERVER);
    }

    public void setReadTime(long readTime)
    {
        if (statusIndex >= 0)
        {
            TxNode status = node.childAt(statusIndex);

            // The read time is appended only while the status child holds just the status code, so
            // a second call is ignored.
            if (status.msgsSize() == 1)
            {
                status.addMsg("" + readTime);
            }
        }
    }

    public void setCompleteTime(long completeTime)
    {
        if (statusIndex >= 0)
        {
            TxNode status = node.childAt(statusIndex);

            // Appends only when exactly the code and the read time are present, so setReadTime has
            // to run first or the complete time is dropped.
            if (status.msgsSize() == 2)
            {
                status.addMsg("" + completeTime);
            }
        }
    }

    public long getReadTime()
    {
        // Stored times are parsed as longs; -1 is returned when none is stored or there is no
        // status index.
        if (statusIndex >= 0)
        {
            TxNode status = node.childAt(statusIndex);

            if (status.msgsSize() > 1)
            {
                return Long.parseLong(status.msgAt(1));
            }
        }

        return -1;
    }

    public long getCompleteTime()
    {
        if (statusIndex >= 0)
        {
            TxNode status = node.childAt(statusIndex);

            if (status.msgsSize() > 2)
            {
                return Long.parseLong(status.msgAt(2));
            }
        }

        return -1;
    }

    public int getReciveTime()
    {
        return 0;
    }

    @Override
    public String getName()
    {
        // Falls back to an empty string when the node is null or has fewer than two messages.
        return node != null && node.msgsSize() > 1 ? node.msgAt(1) : "";
    }

    @Override
    public NestedNode getSubByIndex(int index)
    {
        return null;
    }

    public long getIsAcceptReject()
    {
        return node.valueAt(VAL_ACCEPT_REJECT);

    }

    public JobAction getCurrentAction()
    {
        return action;
    }

    public void setCurrentAction(JobAction action)
    {
        this.action = action;
    }

    public void setNextAction(JobAction action)
    {
        this.nextAction = action;
    }

    public JobAction getNextAction()
    {
        return nextAction;
    }

    public boolean actionHasForms(long actionID)
    {
        JobAction action = null;
        // Accept and reject steps never count as having forms. Until a current action exists, the
        // next action (the workflow's start action after setWorkFlow) is checked, whatever
        // actionID is. After that, actionID is looked up among the current action's sub-actions.
        if (actionID != STATUS_VAL_ACCEPT && actionID != STATUS_VAL_REJECT)
        {
            if (this.getCurrentAction() == null)
            {
                action = this.getNextAction();
            }
            else
            {
                action = this.getCurrentAction().getSubActionByID(actionID);
            }
            return action != null && action.getForms() != null;
        }
        else
        {
            return false;
        }
    }

    public void reject(String comment)
    {
        // The comment is appended as the last message, which is where getRejectComment reads it.
        node.addMsg(comment);
    }

    public String getRejectComment()
    {
        // Returns whatever message is last, so before reject it returns some other field.
        return node.msgsSize() > 0 ? node.msgAt(node.msgsSize() - 1) : "";
    }

    public void setWorkFlow(TxNode flow)
    {
        WorkFlow workflow = new WorkFlow(flow);

        if (workflow != null)
        {
            // Status codes double as workflow action IDs. A job not yet started points its next
            // action at the start action and leaves the current action unchanged. Status 8, by
            // contrast, makes the action with ID 8 both current and next.
            long status = getStatus();

            if (isNotStarted(status))
            {
                nextAction = workflow.getStartAction();
            }
            else
            {
                nextAction = workflow.getActionByID(status);
                action = nextAction;
            }
        }
    }

    public static boolean isNotStarted(long status)
    {
        // NEW, ASSIGN and ACCEPT count as not started; every other code, including READ and
        // RECEIVE, counts as started.
        return status == STATUS_VAL_NEW || status == STATUS_VAL_ASSIGN || status == STATUS_VAL_ACCEPT;
    }
}
