/*
 * Shows the job templates held by JobManager as a list and starts job creation from the one the
 * user picks. A tap on a row, or the context-menu item on a long-pressed row, stores that template
 * node in selectJobTemplate. createNewJob then serializes the node into the intent for
 * JobCreateActivity. The adapter reloads the template node each time notifyDataSetChanged runs,
 * and onResume triggers that, so the list shows the manager's current templates whenever the
 * screen returns. An OK result from the create screen closes this screen too.
 */
package com.fenvovel.tnt.job;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenvovel.tnt.R;
import com.fenvovel.tnt.datatypes.TxNode;
import com.fenvovel.tnt.framework.TntListActivity;
import com.fenvovel.tnt.help.HelpManager;
import com.fenvovel.tnt.util.Util;

public class JobTemplateListActivity extends TntListActivity
{
    /**
     * Item ID for the only context-menu entry; onContextItemSelected matches it to run
     * createNewJob.
     */
    private static final byte ID_CONTEXT_MENU_CREATE_NEW_JOB = 1;

    private JobTemplateAdapter templateAdapter;

    /**
     * Filled by the adapter from JobManager; its children are the template rows, in list-position
     * order.
     */
    TxNode jobTemplateList;

    /**
     * Set by a row tap or by opening the context menu, and read by createNewJob, so one of those
     * must run before a job is created.
     */
    TxNode selectJobTemplate;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTitle(R.string.TITLE_CREATE_JOB);
        setContentView(R.layout.jobtemplatelist);

        templateAdapter = new JobTemplateAdapter(this);
        setListAdapter(templateAdapter);

        getListView().setOnItemClickListener(mJobTemplateListener);

        // A long press opens the menu built in onCreateContextMenu.
        registerForContextMenu(getListView());
    }

    private AdapterView.OnItemClickListener mJobTemplateListener = new AdapterView.OnItemClickListener()
    {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            if (templateAdapter == null)
            {
                return;
            }

            // The list position is used directly as a child index, because the adapter lists the
            // children in the same order.
            TxNode templateNode = jobTemplateList.childAt(position);

            if (templateNode != null)
            {

                selectJobTemplate = templateNode;

                createNewJob();

            }

        }

    };

    private class JobTemplateAdapter extends BaseAdapter
    {

        private Context mContext;

        private void updateTemplateList()
        {
            // May be null; getCount then reports 0 rows.
            jobTemplateList = JobManager.getInstance().getJobTemplate();
        }

        private JobTemplateAdapter(Context context)
        {
            mContext = context;
            updateTemplateList();
        }

        /**
         * Reloads the node before notifying, so the redrawn rows come from the manager's latest
         * templates.
         */
        @Override
        public void notifyDataSetChanged()
        {
            updateTemplateList();

            super.notifyDataSetChanged();
        }

        @Override
        public int getCount()
        {
            return jobTemplateList != null ? jobTemplateList.childrenSize() : 0;
        }

        @Override
        public Object getItem(int position)
        {
            // An out-of-range position gives null, which onCreateContextMenu checks before using
            // the item.
            return position >= 0 && position < jobTemplateList.childrenSize() ? jobTemplateList.childAt(position) : null;

        }

        @Override
        public long getItemId(int position)
        {
            // The row ID is value 5 of the template node, or -1 for an out-of-range position.
            return position >= 0 && position < jobTemplateList.childrenSize() ? jobTemplateList.childAt(position).valueAt(5)
                : -1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            TxNode template = jobTemplateList.childAt(position);

            View view = convertView;

            if (view == null)
            {
                // Inflated only when there is no recycled row to reuse.
                view = getLayoutInflater().inflate(R.layout.singlelineitem, parent, false);
            }

            TextView textView = (TextView) view.findViewById(R.id.singleitemsubject);

            // The shown name is message 3 when the template has more than three messages, else
            // message 1. The context-menu header and JobUtil.getTemplateName use the same rule.
            if (template.msgsSize() > 3)
            {
                textView.setText(template.msgAt(3));
            }
            else
            {
                textView.setText(template.msgAt(1));

            }

            return view;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Refreshes on every resume, including the first, which follows onCreate.
        notifyDataSetChanged();
    }

    private void notifyDataSetChanged()
    {
        if (templateAdapter != null)
        {
            templateAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        // info.position is the long-pressed row.
        Object object = templateAdapter.getItem(info.position);

        if (object == null)
        {
            return;
        }
        // Kept so that choosing the menu item creates a job from this template.
        selectJobTemplate = (TxNode) object;
        // The header is the create-job title followed by the template name, picked by the same
        // rule as the row text.
        StringBuffer title = new StringBuffer(getString(R.string.TITLE_MENU_CREATE_JOB));
        if (selectJobTemplate.msgsSize() > 3)
        {
            menu.setHeaderTitle(title.append(selectJobTemplate.msgAt(3)).toString());
        }
        else
        {
            menu.setHeaderTitle(title.append(selectJobTemplate.msgAt(1)).toString());
        }
        menu.add(Menu.NONE, ID_CONTEXT_MENU_CREATE_NEW_JOB, Menu.NONE, getString(R.string.MSG_CREATE_A_NEW_JOB));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {

        case ID_CONTEXT_MENU_CREATE_NEW_JOB:
            createNewJob();
            handled = true;
            break;
        default:
            handled = super.onContextItemSelected(item);
            break;
        }

        return handled;
    }

    void createNewJob()
    {
        Intent i = new Intent(this, JobCreateActivity.class);
        // The template travels as a byte array from Util.txNode2ByteArray, under the
        // JobManager.SELECT_JOB_TP key.
        i.putExtra(JobManager.SELECT_JOB_TP, Util.txNode2ByteArray(selectJobTemplate));
        startActivityForResult(i, REQUESTCODE_CREATE_JOB);
    }

    @Override
    public int getHelpId()
    {
        return HelpManager.INDEX_JOB;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The request code is not checked; any OK result closes this list, and any other result
        // leaves it open.
        if (resultCode == RESULT_OK)
        {
            finish();
        }
    }
}
