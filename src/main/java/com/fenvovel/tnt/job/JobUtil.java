/*
 * Static job helpers: building a job's action tree from its status and form nodes, mapping
 * statuses to colors, text and icons, ordering job lists and templates, copying attribute answers
 * into a new job node, and checking expiry. In the built action trees each node keeps an event or
 * type as value 0, the target status as value 1 and a label as message 0. Its children are the
 * actions that may follow it. appendForms hangs form nodes under an action as type-form children.
 * sortList groups jobs and orders each group with the comparator from getComparator, through sort.
 */
package com.fenvovel.tnt.job;

import com.fenvovel.tnt.R;
import com.fenvovel.tnt.datatypes.TxNode;
import com.fenvovel.tnt.event.EventHandlerBase;
import com.fenvovel.tnt.form.Field;
import com.fenvovel.tnt.log.Logger;
import com.fenvovel.tnt.timecard.TimecardManager;
import com.fenvovel.tnt.util.TimeUtil;
import com.fenvovel.tnt.util.Util;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

class JobUtil
{
    /**
     * Builds the tree that WorkFlow reads. The root has value 0 and a null message; its child 0 is
     * the first action and its child 1 is the complete action. Only the last digit of the status
     * number matters: 13 % 10 = 3, for example, takes the transit branch.
     */
    static TxNode generateWorkFlow(Job job)
    {

        long statusNum = job.getStatusNumber() % 10;

        TxNode workFlowNode = null;
        // A last digit of 4 reuses the workflow node stored in the job instead of building one.
        if (statusNum == 4)
        {
            workFlowNode = job.getNode().childAt(Job.WORKFLOW);

        }
        else
        {

            workFlowNode = new TxNode();
            workFlowNode.addValue(0L);
            workFlowNode.addMsg(null);

            TxNode completeJobNode = null;

            TxNode startJobNode = new TxNode();
            startJobNode.addValue(EventHandlerBase.EVENT_JOB_STARTED);
            startJobNode.addValue(Job.STATUS_VAL_STARTED);
            startJobNode.addMsg(Util.getString(R.string.ACTION_START_JOB));
            appendForms(startJobNode, job.getNode().childAt(Job.FORM_START));

            completeJobNode = new TxNode();
            completeJobNode.addValue(JobAction.TYPE_COMPLETE);
            completeJobNode.addValue(Job.STATUS_VAL_COMPLETED);
            completeJobNode.addMsg(Util.getString(R.string.ACTION_COMPLETE_JOB));
            appendForms(completeJobNode, job.getNode().childAt(Job.FORM_END));

            // Completing follows starting, so the complete node hangs under the start node.
            startJobNode.addChild(completeJobNode);

            // start job can suspend job
            if (job.getAllowInJob() == 1)
            {
                TxNode suspendJobNode = new TxNode();
                suspendJobNode.addValue(EventHandlerBase.EVENT_JOB_SUSPENDED);
                suspendJobNode.addValue(Job.STATUS_VAL_JOB_SUSPENDED);
                suspendJobNode.addMsg(Util.getString(R.string.ACTION_SUSPEND_JOB));
                startJobNode.addChild(suspendJobNode);

                TxNode resumeJobNode = new TxNode();
                resumeJobNode.addValue(EventHandlerBase.EVENT_JOB_RESUMED);
                // Resuming a suspended job returns it to the started status, not to a status of
                // its own.
                resumeJobNode.addValue(Job.STATUS_VAL_STARTED);
                resumeJobNode.addMsg(Util.getString(R.string.ACTION_RESUME_JOB));
                suspendJobNode.addChild(resumeJobNode);
            }

            // job can start from transit job
            if (statusNum == 3)
            {
                TxNode startTransitNode = new TxNode();
                startTransitNode.addValue(EventHandlerBase.EVENT_TRANSIT_STARTED);
                startTransitNode.addValue(Job.STATUS_VAL_IN_TRANSIT);
                startTransitNode.addMsg(Util.getString(R.string.ACTION_START_TRANSIT_JOB));
                // Along this path the transit action leads to the job start, so the job is started
                // from transit.
                startTransitNode.addChild(startJobNode);
                appendForms(startTransitNode, job.getNode().childAt(Job.FORM_TRANSIT));
                // job can suspend transit action
                if (job.getAllowInTransit() == 1)
                {
                    TxNode suspendTransitNode = new TxNode();
                    suspendTransitNode.addValue(EventHandlerBase.EVENT_TRANSIT_SUSPENDED);
                    suspendTransitNode.addValue(Job.STATUS_VAL_TRANSIT_SUSPENDED);
                    suspendTransitNode.addMsg(Util.getString(R.string.ACTION_SUSPEND_TRANSIT_JOB));

                    TxNode resumeTransitNode = new TxNode();
                    resumeTransitNode.addValue(EventHandlerBase.EVENT_TRANSIT_RESUMED);
                    // Resuming transit returns the status to in-transit.
                    resumeTransitNode.addValue(Job.STATUS_VAL_IN_TRANSIT);
                    resumeTransitNode.addMsg(Util.getString(R.string.ACTION_RESUME_TRANSIT_JOB));

                    startTransitNode.addChild(suspendTransitNode);
                    suspendTransitNode.addChild(resumeTransitNode);
                }

                workFlowNode.addChild(startTransitNode);
            }
            else if (statusNum == 2)
            {
                workFlowNode.addChild(startJobNode);
            }
            else
            {
                // With a last digit other than 2 or 3, the first action is completion itself, so
                // both root children are the same complete node.
                workFlowNode.addChild(completeJobNode);
            }
            // Always added as child 1, which WorkFlow takes as the complete action.
            workFlowNode.addChild(completeJobNode);
        }

        return workFlowNode;
    }

    private static void appendForms(TxNode sourceNode, TxNode formNode)
    {
        // A null form node, or one with no children, adds nothing, so an action without forms gets
        // no form child.
        if (formNode != null && formNode.childrenSize() > 0)
        {
            TxNode tempNode = new TxNode();
            tempNode.addValue(JobAction.TYPE_FORM);
            tempNode.addChild(formNode);
            sourceNode.addChild(tempNode);
        }

    }

    /**
     * White for not-started, accepted, rejected and completed jobs, red for either suspended
     * state, and green for started, in-transit and any status not listed.
     */
    static int getJobStatusColor(Job job)
    {
        int statusColor;
        switch ((int) job.getStatus())
        {
        case Job.STATUS_VAL_NEW:
        case Job.STATUS_VAL_ASSIGN:
        case Job.STATUS_VAL_RECEIVE:
        case Job.STATUS_VAL_READ:
        case Job.STATUS_VAL_COMPLETED:
        case Job.STATUS_VAL_ACCEPT:
        case Job.STATUS_VAL_REJECT:
            statusColor = Util.getColor(R.color.white);
            break;

        case Job.STATUS_VAL_IN_TRANSIT:
        case Job.STATUS_VAL_STARTED:
            statusColor = Util.getColor(R.color.green);

            break;
        case Job.STATUS_VAL_TRANSIT_SUSPENDED:
        case Job.STATUS_VAL_JOB_SUSPENDED:
            statusColor = Util.getColor(R.color.red);

            break;

        default:
            statusColor = Util.getColor(R.color.green);
            break;
        }

        return statusColor;
    }

    static String getJobStatusString(Job job)
    {
        // -1 marks a status with no listed text.
        int statusID = -1;

        int jobStatus = (int) job.getStatus();

        switch (jobStatus)
        {
        case Job.STATUS_VAL_IN_TRANSIT:
            statusID = R.string.JOB_STATUS_IN_TRANSIT;
            break;

        case Job.STATUS_VAL_STARTED:
            statusID = R.string.JOB_STATUS_STARTED;
            break;

        case Job.STATUS_VAL_JOB_SUSPENDED:
            statusID = R.string.JOB_STATUS_SUSPENDED;
            break;

        case Job.STATUS_VAL_COMPLETED:
            statusID = R.string.JOB_STATUS_COMPLETED;
            break;

        case Job.STATUS_VAL_ACCEPT:
            statusID = R.string.JOB_STATUS_ACCEPTED;
            break;

        case Job.STATUS_VAL_NEW:
        case Job.STATUS_VAL_ASSIGN:
        case Job.STATUS_VAL_RECEIVE:
        case Job.STATUS_VAL_READ:
            statusID = R.string.JOB_STATUS_NOT_STARTED;
            break;

        case Job.STATUS_VAL_REJECT:
            statusID = R.string.JOB_STATUS_REJECTED;
            break;

        case Job.STATUS_VAL_TRANSIT_SUSPENDED:
            statusID = R.string.JOB_STATUS_TRANSIT_SUSPENDED;
            break;

        default:
            break;
        }

        // Unlisted statuses above 1000 read as started, and other unlisted statuses give an empty
        // string. For example, 1005 shows the started text, and 7 shows nothing.
        return statusID > 0 ? Util.getString(statusID) : (jobStatus > 1000 ? Util.getString(R.string.JOB_STATUS_STARTED) : "");
    }

    static TxNode isExistForm(TxNode jobNode)
    {
        // Child 0 counts only when it has children; a missing or empty child gives null.
        TxNode formNode = jobNode.childAt(0);

        if (formNode != null && formNode.childrenSize() > 0)
        {
            return formNode;
        }

        return null;

    }

    static Vector<Job> sort(Vector<Job> jobsVector)
    {
        // The vector is sorted in place and returned; null is passed back unchanged.
        if (jobsVector != null)
        {
            Collections.sort(jobsVector, getComparator());
        }

        return jobsVector;
    }

    /**
     * If both jobs have a positive completion time, the later completion sorts first. Otherwise
     * jobs sort by ascending scheduled time, and a scheduled time of 0 or -1 is replaced by the job
     * id. For example, scheduled 0 with id 42 sorts before scheduled 100. Equal keys return 0.
     */
    static Comparator<Job> getComparator()
    {
        Comparator<Job> jobComparator = new Comparator<Job>()
        {
            @Override
            public int compare(Job obj1, Job obj2)
            {
                int comparType;
                if (obj1 == obj2)
                {
                    comparType = 0;
                }
                else if (obj1.getCompleteTime() > 0 && obj2.getCompleteTime() > 0)
                {
                    if (obj1.getCompleteTime() > obj2.getCompleteTime())
                    {
                        comparType = -1;
                    }
                    else if (obj1.getCompleteTime() < obj2.getCompleteTime())
                    {
                        comparType = 1;
                    }
                    else
                    {
                        comparType = 0;
                    }
                }
                else
                {
                    // Also reached when only one of the two jobs has a positive completion time,
                    // so completed and pending jobs are then compared by their scheduled times.
                    long time1 = obj1.getScheduledTime();
                    if (time1 == 0 || time1 == -1)
                    {
                        time1 = obj1.getId();
                    }

                    long time2 = obj2.getScheduledTime();
                    if (time2 == 0 || time2 == -1)
                    {
                        time2 = obj2.getId();
                    }

                    if (time1 > time2)
                    {
                        comparType = 1;
                    }
                    else if (time1 < time2)
                    {
                        comparType = -1;
                    }
                    else
                    {
                        comparType = 0;
                    }
                }
                return comparType;
            }

        };

        return jobComparator;
    }

    static void sortList(Vector<Job> jobList)
    {
        if (jobList == null || jobList.size() == 0)
        {
            return;
        }

        Vector<Job> incompleteSelfJobs = new Vector<Job>();// include all job status except complete and reject, created
                                                           // by yourself
        Vector<Job> incompleteServerJobs = new Vector<Job>();// include all job status except complete and reject,
                                                             // created by server
        Vector<Job> completedJobs = new Vector<Job>();
        Vector<Job> rejectJobs = new Vector<Job>();

        // Each job goes into one of four groups, and each group keeps the input order until it is
        // sorted.
        int jobSize = jobList.size();
        for (int i = 0; i < jobSize; i++)
        {
            Job temp = jobList.elementAt(i);
            if (Job.STATUS_VAL_COMPLETED == temp.getStatus())
            {
                completedJobs.addElement(temp);
            }
            else if (Job.STATUS_VAL_REJECT == temp.getStatus())
            {
                rejectJobs.addElement(temp);
            }
            else
            {
                if (temp.getIsFromServer() == 0)
                {
                    incompleteSelfJobs.addElement(temp);
                }
                else
                {
                    incompleteServerJobs.addElement(temp);
                }
            }
        }

        incompleteSelfJobs = sort(incompleteSelfJobs);
        incompleteServerJobs = sort(incompleteServerJobs);
        completedJobs = sort(completedJobs);
        rejectJobs = sort(rejectJobs);

        // The caller's vector is cleared and refilled in place, so its reference now holds the new
        // order: self-created unfinished jobs, server unfinished jobs, completed jobs, then
        // rejected jobs.
        jobList.removeAllElements();

        addToList(jobList, incompleteSelfJobs);
        addToList(jobList, incompleteServerJobs);
        addToList(jobList, completedJobs);
        addToList(jobList, rejectJobs);
    }

    static void addToList(Vector<Job> des, Vector<Job> src)
    {
        int size = src.size();
        for (int i = 0; i < size; i++)
        {
            Job temp = src.elementAt(i);
            des.addElement(temp);
        }
    }

    static boolean isEnableStatusChange()
    {
        // Status changes are blocked only while the timecard manager reports status 1.
        return TimecardManager.getInstance().getStatus() != 1;
    }

    /**
     * Get the number of jobs whose status is 1 or 2 (not yet started) from job list.
     */
    static int getNewJobAmount(Vector<Job> arrayList)
    {
        int amount = 0;
        if (arrayList != null)
        {
            for (int i = 0; i < arrayList.size(); i++)
            {
                Job tempJob = arrayList.elementAt(i);
                // RECEIVE and READ, which other helpers here treat as not started, are not
                // counted.
                if (tempJob.getStatus() == Job.STATUS_VAL_NEW
                        || tempJob.getStatus() == Job.STATUS_VAL_ASSIGN)
                {
                    amount++;
                }
            }
        }
        return amount;
    }

    static void setNewJobAttribute(TxNode newJobNode, TxNode attributeValue)
    {
        // set job attribute
        TxNode jobAttributeForm = newJobNode.childAt(Job.FORM_ATTR).childAt(0);
        TxNode newJobAttribute = newJobNode.childAt(Job.FORM_DESC);
        int count = jobAttributeForm.childrenSize();
        for (int i = 0; i < count; i++)
        {
            // Finds the answer for this field through Util.findChildIndex, keyed by the field's
            // value 1; a negative index means there is no answer, and the field is skipped.
            int index = Util.findChildIndex(attributeValue, jobAttributeForm.childAt(i).valueAt(1), 0);
            if (index >= 0)
            {
                String tempAttribute;
                if (attributeValue.childAt(index).valueAt(1) == Field.FIELD_SINGLE_CHOICE)
                {
                    // A single-choice answer stores the chosen option index as text, and options
                    // start at field message 1 after the label. An answer of "2", for example,
                    // picks msgAt(3). Text that is not a number makes parseInt throw
                    // NumberFormatException.
                    int comboIndex = Integer.parseInt(attributeValue.childAt(index).msgAt(0));
                    tempAttribute = jobAttributeForm.childAt(i).msgAt(comboIndex + 1);
                }
                else
                {
                    tempAttribute = attributeValue.childAt(index).msgAt(0);
                }

                // Field i fills message 2i+1 with its label and 2i+2 with its answer, so field 0
                // uses messages 1 and 2, and field 1 uses 3 and 4. Existing slots are overwritten.
                // addMsg appends at the end, which lands on slot 2i+1 only when the node already
                // holds exactly 2i+1 messages.
                if (newJobAttribute.msgsSize() > i * 2 + 1)
                {
                    newJobAttribute.setMsgAt(jobAttributeForm.childAt(i).msgAt(0), i * 2 + 1);
                }
                else
                {
                    newJobAttribute.addMsg(jobAttributeForm.childAt(i).msgAt(0));
                }

                if (newJobAttribute.msgsSize() > i * 2 + 2)
                {
                    newJobAttribute.setMsgAt(tempAttribute, i * 2 + 2);
                }
                else
                {
                    newJobAttribute.addMsg(tempAttribute);
                }
            }
        }
    }

    static void sortJobTemplates(TxNode jobTemplates)
    {
        if (jobTemplates != null)
        {
            // An in-place exchange sort. Whenever a later child's name sorts before the one at i,
            // the two swap, so names end in ascending order.
            for (int i = 0; i < jobTemplates.childrenSize(); ++i)
            {
                for (int j = i + 1; j < jobTemplates.childrenSize(); ++j)
                {
                    TxNode first = jobTemplates.childAt(j);
                    TxNode second = jobTemplates.childAt(i);

                    if (getTemplateName(first).compareTo(getTemplateName(second)) < 0)
                    {
                        jobTemplates.setChildAt(first, i);
                        jobTemplates.setChildAt(second, j);
                    }
                }
            }
        }
    }

    static String getTemplateName(TxNode template)
    {
        // Lowercased so that template order ignores case; the name is chosen by the same message 3
        // or message 1 rule as the template list rows.
        return template != null && template.msgsSize() > 3 ? template.msgAt(3).toLowerCase()
            : template.msgAt(1).toLowerCase();
    }

    /**
     * check if the job is expired
     */
    static boolean isJobExpired(Job job, int job_expire_period_minutes)
    {
        boolean isExpired = false;
        long completeTime = job.getCompleteTime();
        // Only jobs with a positive completion time can expire; others always return false.
        if (completeTime > 0)
        {
            long expirePeriod = job.getExpirePeriod();
            Logger.debug("expirePeriod: " + expirePeriod, "JobUtil");
            // The period is in minutes and converted to milliseconds. With completion at 1,000,000
            // and a period of 30, for example, the job expires after 1,000,000 + 1,800,000 =
            // 2,800,000.
            long expireTime = completeTime + expirePeriod * 60 * 1000;
            Logger.debug("expireTime: " + expireTime, "JobUtil");
            // An argument of 1 replaces the job's own period with a fixed one minute; any other
            // argument has no effect.
            if (job_expire_period_minutes == 1)
            {
                expireTime = completeTime + 60 * 1000;
            }
            Logger.debug("getSyncTime: " + TimeUtil.getSyncTime(), "JobUtil");
            if (TimeUtil.getSyncTime() > expireTime)
            {
                isExpired = true;
            }
            else
            {
                isExpired = false;
            }
        }
        return isExpired;
    }

    static int getStatusIconResId(Job job)
    {
        // Statuses not listed below keep the started icon.
        int resId = R.drawable.jobstarted;
        switch ((int) job.getStatus())
        {
        case Job.STATUS_VAL_ACCEPT:
            resId = R.drawable.jobaccepted;
            break;
        case Job.STATUS_VAL_IN_TRANSIT:
            resId = R.drawable.jobintransit;
            break;

        case Job.STATUS_VAL_COMPLETED:
            resId = R.drawable.jobcompleted;
            break;

        case Job.STATUS_VAL_REJECT:
            resId = R.drawable.jobrejected;
            break;

        case Job.STATUS_VAL_STARTED:
            resId = R.drawable.jobstarted;
            break;

        case Job.STATUS_VAL_JOB_SUSPENDED:
            resId = R.drawable.jobsuspended;
            break;
        case Job.STATUS_VAL_TRANSIT_SUSPENDED:
            resId = R.drawable.jobtransitsuspended;
            break;
        case Job.STATUS_VAL_NEW:
        case Job.STATUS_VAL_ASSIGN:
        case Job.STATUS_VAL_RECEIVE:
        case Job.STATUS_VAL_READ:
            resId = R.drawable.jobnew;
            break;
        }
        return resId;

    }

}
