/*
 * Shows JobManager's job list and, in the same activity, the detail of one job, switching between
 * two inflated layouts by visibility instead of opening another screen. A tapped row or a refresh
 * goes through showDetail, which selects the job by ID and rebuilds the detail; Back, or a job
 * that is gone, goes through showList. Detail buttons pass isStatusChangeAllowed and then call
 * JobManager (accept, reject) or WorkFlowManager, which gets this activity as its listener. An
 * open form is tied to a workflow action or a free form index, so formResultCallback knows where
 * the filled form goes. Job list changes are only listened to between onResume and onPause.
 */
package com.fenvovel.tnt.job;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvovel.tnt.R;
import com.fenvovel.tnt.datatypes.TxNode;
import com.fenvovel.tnt.event.EventHandlerBase;
import com.fenvovel.tnt.form.Form;
import com.fenvovel.tnt.form.FormManager;
import com.fenvovel.tnt.form.PlainForm;
import com.fenvovel.tnt.framework.TntListActivity;
import com.fenvovel.tnt.help.HelpManager;
import com.fenvovel.tnt.naventry.NavEntryMaiTaiHandler;
import com.fenvovel.tnt.properties.UserPropertiesManager;
import com.fenvovel.tnt.ui.NavDialog;
import com.fenvovel.tnt.ui.TextViewEx;
import com.fenvovel.tnt.util.Util;

import java.util.Vector;

/**
 * Lists the jobs of JobManager. A tapped job is selected and its detail replaces the list on this
 * screen; Back returns to the list. The detail offers Accept and Reject for a new job that needs
 * them, otherwise the job's next workflow actions, and the job's free forms.
 */
public class JobListActivity extends TntListActivity implements JobManager.JobListListener,
        WorkFlowManager.WorkFlowListener
{
    /**
     * Item ID of the options menu entry that onOptionsItemSelected handles itself; other IDs go to
     * the base class.
     */
    private static final int MENU_CREATE_JOB = 0;

    /**
     * Request code of JobRejectActivity, matched in onActivityResult; form results use 101, so the
     * two do not collide.
     */
    private static final int REQUESTCODE_REJECT = 1;

    /**
     * Null until onCreate builds it, which notifyDataSetChanged checks before using it.
     */
    private JobAdapter mAdapter = null;

    private View mListView;

    private View mDetailView;

    /**
     * The job shown in the detail; null while the list is shown.
     */
    private Job mJob;

    /**
     * What the open form belongs to: a workflow action, or else the index of a free form.
     */
    private JobAction mFormAction;

    /**
     * -1 means no free form is open; any other value is the child index in the job's free forms
     * node.
     */
    private int mFreeFormIndex = -1;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setTitle(R.string.TITLE_JOB);
        // Both layouts go into the same root; only one of them is visible at a time.
        mListView = getLayoutInflater().inflate(R.layout.joblist, null);
        setContentView(mListView);
        mDetailView = getLayoutInflater().inflate(R.layout.jobdetail, null);
        setContentView(mDetailView);
        // The detail starts hidden, so the screen opens on the list.
        mDetailView.setVisibility(View.GONE);

        mAdapter = new JobAdapter();
        setListAdapter(mAdapter);
        // mJobClickedHandler is a field initializer, run when the activity is constructed, so it
        // is already set here.
        getListView().setOnItemClickListener(mJobClickedHandler);
    }

    private AdapterView.OnItemClickListener mJobClickedHandler = new AdapterView.OnItemClickListener()
    {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id)
        {
            // Only the job ID is passed on; showDetail looks the job up again, so a row left over
            // from an old list cannot show a stale job.
            showDetail(((Job) mAdapter.getItem(position)).getId());
        }
    };

    /**
     * Holds the Vector from JobManager.getJobList, fetched again on each refresh.
     */
    private class JobAdapter extends BaseAdapter
    {
        /**
         * May be null; getCount then reports 0 rows, so getItem and getView are never reached for
         * it.
         */
        private Vector<Job> mJobs;

        private JobAdapter()
        {
            repopulate();
        }

        private void repopulate()
        {
            mJobs = JobManager.getInstance().getJobList();
        }

        /**
         * Fetching the list before notifying makes every notify call, from this class or from the
         * framework, show JobManager's current list.
         */
        @Override
        public void notifyDataSetChanged()
        {
            repopulate();
            super.notifyDataSetChanged();
        }

        public int getCount()
        {
            return (mJobs != null) ? mJobs.size() : 0;
        }

        public Object getItem(int position)
        {
            return mJobs.get(position);
        }

        public long getItemId(int position)
        {
            // Position serves as the ID, so IDs change whenever the list changes; the click
            // handler relies on the job ID instead.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            View item = convertView;

            // A recycled row keeps its views, and every field below is set again, so nothing from
            // the previous job stays visible.
            if (item == null)
            {
                item = getLayoutInflater().inflate(R.layout.jobitem, parent, false);
            }

            Job job = mJobs.get(position);
            ImageView iv = (ImageView) item.findViewById(R.id.jobitemicon);
            iv.setImageResource(JobUtil.getStatusIconResId(job));

            TextView tv = (TextView) item.findViewById(R.id.jobitemnumber);
            tv.setText(job.getJobMsgCustId());

            tv = (TextView) item.findViewById(R.id.jobitemname);
            tv.setText(job.getJobMsgName());

            tv = (TextView) item.findViewById(R.id.jobitemstatus);
            tv.setText(JobUtil.getJobStatusString(job));
            tv.setTextColor(JobUtil.getJobStatusColor(job));

            tv = (TextView) item.findViewById(R.id.jobdateorstatus);
            tv.setText(job.getJobMsgTime());

            return item;
        }
    }

    /**
     * The single refresh point for the list, used by onResume, showList, refresh and
     * changedAction.
     */
    public void notifyDataSetChanged()
    {
        if (mAdapter != null)
        {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Changes made while paused are missed by the listener, so the list is fetched again here
        // to catch up.
        JobManager.getInstance().addJobListListener(this);
        notifyDataSetChanged();
    }

    @Override
    public void onPause()
    {
        // Removed before the pause completes, so no refresh is posted to a paused screen.
        JobManager.getInstance().removeJobListListener(this);
        super.onPause();
    }

    /**
     * Delegates to refresh, which moves the work onto the UI thread.
     */
    public void updateList()
    {
        refresh();
    }

    @Override
    public void refresh()
    {
        // Posts to the UI thread, because a job delta arrives on the network thread.
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                notifyDataSetChanged();
                // The delta may have replaced or deleted the job shown.
                if (mJob != null)
                {
                    showDetail(mJob.getId());
                }
            }
        });
    }

    @Override
    public void onBackPressed()
    {
        if (mJob != null)
        {
            // While a job's detail is shown, Back returns to the list and keeps the activity open.
            showList();
        }
        else
        {
            super.onBackPressed();
        }
    }

    private void showList()
    {
        // Clearing mJob first stops refresh from reopening the detail and makes the next Back
        // finish the activity.
        mJob = null;
        mDetailView.setVisibility(View.GONE);
        mListView.setVisibility(View.VISIBLE);
        getTitleBar().setTitle(getString(R.string.TITLE_JOB));
        notifyDataSetChanged();
    }

    /**
     * Selects the job, which marks it read, and shows its detail. A job no longer in the list
     * leaves the list shown.
     */
    private void showDetail(long jobId)
    {
        mJob = JobManager.getInstance().selectJob(jobId);
        if (mJob == null)
        {
            showList();
            return;
        }
        mListView.setVisibility(View.GONE);
        mDetailView.setVisibility(View.VISIBLE);
        getTitleBar().setTitle(getString(R.string.TITLE_JOB_DETAIL));
        // updateDetail reads mJob without checking it, so it runs only after the null case has
        // returned above.
        updateDetail();
    }

    /**
     * Fills the detail from mJob. The sections of jobinfo and the action buttons are built anew.
     */
    private void updateDetail()
    {
        TextView tv = (TextView) mDetailView.findViewById(R.id.jobname);
        tv.setText(mJob.getJobMsgName());

        tv = (TextView) mDetailView.findViewById(R.id.jobnumber);
        tv.setText(mJob.getJobMsgCustId());

        tv = (TextView) mDetailView.findViewById(R.id.jobstatus);
        tv.setText(JobUtil.getJobStatusString(mJob));
        tv.setTextColor(JobUtil.getJobStatusColor(mJob));

        tv = (TextView) mDetailView.findViewById(R.id.duetime);
        tv.setText(getString(R.string.MSG_JOB_DUE) + " " + mJob.getJobMsgTime());

        tv = (TextView) mDetailView.findViewById(R.id.jobdescription);
        tv.setText(mJob.getJobDescription());

        LinearLayout info = (LinearLayout) mDetailView.findViewById(R.id.jobinfo);
        // Sections are added again on each call (refresh, form result, status change), so old ones
        // are removed first to avoid duplicates.
        info.removeAllViews();

        TxNode attributes = mJob.getJobAttributes();
        // Each attribute child holds its name in msg 0 and its value in msg 1; msgAt returns null
        // for a missing msg, which the concatenation shows as "null".
        if (attributes.childrenSize() > 0)
        {
            info.addView(makeTitle(R.string.TITLE_JOB_ATTRIBUTES));
            for (int i = 0; i < attributes.childrenSize(); i++)
            {
                info.addView(makeText(attributes.childAt(i).msgAt(0) + ": " + attributes.childAt(i).msgAt(1)));
            }
        }

        TxNode addresses = mJob.getJobAddresses();
        if (addresses != null && addresses.childrenSize() > 0)
        {
            info.addView(makeTitle(R.string.TITLE_JOB_ADDRESSES));
            for (int i = 0; i < addresses.childrenSize(); i++)
            {
                // Final so that each row's click listener keeps its own address node.
                final TxNode address = addresses.childAt(i);
                info.addView(makeText(address.msgAt(0)));
                tv = makeText(null);
                tv.setText(Util.addUnderLine(Util.composeAddressString(Util.ADDRESS_FROM_JOB, address)));
                tv.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        // As in the message detail, a tap does nothing while navigation is off.
                        if (UserPropertiesManager.getInstance().isEnableNavigation())
                        {
                            new NavDialog(JobListActivity.this, Util.createStopFromAddressNode(Util.ADDRESS_FROM_JOB,
                                    address, true)).show();
                            NavEntryMaiTaiHandler.getInstance().setRequestType("Job");
                        }
                    }
                });
                info.addView(tv);
            }
        }

        TxNode freeForms = mJob.getJobFreeForms();
        if (freeForms != null && freeForms.childrenSize() > 0)
        {
            TxNode formStatus = JobManager.getInstance().getJobFormStatus(mJob);
            info.addView(makeTitle(R.string.TITLE_JOB_FORMS));
            for (int i = 0; i < freeForms.childrenSize(); i++)
            {
                // The loop index is copied into a final so each form link opens its own form.
                final int index = i;
                String name = freeForms.childAt(i).msgAt(0);
                tv = (TextView) getLayoutInflater().inflate(R.layout.jobform, info, false);
                tv.setText(Util.addUnderLine(name != null ? name : getString(R.string.TITLE_JOB_SINGLE_FORM)));
                tv.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        openFreeForm(index);
                    }
                });
                info.addView(tv);
                // Submission status is matched to free forms by position: msg i of formStatus
                // belongs to form i, and a missing msg compares unequal, so no submitted line is
                // shown.
                if (JobManager.FORM_SUBMITED.equals(formStatus.msgAt(i)))
                {
                    tv = makeText(getString(R.string.JOB_FREE_FORM_SUBMITTED));
                    tv.setTextColor(getResources().getColor(R.color.green));
                    info.addView(tv);
                }
            }
        }

        LinearLayout actions = (LinearLayout) mDetailView.findViewById(R.id.jobactionlayout);
        actions.removeAllViews();
        // The reject button is part of the layout, not of the rebuilt actions, so it is hidden
        // here and shown again only in the accept/reject case.
        Button reject = (Button) mDetailView.findViewById(R.id.jobreject);
        reject.setVisibility(View.GONE);

        long status = mJob.getStatus();
        // Three cases: a new job that needs a decision gets Accept and Reject; any other job not
        // completed or rejected gets its workflow buttons; a completed or rejected job gets no
        // buttons.
        if (mJob.getIsAcceptReject() == 1 && status == Job.STATUS_VAL_NEW)
        {
            actions.addView(makeButton(getString(R.string.ACTION_ACCEPT_JOB), new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    if (isStatusChangeAllowed())
                    {
                        JobManager.getInstance().saveJobStatus(mJob, null, Job.STATUS_VAL_ACCEPT, null, null);
                        // Redraws the detail and the list, so after accepting, the buttons switch
                        // to the workflow actions.
                        changedAction();
                    }
                }
            }));
            reject.setVisibility(View.VISIBLE);
            reject.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    if (isStatusChangeAllowed())
                    {
                        // The reason is collected on the reject screen and arrives in
                        // onActivityResult.
                        startActivityForResult(new Intent(JobListActivity.this, JobRejectActivity.class), REQUESTCODE_REJECT);
                    }
                }
            });
        }
        else if (status != Job.STATUS_VAL_COMPLETED && status != Job.STATUS_VAL_REJECT)
        {
            // Without a current action only the start action is offered; its ID is then ignored.
            Vector<JobAction> next = new Vector<JobAction>();
            if (mJob.getCurrentAction() == null)
            {
                if (mJob.getNextAction() != null)
                {
                    next.addElement(mJob.getNextAction());
                }
            }
            else
            {
                // The current action's sub-actions replace the empty Vector; the loop below only
                // reads it.
                next = mJob.getCurrentAction().getSubActions();
            }

            for (int i = 0; i < next.size(); i++)
            {
                final JobAction action = next.elementAt(i);
                actions.addView(makeButton(action.getName(), new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        if (isStatusChangeAllowed())
                        {
                            // WorkFlowManager answers through this activity's showError,
                            // changedAction, doActionForm and showActionConfirm.
                            WorkFlowManager.processJobWorkFlow(mJob, action.getID(), JobListActivity.this);
                        }
                    }
                }));
            }
        }
    }

    private TextView makeTitle(int resId)
    {
        TextView title = new TextViewEx(this);
        title.setText(getString(resId));
        title.setTextSize(18);
        title.setTypeface(Typeface.create((Typeface) null, Typeface.BOLD));
        // Top padding of 15 pixels separates each section from the one above.
        title.setPadding(0, 15, 0, 0);
        return title;
    }

    private TextView makeText(String text)
    {
        TextView tv = new TextViewEx(this);
        tv.setText(text);
        tv.setTextSize(14);
        return tv;
    }

    private Button makeButton(String text, View.OnClickListener listener)
    {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(listener);
        return button;
    }

    /**
     * No job status may change while the timecard is on break.
     */
    private boolean isStatusChangeAllowed()
    {
        if (JobUtil.isEnableStatusChange())
        {
            return true;
        }
        Util.showAlert(R.string.ALERT_JOB_TC_BREACK);
        return false;
    }

    private void openFreeForm(int index)
    {
        // Clearing the workflow action makes formResultCallback take the free form branch.
        mFormAction = null;
        mFreeFormIndex = index;
        showForm(mJob.getJobFreeForms().childAt(index));
    }

    /**
     * Shows a form collection, or a single form put in a collection of its own, since
     * FormManager takes the forms of a collection.
     */
    private void showForm(TxNode formNode)
    {
        Form form = Form.formFactory(formNode);
        if (form instanceof PlainForm)
        {
            TxNode forms = new TxNode();
            forms.addChild(formNode);
            form = Form.formFactory(forms);
        }
        FormManager.getInstance().setDisplayForm(form);
        Util.startFormActivity(this);
    }

    @Override
    public void formResultCallback(TxNode formNode)
    {
        // A workflow action takes precedence over a free form index; both are cleared at the end,
        // so a repeated callback does nothing.
        if (mFormAction != null)
        {
            WorkFlowManager.doAction(mJob, mFormAction, formNode, this);
        }
        else if (mFreeFormIndex >= 0)
        {
            // The filled form is queued as a free form event, the form at this index is marked
            // submitted, and the redraw then shows its submitted line.
            JobManager.getInstance().addJobEvent(EventHandlerBase.EVENT_JOB_FREE_FORM, mJob, null, mJob.getId(), formNode);
            JobManager.getInstance().updateJobFormStatus(mJob, mFreeFormIndex);
            updateDetail();
        }
        mFormAction = null;
        mFreeFormIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Form results (request 101) reach formResultCallback through the base class.
        super.onActivityResult(requestCode, resultCode, data);

        // mJob is checked because the detail may have been closed while the reject screen was
        // open.
        if (requestCode == REQUESTCODE_REJECT && resultCode == RESULT_OK && mJob != null)
        {
            String reason = data.getStringExtra(JobManager.REJECT_RESON);
            // The reject screen is still the top activity here, so the alert is shown on this one.
            if (reason == null || reason.length() == 0)
            {
                // With an empty reason nothing is sent and the job stays new, so Accept and Reject
                // remain.
                showInfo(null, getString(R.string.ALERT_REJECT_COMMENT_EMPTY), getString(R.string.BTN_OK));
            }
            else
            {
                JobManager.getInstance().rejectJob(mJob, reason);
                changedAction();
            }
        }
    }

    public void showError(String error)
    {
        Util.showError(error);
    }

    public void changedAction()
    {
        // Detail first, then the list; mJob must be set, since updateDetail reads it without a
        // check.
        updateDetail();
        notifyDataSetChanged();
    }

    public void doActionForm(JobAction action, TxNode formNode)
    {
        // Marks the next form result as belonging to this workflow action, to be passed to
        // WorkFlowManager.doAction.
        mFormAction = action;
        mFreeFormIndex = -1;
        showForm(formNode);
    }

    public void showActionConfirm(final JobAction action)
    {
        Util.showConfirmAlert(R.string.MSG_JOB_ACTION_WARING, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                // The action runs with no form node; whichButton is not checked here.
                WorkFlowManager.doAction(mJob, action, null, JobListActivity.this);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        menu.add(Menu.NONE, MENU_CREATE_JOB, Menu.NONE, getString(R.string.TITLE_CREATE_JOB)).setIcon(R.drawable.ic_create_job);

        // The base class adds its own items after the create job entry.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        switch (item.getItemId())
        {
            case MENU_CREATE_JOB:
                TxNode templates = JobManager.getInstance().getJobTemplate();
                // The template screen opens only when at least one template exists; otherwise an
                // alert says there are none.
                if (templates != null && templates.childrenSize() > 0)
                {
                    startActivity(new Intent(this, JobTemplateListActivity.class));
                }
                else
                {
                    Util.showAlert(R.string.MSG_NO_JOB_TEMPLATES);
                }
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    public int getHelpId()
    {
        return HelpManager.INDEX_JOB;
    }
}
