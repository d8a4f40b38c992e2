/*
 * Shows one alert chosen by its position in AlertManager's list, marks it read and saves that
 * status. It then fills in subject, receive time, body, read time and a countdown to expiry. The
 * Delete menu item removes the shown alert after confirmation and closes the screen only when the
 * removal succeeds.
 */
package com.fenvovel.tnt.alert;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.fenvovel.tnt.R;
import com.fenvovel.tnt.framework.TntActivity;
import com.fenvovel.tnt.help.HelpManager;
import com.fenvovel.tnt.util.TimeUtil;
import com.fenvovel.tnt.util.Util;

import java.util.Vector;

public class AlertDetailActivity extends TntActivity
{
    public final static int MENU_DELETE = Menu.FIRST;

    /**
     * Position passed in by the list screen; it indexes alerts, which comes from getAlerts, and
     * getAlerts drops expired entries before building the list.
     */
    private int currentAlertIndex;
    private Vector<Alert> alerts;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        FlurryAgent.logEvent("VISIT_ALERT_DETAIL");

        setTitle(R.string.TITLE_ALERT_DETAIL);
        setContentView(R.layout.alertdetail);

        Intent intent = getIntent();
        currentAlertIndex = intent.getIntExtra(AlertManager.KEY_CURRENT_ALERT, 0);
        alerts = AlertManager.getInstance().getAlerts();
        Alert curAlert = alerts.get(currentAlertIndex);
        // read() reports whether the alert was unread; only then is its updated status node
        // written back, so reopening an already read alert saves nothing.
        if (curAlert.read())
        {
            AlertManager.getInstance().updateAlertStatus(curAlert);
        }

        TextView tv = (TextView) findViewById(R.id.alertsubject);
        tv.setText(curAlert.getSubject());

        tv = (TextView) findViewById(R.id.alertdate);
        tv.setText("Received: " + TimeUtil.getFullTimeFormat(curAlert.getReceiveTime()));

        tv = (TextView) findViewById(R.id.alertcontent);
        tv.setText(curAlert.getAlertContent());

        tv = (TextView) findViewById(R.id.alertreadtime);
        // The read time is -1 when the status node has no third value, and no text is set then.
        long readtime = curAlert.getReadTime();
        if (readtime >= 0)
        {
            tv.setText(makeReadTimeString(readtime));
        }

        tv = (TextView) findViewById(R.id.alertexpiretime);
        // Expiry is only shown when a receive time exists, since getReceiveTime returns -1
        // otherwise.
        long recevied = curAlert.getReceiveTime();
        if (recevied >= 0)
        {
            long expire = AlertManager.getInstance().getAlertExpireMillis();

            long curtime = System.currentTimeMillis();
            long expiret = recevied + expire;
            long timeleft = (expiret - curtime) / 1000;

            // Remaining seconds are split into days, hours and minutes: 90061 s gives d=1, h=1,
            // m=1, shown as "1 day 1 hour 1 minute"; 7200 s gives only "2 hours" because zero
            // parts are skipped.
            long d = timeleft / (24 * 60 * 60);
            long h = (timeleft / (60 * 60)) % 24;
            long m = (timeleft / 60) % 60;
            StringBuffer sb = new StringBuffer();
            if (d != 0)
            {
                sb.append(d);
                sb.append(" day");
                if (d > 1)
                {
                    sb.append("s");
                }
                sb.append(" ");
            }

            if (h != 0)
            {
                sb.append(h);
                sb.append(" hour");
                if (h > 1)
                {
                    sb.append("s");
                }
                sb.append(" ");
            }

            if (m != 0)
            {
                sb.append(m);
                sb.append(" minute");
                if (m > 1)
                {
                    sb.append("s");
                }
                sb.append(" ");
            }
            else if (d == 0 && h == 0)
            {
                // Reached only when days, hours and minutes are all zero, for example with 45 s
                // left.
                sb.append("less than 1 minute");
            }
            tv.setText(getText(R.string.MSG_ALERT_EXPIRES_IN) + " " + sb.toString());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        menu.add(0, MENU_DELETE, 0, R.string.BTN_DELETE).setIcon(R.drawable.ic_delete);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public int getHelpId()
    {
        return HelpManager.INDEX_ALERT;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;

        switch (item.getItemId())
        {
        case MENU_DELETE:
            deleteConfirm(currentAlertIndex);
            break;
        default:
            result = super.onOptionsItemSelected(item);
            break;
        }

        return result;
    }

    private String makeReadTimeString(long time)
    {
        // Gives an empty string for a negative time, matching the -1 that getReadTime uses for an
        // unread alert.
        String des = "";
        if (time >= 0)
        {
            des = getText(R.string.MSG_ALERT_READ_ON) + " " + TimeUtil.getFullTimeFormat(time);
        }
        return des;
    }

    /**
     * The index is resolved in the list this screen loaded when it opened, so the shown alert is
     * deleted.
     */
    protected void deleteConfirm(final int alertIndex)
    {
        Util.showConfirmAlert(R.string.MSG_CONFIRM_DELETE_ALERT, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                // Closes the screen only after the alert was found by id and removed; otherwise it
                // stays open.
                if (AlertManager.getInstance().deleteAlert(alerts, alertIndex))
                {
                    finish();
                }
            }
        });
    }
}
