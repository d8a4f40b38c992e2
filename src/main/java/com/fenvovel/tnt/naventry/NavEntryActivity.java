/*
 * Tells the user why the navigator has to be installed, the reason being chosen by the intent's
 * data string, and leaves the install wait to NavEntryMaiTaiHandler. Continue registers this
 * screen with the handler, launches the download and then starts the handler's checking thread.
 * Cancel and Back both go through exit, which informs the handler before closing.
 */
package com.fenvovel.tnt.naventry;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fenvovel.tnt.R;
import com.fenvovel.tnt.devicelayer.Device_Android;
import com.fenvovel.tnt.framework.TntActivity;
import com.fenvovel.tnt.help.HelpManager;
import com.fenvovel.tnt.util.Util;

/**
 * Tells the user that the navigator was not found (data "false") or will be overwritten (data
 * "true"), and offers to download it. NavEntryMaiTaiHandler then polls for the install and
 * finishes this screen when the navigator answers.
 */
public class NavEntryActivity extends TntActivity
{
    /**
     * Market search for the navigator packages, whose names start as the ones Util.killTN stops.
     */
    public static final String TN_MARKET_URI = "market://search?q=com.fenvovel.app.android";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTitle(R.string.TITLE_NAVIGATION);
        setContentView(R.layout.naventry);

        StringBuffer message = new StringBuffer();
        // Any data other than exactly "true", missing data included, shows the not-found message.
        if ("true".equals(getIntent().getDataString()))
        {
            message.append(getString(R.string.NAVENTRY_ALERT_OVERWRITE));
        }
        else
        {
            message.append(getString(R.string.NAVENTRY_TN_NOT_FOUND)).append("\n\n");
            message.append(getString(R.string.NAVENTRY_NEW_TN_INSTALL));
        }

        TextView text = (TextView) findViewById(R.id.naventrymessage);
        text.setText(message.toString());

        Button continueButton = (Button) findViewById(R.id.continubtn);
        continueButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View view)
            {
                // The handler gets this screen before its checking thread starts, so the thread
                // has the screen it is to finish.
                NavEntryMaiTaiHandler.getInstance().setActivity(NavEntryActivity.this);
                installTN();
                NavEntryMaiTaiHandler.getInstance().startCheckingThread();
            }
        });

        Button cancelButton = (Button) findViewById(R.id.cancelbtn);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View view)
            {
                exit();
            }
        });
    }

    @Override
    public void onBackPressed()
    {
        exit();
    }

    private void exit()
    {
        // The handler is told first, so it stops waiting for an install that this screen no longer
        // offers.
        NavEntryMaiTaiHandler.getInstance().exitNavEntry();
        finish();
    }

    private void installTN()
    {
        // The device decides the source: a market search for the navigator, or else a direct
        // download URL it provides.
        if (Device_Android.getInstance().isTNDownloadFromMarket())
        {
            Util.launchIntent(Intent.ACTION_VIEW, TN_MARKET_URI);
        }
        else
        {
            Util.launchIntent(Intent.ACTION_VIEW, Device_Android.getInstance().getTNOTAUrl());
        }
    }

    @Override
    public int getHelpId()
    {
        return HelpManager.INDEX_NAVIGAION;
    }

}
