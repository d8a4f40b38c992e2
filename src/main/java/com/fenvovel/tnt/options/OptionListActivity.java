/*
 * Shows the top-level options screen, with a header showing the user's formatted phone number
 * above three rows: Device, Main Menu and History. Device and History open their own activities.
 * Main Menu opens a multi-choice dialog built by MainMenuOptions, which reads and writes per-item
 * check flags in the shared user preferences. MainMenuOptions reads the message, job and
 * navigation feature switches once when it is created, so the dialog's labels, its loaded flags
 * and the flags it saves all use the same layout. Leaving the screen saves PreferenceManager
 * before finishing.
 */
package com.fenvovel.tnt.options;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.fenvovel.tnt.R;
import com.fenvovel.tnt.TntApplication;
import com.fenvovel.tnt.framework.TntListActivity;
import com.fenvovel.tnt.help.HelpManager;
import com.fenvovel.tnt.preference.PreferenceManager;
import com.fenvovel.tnt.properties.UserPropertiesManager;
import com.fenvovel.tnt.telenavtrack.MainActivity;
import com.fenvovel.tnt.tntserverproxy.Proxy;
import com.fenvovel.tnt.ui.TextViewEx;
import com.fenvovel.tnt.util.Util;

import java.util.Vector;

/**
 * <code>OptionListActivity</code> activity of the options of the "Option".
 * 
 */
public class OptionListActivity extends TntListActivity
{

    private OptionsAdapter mAdapter = null;
    private Vector<OptionItem> mItems = new Vector<OptionItem>();

    /**
     * Position 0 is taken by the header view added in onCreate, so the three rows sit at positions
     * 1 to 3, matching the other constants; the switch has no case for 0, so tapping the header
     * does nothing.
     */
    private static final int OPTION_MYINFO = 0;
    private static final int OPTION_DEVICE = 1;
    private static final int OPTION_MAIN_MENU = 2;
    private static final int OPTION_HISTORY = 3;

    @Override
    public void onCreate(
            Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        FlurryAgent.logEvent("VISIT_OPTION");
        setTitle(R.string.TITLE_OPTIONS);
        setContentView(R.layout.alertlist);
        // The header is added before setListAdapter, as older platform versions require header
        // views to be added before the adapter is set.
        getListView().addHeaderView(makeMyInfoView());
        mAdapter = new OptionsAdapter(this);
        setListAdapter(mAdapter);
        getListView().setOnItemClickListener(mOptionClickedHandler);

        // Must follow the adapter assignment, because rebuildMenuItems calls notifyDataSetChanged
        // on it.
        rebuildMenuItems();
    }

    private AdapterView.OnItemClickListener mOptionClickedHandler = new AdapterView.OnItemClickListener()
    {

        public void onItemClick(
                AdapterView parent,
                View v,
                int position,
                long id)
        {
            switch (position)
            {
                case OPTION_DEVICE:
                    startActivity(new Intent(OptionListActivity.this, OptionDeviceActivity.class));
                    break;
                case OPTION_MAIN_MENU:
                    showMainMenuDialog();
                    break;
                case OPTION_HISTORY:
                    startActivity(new Intent(OptionListActivity.this, OptionHistoryActivity.class));
                    break;
            }

        }
    };

    /**
     * The flags array is shared by the dialog and both listeners. Checkbox taps update it in
     * place, OK saves all of it, and Cancel drops it without touching the preferences.
     */
    void showMainMenuDialog()
    {
        final MainMenuOptions options = new MainMenuOptions();
        final boolean[] flags = options.loadFlags();
        AlertDialog.Builder builder = new AlertDialog.Builder(OptionListActivity.this);
        builder.setTitle(R.string.TITLE_OPTIONS_MAIN_MENU);
        builder.setMultiChoiceItems(options.getOptionList(), flags, new DialogInterface.OnMultiChoiceClickListener()
        {
            public void onClick(
                    DialogInterface dialog,
                    int which,
                    boolean isChecked)
            {
                flags[which] = isChecked;
            }
        });

        builder.setPositiveButton(R.string.BTN_OK, new DialogInterface.OnClickListener()
        {
            public void onClick(
                    DialogInterface dialog,
                    int whichButton)
            {
                options.saveFlags(flags);
                FlurryAgent.logEvent("OPTION_ACTION");
            }

        });
        builder.setNegativeButton(R.string.BTN_CANCEL, null);
        builder.create().show();
    }

    /**
     * Builds the header in code. setPadding takes pixels, and setTextSize without a unit uses
     * scaled pixels.
     */
    private View makeMyInfoView()
    {
        LinearLayout layout = new LinearLayout(this);

        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(5, 9, 5, 9);

        TextView view = new TextViewEx(this);
        view.setText("My Info"); //$NON-NLS-1$
        view.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        view.setTextSize(16);
        layout.addView(view);
        view = new TextViewEx(this);
        view.setTextSize(14);
        // Shows the value from Proxy's getMin, passed through Util.formatPhoneNumber.
        view.setText(
                "Phone Number: " + Util.formatPhoneNumber(Proxy.getInstance().getMin())); //$NON-NLS-1$
        layout.addView(view);

        return layout;

    }

    @Override
    public int getHelpId()
    {
        return HelpManager.INDEX_OPTIONS;
    }

    /**
     * Row order must match the OPTION_ constants after the header offset: Device at 1, Main Menu
     * at 2, History at 3.
     */
    private void rebuildMenuItems()
    {
        mItems.clear();
        mItems.add(new OptionItem(this, R.string.TITLE_OPTIONS_DEVICE, getString(R.string.MSG_OPTIONS_DEVICE), OPTION_DEVICE));
        mItems.add(new OptionItem(this, R.string.TITLE_OPTIONS_MAIN_MENU, getString(R.string.MSG_OPTIONS_MAIN_MENU), OPTION_MAIN_MENU));
        mItems.add(new OptionItem(this, R.string.TITLE_OPTIONS_HISTORY, getString(R.string.MSG_OPTIONS_HISTORY), OPTION_HISTORY));
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public Vector<OptionItem> getItems()
    {
        return mItems;
    }

    @Override
    public void finish()
    {
        // Persists PreferenceManager before the activity closes, on every exit path that goes
        // through finish.
        PreferenceManager.getInstance().save();
        super.finish();
    }

    /**
     * loadFlags, saveFlags and getOptionList must keep the same entries in the same order under
     * the same feature conditions, since array indexes are the only link between a label, its flag
     * and its preference key.
     */
    private class MainMenuOptions
    {

        private boolean mIsEnableMessage;
        private boolean mIsEnableJob;
        private boolean mIsEnableNavigation;

        /**
         * Snapshots the three feature switches so a change while the dialog is open cannot shift
         * the indexes between loading and saving.
         */
        public MainMenuOptions()
        {
            mIsEnableMessage = UserPropertiesManager.getInstance().isEnableMessage();
            mIsEnableJob = UserPropertiesManager.getInstance().isEnableJob();
            mIsEnableNavigation = UserPropertiesManager.getInstance().isEnableNavigation();
        }

        public boolean[] loadFlags()
        {
            Vector<Boolean> flags = new Vector<Boolean>();
            // A missing key counts as checked.
            SharedPreferences settings = getSharedPreferences(TntApplication.USER_PREFS_NAME, MODE_PRIVATE);
            flags.add(settings.getBoolean(MainActivity.TIMECARD_CHECK, true));
            if (mIsEnableMessage)
            {
                flags.add(settings.getBoolean(MainActivity.MESSAGE_CHECK, true));
            }
            if (mIsEnableJob)
            {
                flags.add(settings.getBoolean(MainActivity.JOB_CHECK, true));
                flags.add(settings.getBoolean(MainActivity.FORM_CHECK, true));
            }
            flags.add(settings.getBoolean(MainActivity.ALERT_CHECK, true));

            if (mIsEnableNavigation)
            {
                flags.add(settings.getBoolean(MainActivity.NAVIGATION_CHECK, true));
            }
            flags.add(settings.getBoolean(MainActivity.LOCATE_CHECK, true));
            flags.add(settings.getBoolean(MainActivity.UPDATE_CHECK, true));

            // For example, with message off, job on and navigation off, the flags are timecard,
            // job, form, alert, locate and update, so six entries with JOB_CHECK at index 1.
            boolean[] _flags = new boolean[flags.size()];
            for (int i = 0; i < flags.size(); i++)
            {
                _flags[i] = flags.get(i).booleanValue();
            }
            return _flags;
        }

        public void saveFlags(
                boolean[] flags)
        {
            SharedPreferences settings = getSharedPreferences(TntApplication.USER_PREFS_NAME, MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            // The running index follows the same conditional order as loadFlags, so each flag is
            // written back to the key it was read from.
            int i = 0;
            editor.putBoolean(MainActivity.TIMECARD_CHECK, flags[i++]);
            if (mIsEnableMessage)
            {
                editor.putBoolean(MainActivity.MESSAGE_CHECK, flags[i++]);
            }
            if (mIsEnableJob)
            {
                editor.putBoolean(MainActivity.JOB_CHECK, flags[i++]);
                editor.putBoolean(MainActivity.FORM_CHECK, flags[i++]);
            }
            editor.putBoolean(MainActivity.ALERT_CHECK, flags[i++]);
            if (mIsEnableNavigation)
            {
                editor.putBoolean(MainActivity.NAVIGATION_CHECK, flags[i++]);
            }
            editor.putBoolean(MainActivity.LOCATE_CHECK, flags[i++]);
            editor.putBoolean(MainActivity.UPDATE_CHECK, flags[i++]);
            editor.commit();
        }

        /**
         * Labels follow the same order as loadFlags; the job switch adds two labels, Job and Data
         * Trackers, matching JOB_CHECK and FORM_CHECK.
         */
        public CharSequence[] getOptionList()
        {
            Vector<CharSequence> options = new Vector<CharSequence>();
            options.add(getString(R.string.TITLE_TIMECARD));
            if (mIsEnableMessage)
            {
                options.add(getString(R.string.TITLE_MESSAGE));
            }
            if (mIsEnableJob)
            {
                options.add(getString(R.string.TITLE_JOB));
                options.add(getString(R.string.TITLE_DATA_TRACKERS));
            }
            options.add(getString(R.string.TITLE_ALERT));
            if (mIsEnableNavigation)
            {
                options.add(getString(R.string.TITLE_NAVIGATION));
            }
            options.add(getString(R.string.TITLE_LOCATE));
            options.add(getString(R.string.TITLE_UPDATE));

            CharSequence[] _options = new CharSequence[options.size()];
            for (int i = 0; i < options.size(); i++)
            {
                _options[i] = options.get(i);
            }
            return _options;
        }
    }

}
