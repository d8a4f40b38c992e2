/*
 * Shows the device options as a list with one row for audible notifications and, when
 * BarcodeManager reports support, one for the barcode scanner. Tapping a row opens a dialog.
 * Confirming it writes the choice to PreferenceManager or BarcodeManager and then rebuilds the
 * rows so their subtitles show the new state. The scanner dialog can start a Bluetooth device
 * search; its result comes back through onActivityResult, is handed to BarcodeManager and reopens
 * the dialog. Rows live in mItems, which OptionsAdapter reads through getItems.
 */
package com.fenvovel.tnt.options;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.fenvovel.tnt.R;
import com.fenvovel.tnt.barcode.BarcodeManager;
import com.fenvovel.tnt.framework.TntListActivity;
import com.fenvovel.tnt.help.HelpManager;
import com.fenvovel.tnt.preference.PreferenceManager;

import java.util.Vector;

/**
 * <code>OptionDeviceActivity</code> activity of the options of the "Device".
 * 
 */
public class OptionDeviceActivity extends TntListActivity
{

    /*
     * audible notifications
     */
    private static final int OPTION_AUDIOBLE_NOTIFICATIONS = 0;

    /*
     * Barcode notifications
     */
    private static final int OPTION_BRACODE_NOTIFICATIONS = 1;

    /**
     * Created in onCreate before the first rebuildMenuItems call, which needs it to be non-null
     * for notifyDataSetChanged.
     */
    private OptionsAdapter mAdapter = null;
    /**
     * The rows shown by OptionsAdapter, refilled in place by rebuildMenuItems; their order sets
     * the click positions handled in mOptionClickedHandler.
     */
    private Vector<OptionItem> mItems = new Vector<OptionItem>();

    /**
     * Request code passed to BarcodeManager.startSeek and matched in onActivityResult.
     */
    private static final int ACTION_REQUEST_SEARCH_DEVICES_RESULT = 1;

    /**
     * The item listener is null, so tapping an entry only moves the check; the choice is read from
     * the list view and stored only on OK, while Cancel leaves the setting unchanged.
     */
    void showAudioSetting()
    {
        AlertDialog dialog = new AlertDialog.Builder(OptionDeviceActivity.this).setTitle(R.string.MSG_AUDIBLE_NOTIFICATIONS).setSingleChoiceItems(R.array.on_off_options,
                PreferenceManager.getInstance().getAudibleSettingPos(), null).setPositiveButton(R.string.BTN_OK, new DialogInterface.OnClickListener()
        {
            public void onClick(
                    DialogInterface dialog,
                    int whichButton)
            {
                PreferenceManager.getInstance().setAudibleSettingPos(((AlertDialog) dialog).getListView().getCheckedItemPosition());
                rebuildMenuItems();
            }
        }).setNegativeButton(R.string.BTN_CANCEL, null).create();
        dialog.show();
    }

    /**
     * Asks before turning Bluetooth on; Yes only enables the adapter and starts no search, so the
     * user has to press the detect button again.
     */
    private void requestOpenBT()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.TITLE_REQUEST_BT);
        builder.setMessage(R.string.MSG_REQUEST_BT);
        builder.setPositiveButton(R.string.BTN_YES, new DialogInterface.OnClickListener()
        {
            public void onClick(
                    DialogInterface dialog,
                    int which)
            {
                getBTAdapter().enable();
            }
        });
        builder.setNegativeButton(R.string.BTN_NO, null);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.show();
    }

    @Override
    protected void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode)
        {
            // The dialog is reopened even when the search was cancelled, so the user returns to
            // the scanner list they left.
            case ACTION_REQUEST_SEARCH_DEVICES_RESULT:
                if (resultCode == RESULT_OK)
                {
                    BarcodeManager.getInstance().addNewDevice(data);
                }
                showBarcodeListDialog();
                break;
        }
    }

    /**
     * Positions match the constants because rebuildMenuItems adds the audible row first and the
     * barcode row second; when barcode is not supported, position 1 does not exist.
     */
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
                case OPTION_AUDIOBLE_NOTIFICATIONS:
                    showAudioSetting();
                    break;
                case OPTION_BRACODE_NOTIFICATIONS:
                    showBarcodeListDialog();
                    break;
            }

        }
    };

    @Override
    public void onCreate(
            Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTitle(R.string.TITLE_OPTIONS_DEVICE);
        setContentView(R.layout.alertlist);
        mAdapter = new OptionsAdapter(this);
        setListAdapter(mAdapter);
        getListView().setOnItemClickListener(mOptionClickedHandler);

        // Fills mItems for the first display; must run after mAdapter is assigned.
        rebuildMenuItems();
    }

    /**
     * Clears and rebuilds every row from the current preference and barcode state, then tells the
     * adapter to redraw. With a selected device named Scanner1, the second subtitle reads
     * "Scanner1 (" + MSG_OPTIONS_DEVICE_DEFAULT text + ")".
     */
    private void rebuildMenuItems()
    {
        mItems.clear();
        OptionItem item = new OptionItem(this, R.string.MSG_AUDIBLE_NOTIFICATIONS, "", OPTION_AUDIOBLE_NOTIFICATIONS);
        item.mSubtitle = posToAudibleNotificationsString(PreferenceManager.getInstance().getAudibleSettingPos());
        mItems.add(item);

        // No barcode row is added at all without support, so the list then has a single entry.
        if (BarcodeManager.getInstance().isSupport())
        {
            OptionItem baracodeItem = new OptionItem(this, R.string.MSG_OPTIONS_DEVICE_BARCODE, "", OPTION_BRACODE_NOTIFICATIONS);
            if (BarcodeManager.getInstance().isSelected())
            {
                StringBuffer buffer = new StringBuffer();
                buffer.append(BarcodeManager.getInstance().getDevice().getName());
                buffer.append(" ");
                buffer.append("(");
                buffer.append(getString(R.string.MSG_OPTIONS_DEVICE_DEFAULT));
                buffer.append(")");
                baracodeItem.mSubtitle = buffer.toString();
            }
            else
            {
                baracodeItem.mSubtitle = getString(R.string.MSG_OPTIONS_DEVICE_BARCODE_NOT_DETECTED);
            }
            mItems.add(baracodeItem);
        }

        mAdapter.notifyDataSetChanged();
    }

    @Override
    public int getHelpId()
    {
        return HelpManager.INDEX_OPTIONS;
    }

    /*
     * get display string of audible notifications setting.
     */
    private String posToAudibleNotificationsString(
            int settingPos)
    {
        // A stored position past the end of the on_off_options array falls back to the first
        // entry; for example, position 3 with two entries shows entry 0.
        String[] optionsStrings = getResources().getStringArray(R.array.on_off_options);
        return settingPos < optionsStrings.length ? optionsStrings[settingPos] : optionsStrings[0];
    }

    @Override
    public Vector<OptionItem> getItems()
    {
        return mItems;
    }

    /**
     * Lists BarcodeManager's device names with its selected index pre-checked; OK selects the
     * checked device, checks that it is available and refreshes the rows.
     */
    void showBarcodeListDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.MSG_OPTIONS_DEVICE_SELECT_DEFAULT_SCANNER);
        builder.setSingleChoiceItems(BarcodeManager.getInstance().getDeviceNames(), BarcodeManager.getInstance().getSelectedIndex(), null);
        builder.setPositiveButton(R.string.BTN_OK, new DialogInterface.OnClickListener()
        {
            public void onClick(
                    DialogInterface dialog,
                    int which)
            {
                int selectedIndex = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                // Nothing is changed when no entry is checked, such as an empty device list.
                if (selectedIndex != AdapterView.INVALID_POSITION)
                {
                    BarcodeManager.getInstance().selectDevice(selectedIndex);
                    BarcodeManager.getInstance().getDevice().checkAvailable(OptionDeviceActivity.this);
                    rebuildMenuItems();
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
        // The detect button is added only when BarcodeManager says a search is needed.
        if (BarcodeManager.getInstance().isNeedSeek())
        {
            builder.setNeutralButton(R.string.BUTTON_BARCODE_DETECT, new DialogInterface.OnClickListener()
            {
                public void onClick(
                        DialogInterface dialog,
                        int whichButton)
                {

                    BluetoothAdapter btAdapter = getBTAdapter();
                    // getDefaultAdapter returns null on hardware without Bluetooth, so a toast is
                    // shown instead of searching.
                    if (btAdapter == null)
                    {
                        Toast.makeText(OptionDeviceActivity.this, R.string.MSG_BLUETOOTH_NOT_SUPPORTED, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        if (getBTAdapter().isEnabled())
                        {
                            // The search result is delivered back to onActivityResult with
                            // ACTION_REQUEST_SEARCH_DEVICES_RESULT.
                            BarcodeManager.getInstance().startSeek(OptionDeviceActivity.this, ACTION_REQUEST_SEARCH_DEVICES_RESULT);
                        }
                        else
                        {
                            requestOpenBT();
                        }
                    }

                }
            });
        }
        builder.setNegativeButton(R.string.BTN_CANCEL, null);
        builder.create().show();
    }

    private BluetoothAdapter getBTAdapter()
    {
        return BluetoothAdapter.getDefaultAdapter();
    }

}
