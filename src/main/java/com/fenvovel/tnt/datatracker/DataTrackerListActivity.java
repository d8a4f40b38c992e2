/*
 * Lists the stored data trackers with their form counts and sends a tap either straight to the
 * tracker's only form or to FormListActivity. The list is read from DataTrackerManager once in
 * onCreate. A tap records selectedTracker, and formResultCallback later submits the returned form
 * node for that tracker through a new DataTrackNetworkHandler, so the callback relies on a tap
 * having happened first.
 */
package com.fenvovel.tnt.datatracker;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.fenvovel.tnt.R;
import com.fenvovel.tnt.datatypes.TxNode;
import com.fenvovel.tnt.form.Form;
import com.fenvovel.tnt.form.FormManager;
import com.fenvovel.tnt.framework.TntListActivity;
import com.fenvovel.tnt.help.HelpManager;
import com.fenvovel.tnt.util.Util;

import java.util.Vector;

public class DataTrackerListActivity extends TntListActivity implements
        AdapterView.OnItemClickListener {
    /**
     * A row's position is its index in this vector; both the adapter and onItemClick index it
     * directly.
     */
    Vector<DataTracker> dtList;

    /**
     * Set by onItemClick; read when a form result comes back.
     */
    DataTracker selectedTracker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FlurryAgent.logEvent("VISIT_DATATRACKER");
        setTitle(R.string.TITLE_DATA_TRACKERS);
        setContentView(R.layout.datatrackerlist);

        dtList = DataTrackerManager.getInstance().getDataTrackersList();

        DataTrackerListAdapter mAdapter = new DataTrackerListAdapter();
        ListView view = (ListView) findViewById(android.R.id.list);
        view.setAdapter(mAdapter);
        view.setOnItemClickListener(this);

        registerForContextMenu(getListView());

    }

    @Override
    public int getHelpId() {
        return HelpManager.INDEX_FORM;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void onItemClick(AdapterView<?> l, View v, int position, long id) {
        selectedTracker = dtList.get(position);
        // With exactly one form, the form is built from the tracker's first sub and shown at index
        // 0, skipping the form list.
        if (selectedTracker.getFormCount() == 1) {
            Form form = Form.formFactory(selectedTracker.getSubByIndex(0).getNode());
            FormManager.getInstance().setDisplayForm(form, 0);
            Util.startFormActivity(this);
        } else {
            // Every other count, including 0, opens the form list; the tracker node is sent as a
            // byte array so it can travel as an intent extra and be rebuilt there.
            android.content.Intent intent = new android.content.Intent(this,
                    FormListActivity.class);
            intent.putExtra(DataTrackerManager.EXTRA_DATA_TRACKER,
                    Util.txNode2ByteArray(selectedTracker.getNode()));
            startActivity(intent);
        }
    }

    @Override
    public void formResultCallback(TxNode formNode) {
        new DataTrackNetworkHandler().request(selectedTracker, formNode);
    }

    private class DataTrackerListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return dtList.size();
        }

        @Override
        public long getItemId(int position) {
            // The adapter exposes neither ids nor items; clicks look up dtList by position
            // instead.
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;

            // Recycled rows are reused and only their texts rewritten.
            if (row == null) {
                final LayoutInflater inflater = getLayoutInflater();
                row = inflater.inflate(R.layout.twolineitem, parent, false);
            }

            TextView name = (TextView) row.findViewById(R.id.twolinesubject);
            name.setText(dtList.get(position).getDataTrackerName());
            int amount = dtList.get(position).getFormCount();
            TextView formcount = (TextView) row.findViewById(R.id.twolinesubtitle);
            final StringBuffer message = new StringBuffer(
                    String.valueOf(amount)).append(' ');
            // Only counts above one take the plural title, so both 0 and 1 use TITLE_FORM, for
            // example "1 " followed by that string.
            if (amount > 1)
                message.append(getString(R.string.TITLE_FORMS));
            else
                message.append(getString(R.string.TITLE_FORM));
            formcount.setText(message.toString());

            return row;
        }
    }

}
