/*
 * Wraps an action tree such as the one JobUtil.generateWorkFlow builds. Root child 0 becomes the
 * start action and child 1 the complete action. getActionByID checks the complete action first,
 * then walks the tree depth-first for a node whose value 1 equals the ID. The match is kept in
 * actionNode and returned wrapped in a new JobAction.
 */
package com.fenvovel.tnt.job;

import com.fenvovel.tnt.datatypes.TxNode;

public class WorkFlow
{

    public static final byte VAL_FLOW_ID = 0;

    public static final byte MSG_FLOW_NAME = 0;

    private static final byte START_ACTION_INDEX = 0;

    private static final byte COMPLETE_ACTION_INDEX = 1;

    private TxNode flowNode;
    
    /**
     * Holds the match from the latest getActionByID search; it is reset to null at the start of
     * each search.
     */
    private TxNode actionNode;

    private JobAction startAction;

    private JobAction completeAction;

    public WorkFlow(TxNode flowNode)
    {
        this.flowNode = flowNode;
        if (flowNode != null)
        {
            if (flowNode.childrenSize() > 0)
            {
                startAction = new JobAction(this, flowNode.childAt(START_ACTION_INDEX));
            }

            if (flowNode.childrenSize() > 1)
            {
                completeAction = new JobAction(this, flowNode.childAt(COMPLETE_ACTION_INDEX));
            }
        }
    }

    public long getFlowID()
    {
        return flowNode != null ? flowNode.valueAt(VAL_FLOW_ID) : -1;
    }

    public String getName()
    {
        return flowNode != null ? flowNode.msgAt(MSG_FLOW_NAME) : null;
    }

    public JobAction getActionByID(long actionID)
    {
        actionNode = null;
        if (flowNode != null)
        {
            if (getCompleteAction() != null && getCompleteAction().getID() == actionID)
            {
                return getCompleteAction();
            }

            traveTree(flowNode, actionID);
        }

        return actionNode != null ? new JobAction(this, actionNode) : null;
    }

    private void traveTree(TxNode node, long actionid)
    {
        // A matching node's children are not searched, and the walk does not stop at a match, so
        // the last match in depth-first order wins.
        if (node.getValuesCount() > 1 && node.valueAt(1) == actionid)
        {
            actionNode = node;
        }
        else if (node.childrenSize() > 0)
        {
            for (int i = 0; i < node.childrenSize(); i++)
            {
                // A child that is its own parent is skipped, which avoids recursing straight back
                // into the same node.
                if (node != node.childAt(i))
                {
                    traveTree(node.childAt(i), actionid);
                }
            }
        }
    }

    public JobAction getStartAction()
    {
        return startAction;
    }

    public JobAction getCompleteAction()
    {
        return completeAction;
    }
}
