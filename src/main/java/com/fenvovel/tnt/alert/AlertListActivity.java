/*
 * Lists the stored alerts, showing an icon and a bold subject for unread ones and the receive date
 * on every row. The adapter reloads its list from AlertManager each time it is notified. That
 * happens on resume, on refresh and after a delete, so changes made in the detail screen show up
 * on return. A tap, or View in the context menu, records the row position in currentPosition and
 * opens the detail screen with it. Delete confirms and then removes the alert at that position
 * from the list the rows show.
 */
package com.fenvovel.tnt.alert;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.fenvovel.tnt.R;
import com.fenvovel.tnt.framework.TntListActivity;
import com.fenvovel.tnt.help.HelpManager;
import com.fenvovel.tnt.util.TimeUtil;
import com.fenvovel.tnt.util.Util;

import java.util.Vector;

public class AlertListActivity extends TntListActivity
{

    private static final int MENU_DELETE = 0;
    private static final int MENU_VIEW = 1;
    private AlertAdapter mAdapter = null;
    /**
     * Row last tapped or long-pressed; shared by the item click handler and the context menu so
     * the chosen action applies to that row.
     */
    private int currentPosition;

    /**
     * Goes through the adapter so the list is reloaded from AlertManager before the view redraws;
     * does nothing before onCreate has created the adapter.
     */
    public void notifyDataSetChanged()
    {
        if (mAdapter != null)
        {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        FlurryAgent.logEvent("VISIT_ALERT");

        setTitle(R.string.TITLE_ALERT);
        setContentView(R.layout.alertlist);

        // Adapter backed by the alerts held in AlertManager
        mAdapter = new AlertAdapter(this);
        setListAdapter(mAdapter);

        getListView().setOnItemClickListener(mAlertClickedHandler);
        registerForContextMenu(getListView());
    }

    public class AlertAdapter extends BaseAdapter
    {
        private Context mContext;

        /**
         * Replaced wholesale on each reload, not changed in place, because getAlerts returns a new
         * Vector each call; a Vector captured earlier keeps the rows of that moment.
         */
        private Vector<Alert> mAlerts;

        public AlertAdapter(Context context)
        {
            mContext = context;
            repopulate();
        }

        private void repopulate()
        {
            mAlerts = AlertManager.getInstance().getAlerts();
        }

        @Override
        public void notifyDataSetChanged()
        {
            // The reload must come before the base call, since the base call makes the list ask
            // getCount and getView again.
            repopulate();
            super.notifyDataSetChanged();
        }

        public int getCount()
        {
            return (mAlerts != null) ? mAlerts.size() : 0;
        }

        public Object getItem(int position)
        {
            // Returns the position itself, not the Alert; callers look alerts up in mAlerts by
            // position.
            return position;
        }

        public long getItemId(int position)
        {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            View item = convertView;

            // Recycled rows are reused, so each field below is set in both branches to clear the
            // previous row's look.
            if (item == null)
            {
                item = getLayoutInflater().inflate(R.layout.alertitem, parent, false);
            }

            Alert alert = mAlerts.get(position);
            ImageView iv = (ImageView) item.findViewById(R.id.alertitemicon);
            if (alert.isRead())
            {
                iv.setImageResource(R.drawable.alert_read);
            }
            else
            {
                iv.setImageResource(R.drawable.alert_new);
            }

            TextView tv = (TextView) item.findViewById(R.id.alertitemsubject);
            tv.setText(alert.getSubject());
            if (!alert.isRead())
            {
                tv.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
            }
            else
            {
                tv.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
            }

            tv = (TextView) item.findViewById(R.id.alertitemdate);
            String r = TimeUtil.getDefaultTimeFormat(alert.getReceiveTime());
            tv.setText(r);

            return item;
        }

    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Reloads on return from the detail screen so a just-read alert loses its bold subject and
        // new icon.
        notifyDataSetChanged();
    }

    private AdapterView.OnItemClickListener mAlertClickedHandler = new AdapterView.OnItemClickListener()
    {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id)
        {
            currentPosition = position;
            openAlertDetail();
        }
    };

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Reads the list the rows show, so the header matches the long-pressed row.
        Vector<Alert> alertList = mAdapter.mAlerts;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        currentPosition = info.position;
        Alert alert = alertList.get(currentPosition);
        menu.setHeaderTitle(alert.getSubject());

        menu.add(0, MENU_VIEW, 0, getString(R.string.MSG_VIEW_ALERT));
        menu.add(0, MENU_DELETE, 0, getString(R.string.MSG_DELETE_ALERT));

    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean ret = true;
        switch (item.getItemId())
        {
        case MENU_DELETE:
            deleteConfirm(currentPosition);
            break;
        case MENU_VIEW:
            openAlertDetail();
            break;
        default:
            ret = super.onContextItemSelected(item);
            break;
        }
        return ret;
    }

    private void openAlertDetail()
    {
        Intent i = new Intent(this, AlertDetailActivity.class);
        // The detail screen loads the list again and picks the alert at this position.
        i.putExtra(AlertManager.KEY_CURRENT_ALERT, currentPosition);
        startActivity(i);
    }

    @Override
    public int getHelpId()
    {
        return HelpManager.INDEX_ALERT;
    }

    @Override
    public void refresh()
    {
        // Android requires adapter and view updates on the UI thread, so the reload is posted
        // there.
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                notifyDataSetChanged();
            }
        });
    }

    protected void deleteConfirm(final int alertIndex)
    {
        // The rows shown when Delete was chosen, which a refresh behind the dialog does not change.
        final Vector<Alert> alerts = mAdapter.mAlerts;
        Util.showConfirmAlert(R.string.MSG_CONFIRM_DELETE_ALERT, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                if (AlertManager.getInstance().deleteAlert(alerts, alertIndex))
                {
                    // Refreshed only when the alert was found and removed.
                    notifyDataSetChanged();
                }
            }
        });
    }
}
