/*
 * Moves a job along its workflow. processJobWorkFlow picks the next action, checks it against the
 * multiple-job rule, and then either asks the listener for confirmation or calls doAction.
 * doAction asks the listener for any form values first. Once values are given, it records the
 * action as current, saves the status through JobManager, and stamps the completion time when the
 * action completes the job. Results reach the caller only through listener callbacks.
 */
package com.fenvovel.tnt.job;

import com.fenvovel.tnt.R;
import com.fenvovel.tnt.datatypes.TxNode;
import com.fenvovel.tnt.properties.UserPropertiesManager;
import com.fenvovel.tnt.util.TimeUtil;
import com.fenvovel.tnt.util.Util;

public class WorkFlowManager
{

    public interface WorkFlowListener
    {
        public void showError(String error);

        public void changedAction();

        public void doActionForm(JobAction action, TxNode formNode);

        public void showActionConfirm(JobAction action);
    }

    static void processJobWorkFlow(Job job, long actionID, WorkFlowListener listener)
    {
        JobAction nextAction = null;

        if (job.getCurrentAction() == null)
        {
            // With no current action yet, the job's own next action is taken and actionID is
            // ignored.
            nextAction = job.getNextAction();
        }
        else
        {
            nextAction = job.getCurrentAction().getSubActionByID(actionID);
        }

        if (nextAction != null)
        {

            if (isProcessAllowed(nextAction, job))
            {
                if (nextAction.hasCofirm())
                {

                    listener.showActionConfirm(nextAction);
                }
                else
                {
                    doAction(job, nextAction, null, listener);
                }
            }
            else
            {
                listener.showError(Util.getString(R.string.ALERT_MULTIPLE_JOBS_FORBIDDEN));
            }
        }
    }

    static boolean isProcessAllowed(JobAction nextAction, Job job)
    {
        // Allowed when multiple jobs are permitted, when the action is neither start nor transit,
        // or when no other job is running.
        return UserPropertiesManager.getInstance().isAllowMultipleJob()
            || (nextAction != null && nextAction.getID() != Job.STATUS_VAL_STARTED && nextAction.getID() != Job.STATUS_VAL_IN_TRANSIT)
            || !JobManager.getInstance().isOtherJobRunnig(job.getId());

    }

    static void doAction(Job job, JobAction action, TxNode actionFormValue, WorkFlowListener listener)
    {
        // Runs only for a non-null action on a job whose completion time is negative. In other
        // cases only changedAction fires.
        if (action != null && job.getCompleteTime() < 0)
        {

            if (job.getStatus() == action.getID())
            {
                // An action equal to the current status returns early, without a changedAction
                // callback.
                return;
            }

            if (action.getForms() != null && (actionFormValue == null || actionFormValue.childrenSize() == 0))
            {
                // Until form values are given, the job is neither changed nor saved; the values
                // come in on a later call.
                listener.doActionForm(action, action.getForms());
            }
            else
            {
                job.setCurrentAction(action);

                if (JobManager.getInstance().saveJobStatus(job, action, action.getID(), actionFormValue, null))
                {
                    // The completion time is set only after a successful save of the completed
                    // status, and the job status is then updated again.
                    if (action.getID() == Job.STATUS_VAL_COMPLETED)
                    {
                        job.setCompleteTime(TimeUtil.getSyncTime());
                        JobManager.getInstance().updateJobStatus(job);
                    }
                }
            }
        }

        listener.changedAction();
    }
}
