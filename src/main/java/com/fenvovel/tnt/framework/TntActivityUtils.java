package com.fenvovel.tnt.framework;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import com.flurry.android.FlurryAgent;
import com.fenvovel.tnt.R;
import com.fenvovel.tnt.TntApplication;
import com.fenvovel.tnt.TntMain;
import com.fenvovel.tnt.form.FormManager;
import com.fenvovel.tnt.help.HelpDetailActivity;
import com.fenvovel.tnt.help.HelpListActivity;
import com.fenvovel.tnt.help.HelpManager;
import com.fenvovel.tnt.naventry.NavEntryActivity;
import com.fenvovel.tnt.naventry.NavEntryMaiTaiHandler;
import com.fenvovel.tnt.telenavtrack.AboutDialog;
import com.fenvovel.tnt.telenavtrack.MainActivity;
import com.fenvovel.tnt.telenavtrack.FenvoVelTrack;
import com.fenvovel.tnt.ui.CancelableProgressDialog;
import com.fenvovel.tnt.ui.TitleBar;
import com.fenvovel.tnt.util.DataManager;
import com.fenvovel.tnt.util.Util;

/**
 * This is the operation of TntActivity
 */
public class TntActivityUtils {

	private Activity mOwner; // TntActivity
	private LinearLayout rootLayout; // Window View
	private TitleBar titleBar;
	private long clickTime;

	// Constants
	private final static int DIALOG_INFO = -1;
	private final static int DIALOG_PROGRESS = 0;

	// Dialogs
	private AlertDialog infoDialog;
	private CancelableProgressDialog progressDialog;

	/**
	 * Constructor
	 * 
	 * @param owner
	 *            TntActivity
	 */
	public TntActivityUtils(Activity owner) {
		// The constructor must run before the owner calls setContentView, because
		// requestWindowFeature is only accepted before content is set.
		mOwner = owner;

		// Remove TITLE
		mOwner.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Creates Window View
		rootLayout = new LinearLayout(mOwner);
		rootLayout.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		rootLayout.setBackgroundColor(Color.BLACK);

		// This may finish the owner and call System.exit(0) while the owner is still being
		// constructed.
		confirmRootStart();
	}

	/**
	 * Return whether the touch event should be enabled. The touch event will
	 * not be enabled when the interval of two touch event is short than
	 * interval.
	 * 
	 * @param ev
	 * @return
	 */
	public boolean isEnableTouch(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			// Only ACTION_DOWN is filtered. A press is dropped when it comes 1 to 619 ms after the
			// last accepted press, and clickTime is not reset by dropped presses. For example,
			// accepted presses at 1000 and 1500 mean the second is dropped, and the window is
			// still measured from 1000. A zero or negative interval is accepted.
			long intervalTime = System.currentTimeMillis() - clickTime;
			// Ignore presses that come within 620 ms of the previous one
			if (intervalTime < 620L && intervalTime > 0L) {
				return false;
			}
			clickTime = System.currentTimeMillis();
		}
		return true;
	}

	/**
	 * Returns the Window View
	 * 
	 * @return Window View
	 */
	public LinearLayout getRootLayout() {
		return rootLayout;
	}

	/**
	 * Set the Title Text of Activity
	 * 
	 * @param title
	 *            Title Text
	 */
	public void setTitle(String title) {
		// The first call adds the TitleBar at the top of the vertical root; later calls retitle it.
		if (titleBar == null) {
			titleBar = new TitleBar(mOwner);
			rootLayout.addView(titleBar, 0);
		}
		titleBar.setTitle(title);
	}

	/**
	 * Get title bar.
	 * 
	 * @return
	 */
	public TitleBar getTitleBar() {
		return titleBar;
	}

	/**
	 * Restore data when activity is resumed
	 */
	public void onResume() {
		// The owner must implement ITntActivity, or this cast throws.
		TntApplication.getApp().setTopActivity((ITntActivity) mOwner);

		// Refresh UI
		if (titleBar != null) {
			titleBar.refresh();
		}

		ActivityCallback.IActivityCallback callback = ActivityCallback.getInstance().getCallback();
		if (callback != null) {
			callback.onCall();
		}

		if (NavEntryMaiTaiHandler.getInstance().isNavigation()
				&& !(mOwner instanceof NavEntryActivity)) {
			NavEntryMaiTaiHandler.getInstance().flagNavigation(false);
			FlurryAgent.endTimedEvent("VISIT_NAVIGATOR");
		}
	}

	/**
	 * Creates Dialog View
	 * 
	 * @param id
	 *            Index of Dialog View
	 * @return Dialog View
	 */
	public Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		// Ids -1 and 0 are reserved here. Any other id returns null so the caller can fall back to
		// its own dialogs.
		switch (id) {
		case DIALOG_INFO:
			dialog = infoDialog;
			break;

		case DIALOG_PROGRESS:
			dialog = progressDialog;
			break;
		}

		return dialog;
	}

	/**
	 * Display Info Dialog
	 * 
	 * @param title
	 *            Title
	 * @param message
	 *            Message
	 * @param dismissText
	 *            Dismiss Text
	 * @param dismissHandler
	 *            Dismiss Handler
	 */
	public void showInfoDialog(final String title, final String message,
			final String dismissText,
			final DialogInterface.OnClickListener dismissHandler) {
		// Both runnables go to the UI thread in call order, so the old dialogs are removed before
		// the new one is built.
		dismissDialog();

		mOwner.runOnUiThread(new Runnable() {
			public void run() {
				// Creates Dialog
				infoDialog = new AlertDialog.Builder(mOwner)
						.setTitle(title)
						.setMessage(message)
						.setPositiveButton(dismissText,
								dismissHandler)
						.create();

				// Display Dialog
				mOwner.showDialog(DIALOG_INFO);
			}
		});
	}

	/**
	 * Display Progress Dialog
	 * 
	 * @param title
	 *            Title
	 * @param message
	 *            Message
	 * @param cancelHandler
	 *            Cancel Handler
	 */
	public void showProgressDialog(final String title, final String message,
			final DialogInterface.OnClickListener cancelHandler) {
		dismissDialog();

		mOwner.runOnUiThread(new Runnable() {
			public void run() {
				// Creates Dialog
				progressDialog = new CancelableProgressDialog(
						mOwner);
				progressDialog.setTitle(title);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setMessage(message);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

				// Without a cancel handler, the dialog cannot be cancelled by any means, including
				// the back key.
				if (cancelHandler != null) {
					progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
							mOwner.getString(R.string.BTN_CANCEL),
							cancelHandler);
				} else {
					progressDialog.setCancelable(false);
				}

				// Display Dialog
				mOwner.showDialog(DIALOG_PROGRESS);
			}
		});
	}

	/**
	 * Update the message of progress dialog
	 * 
	 * @param message
	 */
	public void updateProgressDialogMessage(final String message) {
		mOwner.runOnUiThread(new Runnable() {
			public void run() {
				if (progressDialog != null) {
					progressDialog.setMessage(message);
				}
			}
		});
	}

	/**
	 * Dismiss all Dialogs
	 */
	public void dismissDialog() {
		mOwner.runOnUiThread(new Runnable() {
			public void run() {
				// removeDialog drops the Activity's cached instance. The next showDialog then
				// calls onCreateDialog again and picks up the newly built dialog rather than
				// reusing the old one.
				mOwner.removeDialog(DIALOG_PROGRESS);
				progressDialog = null;
				mOwner.removeDialog(DIALOG_INFO);
				infoDialog = null;
			}
		});
	}

	/**
	 * Update the options menu.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		// A help id of -1 means no Help item is shown.
		int helpId = ((ITntActivity) mOwner).getHelpId();

		// About item
		menu.add(0, ITntActivity.MENU_ABOUT, 0, R.string.BTN_ABOUT).setIcon(
				R.drawable.ic_menu_info_details);

		if (helpId != HelpManager.INDEX_NONE) {
			// The help id is stored in the owner's intent so that onOptionsItemSelected can read
			// it back. The Help item exists only after this put.
			mOwner.getIntent().putExtra("@HELP", helpId);
			// Help item
			menu.add(0, ITntActivity.MENU_HELP, 0, R.string.BTN_HELP).setIcon(
					R.drawable.ic_menu_help);
		}

		return true;
	}

	/**
	 * Perform the selected option menu item.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;

		// Item -1 is About, -2 is Help and -3 sends a panic alert. Only -1 and -2 are added by
		// onCreateOptionsMenu.
		switch (item.getItemId()) {
		case ITntActivity.MENU_ABOUT:
			ret = AboutDialog.show(mOwner);
			break;

		case ITntActivity.MENU_HELP:
			Intent intent = new Intent();

			if (mOwner.getIntent().getExtras().getInt("@HELP") != HelpManager.INDEX_ALL) {
				intent.putExtra("@HELP", mOwner.getIntent()
						.getExtras().getInt("@HELP"));
				intent.setClass(mOwner, HelpDetailActivity.class);
			} else {
				intent.setClass(mOwner, HelpListActivity.class);
			}

			mOwner.startActivity(intent);
			break;
		case ITntActivity.MENU_PANIC:
			FenvoVelTrack.getInstance().sendPanicAlert();
			break;
		default:
			ret = false;
			break;
		}

		return ret;
	}

	/**
	 * Confirm the TntMain activity is created, if not, try to restart whole
	 * tnt.
	 */
	public void confirmRootStart() {
		// Root activity is not initialized, start from activity
		if (!FenvoVelTrack.getInstance().isRunning()
				&& !(mOwner instanceof TntMain)) {

			// When the tracker is not running, MainActivity relaunches through TntMain, and any
			// other screen returns to MainActivity after stopping the app. Both paths end in
			// System.exit(0).
			if (mOwner instanceof MainActivity) {
				mOwner.finish();
				Intent intent = new Intent(mOwner, TntMain.class);

				// The alarm-launch marker is consumed once and forwarded as the startFromAlarm
				// extra.
				if (DataManager.getStoredData("KEY_ALARM_LAUNCH") != null) {
					intent.putExtra("startFromAlarm", 1);
					DataManager.removeData("KEY_ALARM_LAUNCH");
				}

				TntApplication.startApp(mOwner, intent);

			} else {
				Intent intent = new Intent(mOwner, MainActivity.class);

				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				FenvoVelTrack.getInstance().stopApp();
				mOwner.startActivity(intent);
				mOwner.finish();

			}
			System.exit(0);
		}
	}

	/**
	 * Process the form result, and call {@link ITntActivity
	 * #formResultCallback(TxNode)}.
	 * 
	 * @param requestCode The integer request code originally supplied to
	                  startActivityForResult(), allowing you to identify who 
	                  this result came from. 
	 * @param resultCode The integer result code returned by the child activity 
	                 through its setResult().
	 * @param data An Intent, which can return result data to the caller 
	                 (various data can be attached to Intent "extras"). 
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 101 is handled. Result 11 relaunches the form activity, result 12
		// hands the form node to the owner and then resets FormManager, and other results are
		// ignored.
		if (requestCode == ITntActivity.REQUESTCODE_FORM_RESULT) {
			switch (resultCode) {
			case ITntActivity.RESULT_FORM_SWITCH:
				Util.startFormActivity(mOwner);
				break;
			case ITntActivity.RESULT_FORM_SUBMIT:
				((ITntActivity) mOwner).formResultCallback(Util.getTxNode(data,
						Util.getString(R.string.FORM_RESULT)));
				FormManager.getInstance().reset();
				break;
			default:
				break;
			}
		}
	}
}
