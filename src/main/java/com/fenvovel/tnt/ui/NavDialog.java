/*
 * Offers navigation actions for one Stop in a list dialog: drive to, map it, search nearby, or
 * cancel. The click handler matches the chosen label against the same localized strings and passes
 * mode 1, 2 or 3 with the stop to NavEntryMaiTaiHandler. The activity must implement ITntActivity
 * for that cast to succeed.
 */
package com.fenvovel.tnt.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.fenvovel.tnt.R;
import com.fenvovel.tnt.datatypes.Stop;
import com.fenvovel.tnt.framework.ITntActivity;
import com.fenvovel.tnt.naventry.NavEntryMaiTaiHandler;
import com.fenvovel.tnt.util.Util;

public class NavDialog {
	Stop stop;
	Activity activity;
	
	public NavDialog(Activity activity, Stop stop)
	{
		this.stop=stop;
		this.activity=activity;
	}
	public Dialog create() {
		final String[] addressMenuList = { Util.getString(R.string.MENUITEM_DRIVE_TO),
				Util.getString(R.string.MENUITEM_MAP_IT),
				Util.getString(R.string.MENUITEM_SEARCH_NEARBY), Util.getString(R.string.BTN_CANCEL) };
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
				
				// Matching by label text rather than by index keeps the mapping correct if the
				// order of addressMenuList changes; anything unmatched, such as Cancel, just
				// dismisses the dialog.
				if (Util.getString(R.string.MENUITEM_DRIVE_TO).equals(addressMenuList[which])) {
					enterNavMode((byte) 1);
				} else if (Util.getString(R.string.MENUITEM_MAP_IT).equals(addressMenuList[which])) {
					enterNavMode((byte) 2);
				} else if (Util.getString(R.string.MENUITEM_SEARCH_NEARBY).equals(
						addressMenuList[which])) {
					enterNavMode((byte) 3);
				} else {
					dialog.dismiss();
				}
			}
		};

		return new AlertDialog.Builder(activity).setTitle(R.string.NAVIGATION_MENU_TITLE)
				.setItems(addressMenuList, listener).create();
	}
	public void show()
	{
		create().show();
	}
	private void enterNavMode(byte navMode) {
        NavEntryMaiTaiHandler.getInstance().start((ITntActivity)activity,
                navMode, stop);
    }
	
	
}
