/*
 * Reads one step of a job workflow from a TxNode. Value 0 is the type, value 1 the ID, optional
 * value 2 the confirm flag and message 0 the name; each child is either a form holder (type
 * TYPE_FORM) or a follow-up action. getSubActions wraps the non-form children as new JobAction
 * objects that share the same WorkFlow, and when there are none it asks the WorkFlow what follows.
 * getSubActionsName and getSubActionByID build on that list.
 */
package com.fenvovel.tnt.job;

import com.fenvovel.tnt.datatypes.TxNode;

import java.util.Vector;

public class JobAction
{
    /*type list*/
    public static final byte TYPE_COMPLETE = 26;
    public static final byte TYPE_FORM = 30;

    public static final byte MSG_ACTION_NAME = 0;
    public static final byte VAL_ACTION_ID = 1;
    /*has confirm or not*/
    public static final byte VAL_CONFIRM_FLAG = 2;
    public static final byte VAL_TYPE_ID = 0;

    private WorkFlow jobFlow;
    private TxNode actionNode;
    private String name;
    private int type = -1;
    private long id = -1;
    private boolean hasConfirm;
    private TxNode forms;

    public JobAction(WorkFlow jobFlow, TxNode node)
    {
        this.jobFlow = jobFlow;
        this.actionNode = node;

        if (node != null)
        {
            this.type = (int) node.valueAt(VAL_TYPE_ID);
            this.id = node.valueAt(VAL_ACTION_ID);
            name = node.msgAt(MSG_ACTION_NAME);
            hasConfirm = false;

            // An explicit third value decides confirmation; without it, only TYPE_COMPLETE actions
            // confirm.
            if (node.getValuesCount() > 2)
            {
                hasConfirm = node.valueAt(VAL_CONFIRM_FLAG) == 1 ? true : false;
            }
            //if node is complete, confirm it by default
            else if (TYPE_COMPLETE == type)
            {
                hasConfirm = true;
            }
            //get form node if there are forms
            if (actionNode.childrenSize() > 0)
            {
                // The first child of a form-type child becomes the forms node. If several children
                // are forms, the last one wins; forms stays null when there is none.
                for (int i = 0; i < actionNode.childrenSize(); i++)
                {
                    if (actionNode.childAt(i).valueAt(VAL_TYPE_ID) == JobAction.TYPE_FORM)
                    {
                        forms = actionNode.childAt(i).childAt(0);
                    }
                }
            }
        }
    }

    public String getName()
    {
        return name;
    }

    public long getID()
    {
        return id;
    }

    public int getType()
    {
        return type;
    }

    public boolean hasCofirm()
    {
        return hasConfirm;
    }

    /*get name of sub actions*/
    public String[] getSubActionsName()
    {
        // Names come out in the same order as getSubActions.
        Vector<JobAction> vec = getSubActions();
        String[] names = new String[vec.size()];

        for (int i = 0; i < vec.size(); i++)
        {
            names[i] = vec.elementAt(i).getName();
        }
        return names;
    }

    /*get all sub actions*/
    public Vector<JobAction> getSubActions()
    {
        Vector<JobAction> actions = new Vector<JobAction>();

        if (actionNode != null)
        {
            if (actionNode.childrenSize() > 0)
            {
                for (int i = 0; i < actionNode.childrenSize(); i++)
                {
                    //ignore form node
                    if (!(actionNode.childAt(i).valueAt(VAL_TYPE_ID) == JobAction.TYPE_FORM))
                    {
                        actions.addElement(new JobAction(jobFlow, actionNode.childAt(i)));
                    }
                }
            }
            /*there is no sub action in this action, try to get from next actions*/
            if (actions.size() == 0)
            {
                // With no children, the step looks itself up in the workflow by its own ID (value
                // 1). A workflow entry of a different type supplies its own sub-actions, and one
                // of the same type leads to the complete action. The complete action itself is
                // followed only by itself.
                if (actionNode.valueAt(1) != jobFlow.getCompleteAction().getID())
                {
                    JobAction start = jobFlow.getActionByID(actionNode.valueAt(1));

                    //if this action has different type with parent action, ignore it
                    if (start.getType() != this.getType())
                    {
                        actions = start.getSubActions();
                    }
                    else
                    {
                        actions.addElement(jobFlow.getCompleteAction());
                    }
                }
                else
                {
                    actions.addElement(jobFlow.getCompleteAction());
                }
            }
        }
        return actions;
    }

    public TxNode getForms()
    {
        return forms;
    }

    //get sub action by action ID
    public JobAction getSubActionByID(long actionID)
    {
        // getSubActions builds new objects on every call, so a match is a fresh instance; null is
        // returned when no sub-action has the ID.
        Vector<JobAction> actions = getSubActions();
        int size = actions.size();
        JobAction tempAction;
        for (int i = 0; i < size; i++)
        {
            tempAction = actions.get(i);
            if (actionID == tempAction.getID())
            {
                return tempAction;
            }
        }
        return null;
    }
}
