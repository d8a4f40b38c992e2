/*
 * Lists the help topics that are currently visible and opens the chosen one. For every count and
 * row request, the adapter asks HelpManager for its sorted list of visible indexes. It maps a list
 * position to a topic index and shows that row's title and explanation strings from
 * HelpManager.RES. A click maps the position the same way and starts HelpDetailActivity with the
 * topic index in the HELP_INDEX extra.
 */
package com.fenvovel.tnt.help;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenvovel.tnt.R;
import com.fenvovel.tnt.framework.TntListActivity;

public class HelpListActivity extends TntListActivity implements AdapterView.OnItemClickListener
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTitle(R.string.TITLE_HELP);
        setContentView(R.layout.alertlist);

        HelpListAdapter mAdapter = new HelpListAdapter(this);
        setListAdapter(mAdapter);

        getListView().setOnItemClickListener(this);
        registerForContextMenu(getListView());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        menu.add(0, -1, 0, R.string.BTN_ABOUT).setIcon(R.drawable.ic_menu_info_details);
        return true;
    }

    @Override
    public int getHelpId()
    {
        return HelpManager.INDEX_NONE;
    }

    public class HelpListAdapter extends BaseAdapter
    {
        Context mContext;

        public HelpListAdapter(Context c)
        {
            mContext = c;
        }

        public int getCount()
        {
            // getHelpList builds a new vector on each call, so the count reflects the visibility
            // flags at the moment the list asks.
            return HelpManager.getInstance().getHelpList().size();
        }

        public Object getItem(int position)
        {
            return position;
        }

        public long getItemId(int position)
        {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Positions are not topic indexes: with the message topic hidden the list is 0, 2, 3,
            // ..., so position 1 shows index 2.
            int resIndex = HelpManager.getInstance().getHelpList().get(position);
            String strTitle = getString(HelpManager.RES[resIndex][0]);
            String strExplain = getString(HelpManager.RES[resIndex][1]);

            // A recycled row is reused as is, and only its two texts are reset.
            View item = convertView;
            if (item == null)
            {
                LayoutInflater layoutInflater = LayoutInflater.from(mContext);
                item = layoutInflater.inflate(R.layout.twolineitem, parent, false);
            }

            TextView titleView = (TextView) item.findViewById(R.id.twolinesubject);
            titleView.setText(strTitle);

            TextView descView = (TextView) item.findViewById(R.id.twolinesubtitle);
            descView.setText(strExplain);

            return item;

        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // This uses the same position-to-index mapping as getView, so the opened topic matches the
        // clicked row.
        int resIndex = HelpManager.getInstance().getHelpList().get(position);
        Intent intent = new Intent(this, HelpDetailActivity.class);
        intent.putExtra(HelpManager.HELP_INDEX, resIndex);
        startActivity(intent);
    }

}
