/*
 * Shows the two history settings, message and alert retention, as list rows whose text is each
 * value's current hour string. Tapping a row opens a single-choice dialog preselected at the
 * stored position. OK writes the checked position through PreferenceManager and rebuilds the rows;
 * Cancel changes nothing. The row list lives in mItems, which getItems exposes and
 * rebuildMenuItems refills in place.
 */
package com.fenvovel.tnt.options;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.fenvovel.tnt.R;
import com.fenvovel.tnt.alert.AlertManager;
import com.fenvovel.tnt.framework.TntListActivity;
import com.fenvovel.tnt.help.HelpManager;
import com.fenvovel.tnt.message.MessageManager;
import com.fenvovel.tnt.preference.PreferenceManager;

import java.util.Vector;

/**
 * <code>OptionHistoryActivity</code> activity of the options of the "History": how long messages
 * and alerts are kept.
 * 
 */
public class OptionHistoryActivity extends TntListActivity
{

    /**
     * Serves as both the click position and the OptionItem id of the row.
     */
    private static final int OPTION_MESSAGES = 0;

    private static final int OPTION_ALERTS = 1;

    private OptionsAdapter mAdapter = null;
    /**
     * Cleared and refilled rather than replaced, so the Vector that getItems returns stays the
     * same object.
     */
    private Vector<OptionItem> mItems = new Vector<OptionItem>();

    /**
     * Like OptionDeviceActivity, the checked row is read only when OK is pressed. The position is
     * persisted when OptionListActivity finishes.
     */
    void showExpireSetting(final boolean isMessage)
    {
        // Messages and alerts keep separate stored positions, so isMessage picks both the position
        // and the option array.
        int pos = isMessage ? PreferenceManager.getInstance().getMsgExpirePos() : PreferenceManager.getInstance().getAlertExpirePos();
        AlertDialog dialog = new AlertDialog.Builder(OptionHistoryActivity.this).setTitle(isMessage ? R.string.MSG_MESSAGE_EXPIRE_PROMPT : R.string.MSG_ALERT_EXPIRE_PROMPT).setSingleChoiceItems(
                isMessage ? R.array.message_expire_options : R.array.alert_expire_options, pos, null).setPositiveButton(R.string.BTN_OK, new DialogInterface.OnClickListener()
        {
            public void onClick(
                    DialogInterface dialog,
                    int whichButton)
            {
                // This is -1 when no row is checked, and that value is passed on unchanged.
                int checked = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                if (isMessage)
                {
                    PreferenceManager.getInstance().setMsgExpirePos(checked);
                }
                else
                {
                    PreferenceManager.getInstance().setAlertExpirePos(checked);
                }
                // Rebuilds both rows so their value text is read again after the change.
                rebuildMenuItems();
            }
        }).setNegativeButton(R.string.BTN_CANCEL, null).create();
        dialog.show();
    }

    private AdapterView.OnItemClickListener mOptionClickedHandler = new AdapterView.OnItemClickListener()
    {

        public void onItemClick(
                AdapterView parent,
                View v,
                int position,
                long id)
        {
            // Any other position is ignored; rebuildMenuItems adds only rows 0 and 1.
            switch (position)
            {
                case OPTION_MESSAGES:
                    showExpireSetting(true);
                    break;
                case OPTION_ALERTS:
                    showExpireSetting(false);
                    break;
            }

        }
    };

    @Override
    public void onCreate(
            Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTitle(R.string.TITLE_OPTIONS_HISTORY);
        setContentView(R.layout.optionhistory);
        // The adapter must exist before rebuildMenuItems runs, since that method calls
        // notifyDataSetChanged on it.
        mAdapter = new OptionsAdapter(this);
        setListAdapter(mAdapter);
        getListView().setOnItemClickListener(mOptionClickedHandler);

        rebuildMenuItems();
    }

    /**
     * The row order fixes the click positions handled in mOptionClickedHandler.
     */
    private void rebuildMenuItems()
    {
        mItems.clear();
        mItems.add(new OptionItem(this, R.string.TITLE_MESSAGE, MessageManager.getInstance().getMessageExpireHourString(), OPTION_MESSAGES));
        mItems.add(new OptionItem(this, R.string.TITLE_ALERT, AlertManager.getInstance().getAlertExpireHourString(), OPTION_ALERTS));
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public int getHelpId()
    {
        return HelpManager.INDEX_OPTIONS;
    }

    @Override
    public Vector<OptionItem> getItems()
    {
        return mItems;
    }
}
