/*
 * Shows a screen saying Google Maps was not found and offers to install it. The message text joins
 * two strings with a blank line between them. Continue opens a market search for Maps only while
 * the Maps package is still missing, and Cancel closes the screen.
 */
package com.fenvovel.tnt.naventry;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fenvovel.tnt.R;
import com.fenvovel.tnt.framework.TntActivity;
import com.fenvovel.tnt.help.HelpManager;
import com.fenvovel.tnt.util.Util;

/**
 * Tells the user that Google Maps was not found and offers to install it from the market.
 */
public class GoogleMapEntryActivity extends TntActivity
{
    /**
     * The same package name serves both the installed check and the market search query.
     */
    public static final String GOOGLE_MAPS_PACKAGE_NAME = "com.google.android.apps.maps";
    public static final String GOOGLE_MAPS_MARKET_URI = "market://search?q=" + GOOGLE_MAPS_PACKAGE_NAME;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTitle(R.string.TITLE_NAVIGATION);
        setContentView(R.layout.naventry);

        StringBuffer message = new StringBuffer();
        message.append(getString(R.string.NAVENTRY_GOOGLE_MAPS_NOT_FOUND)).append("\n\n");
        message.append(getString(R.string.NAVENTRY_NEW_TN_INSTALL));

        TextView text = (TextView) findViewById(R.id.naventrymessage);
        text.setText(message.toString());

        Button continueButton = (Button) findViewById(R.id.continubtn);
        continueButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View view)
            {
                // The check runs again on every tap, so a Maps install made after the screen
                // opened turns Continue into a no-op. The screen stays open in either case.
                if (!isGoogleMapInstalled())
                {
                    installGoogleMap();
                }
            }
        });

        Button cancelButton = (Button) findViewById(R.id.cancelbtn);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View view)
            {
                finish();
            }
        });
    }

    private boolean isGoogleMapInstalled()
    {
        boolean result = false;
        try
        {
            // getApplicationInfo throws NameNotFoundException when the package is absent, so
            // result is set to true only when the lookup succeeds.
            getPackageManager().getApplicationInfo(GOOGLE_MAPS_PACKAGE_NAME, 0);
            result = true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // can't find the application
        }
        return result;
    }

    private void installGoogleMap()
    {
        // Hands Util a view action with the market search URI built from the package name.
        Util.launchIntent(Intent.ACTION_VIEW, GOOGLE_MAPS_MARKET_URI);
    }

    @Override
    public int getHelpId()
    {
        return HelpManager.INDEX_NAVIGAION;
    }

}
