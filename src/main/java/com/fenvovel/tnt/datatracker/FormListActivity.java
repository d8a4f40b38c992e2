/*
 * Shows the forms of one tracker and opens the chosen one. onCreate rebuilds the tracker from the
 * byte array extra; the adapter takes its row count from getFormCount and row names from the subs
 * of the tracker's first sub. A tap builds a Form from that first sub and selects the tapped
 * position in FormManager. A returned form node closes this screen and is then submitted through
 * DataTrackNetworkHandler.
 */
package com.fenvovel.tnt.datatracker;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvovel.tnt.R;
import com.fenvovel.tnt.datatypes.TxNode;
import com.fenvovel.tnt.form.Form;
import com.fenvovel.tnt.form.FormManager;
import com.fenvovel.tnt.framework.TntListActivity;
import com.fenvovel.tnt.help.HelpManager;
import com.fenvovel.tnt.util.Util;

/**
 * Lists the forms of one tracker, passed in as a serialized TxNode under EXTRA_DATA_TRACKER.
 */
public class FormListActivity extends TntListActivity implements
        AdapterView.OnItemClickListener {

    /**
     * Built once in onCreate and read by the adapter, the click handler and the form result.
     */
    DataTracker dataTracker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requires the extra set by DataTrackerListActivity; Util.byteArray2TxNode turns the bytes
        // back into a TxNode.
        byte[] data = getIntent().getExtras().getByteArray(DataTrackerManager.EXTRA_DATA_TRACKER);
        dataTracker = new DataTracker(Util.byteArray2TxNode(data));
        setTitle(R.string.TITLE_DATA_TRACKERS);
        setContentView(R.layout.datatrackerlist);

        BaseAdapter mAdapter = new FormListAdapter(this);
        ListView view = (ListView) findViewById(android.R.id.list);
        view.setAdapter(mAdapter);
        view.setOnItemClickListener(this);

        registerForContextMenu(getListView());

    }

    public void onItemClick(AdapterView<?> l, View v, int position, long id) {
        // The whole first sub becomes the Form; the row position chooses which of its forms is
        // displayed.
        Form form = Form.formFactory(dataTracker.getSubByIndex(0).getNode());
        FormManager.getInstance().setDisplayForm(form, position);
        Util.startFormActivity(this);
    }

    private class FormListAdapter extends BaseAdapter {

        private FormListAdapter(Context context) {
        }

        public int getCount() {
            // Rows follow getFormCount, so a first sub with three children lists positions 0 and
            // 1.
            return dataTracker.getFormCount();
        }

        public long getItemId(int position) {
            return 0;
        }

        public Object getItem(int position) {
            return null;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;

            if (row == null) {
                final LayoutInflater inflater = getLayoutInflater();
                row = inflater.inflate(R.layout.singlelineitem, parent, false);
            }
            TextView formName = (TextView) row
                    .findViewById(R.id.singleitemsubject);
            // Set on every bind, since recycled rows come through here too.
            formName.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
            formName.setText(dataTracker.getSubByIndex(0).getSubByIndex(position)
                    .getName());
            return row;
        }
    }

    @Override
    public int getHelpId() {
        return HelpManager.INDEX_FORM;
    }

    @Override
    public void formResultCallback(TxNode formNode) {
        // The list closes before the form is submitted; the request uses the dataTracker field, which
        // stays set after finish.
        finish();
        new DataTrackNetworkHandler().request(dataTracker, formNode);
    }

}
