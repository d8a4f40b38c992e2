package com.fenvovel.tnt.framework;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.fenvovel.tnt.datatypes.TxNode;
import com.fenvovel.tnt.options.OptionItem;
import com.fenvovel.tnt.ui.TitleBar;

import java.util.Vector;

/**
 * ListActivity
 */
public abstract class TntListActivity extends ListActivity implements
		ITntActivity {

	private TntActivityUtils utils;
	/**
	 * The flag is false only between onResume and a call to finish or finishActivity. Before the
	 * first resume it is true.
	 */
	private boolean isExiting = true;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// utils must be created right after super.onCreate, before any setTitle or setContentView
		// call, because both delegate to it and its constructor requests the no-title window
		// feature.
		utils = new TntActivityUtils(this);
	}

	public boolean dispatchTouchEvent(MotionEvent ev) {
		// A dropped touch returns true, so it counts as consumed and never reaches any view.
		if (utils.isEnableTouch(ev)) {
			return super.dispatchTouchEvent(ev);
		} else {
			return true;
		}
	}

	/**
	 * Set the Title Text
	 * 
	 * @param title
	 *            Title Text from Resource
	 */
	public void setTitle(int title) {
		setTitle(getString(title));
	}

	/**
	 * Set the Title Text
	 * 
	 * @param title
	 *            Title Text
	 */
	public void setTitle(String title) {
		utils.setTitle(title);
	}

	/**
	 * Set the layout of activity
	 */
	public void setContentView(View view) {
		// The view is appended to the shared root after any title bar. Calling this again appends
		// another child to the same root.
		utils.getRootLayout().addView(view);
		super.setContentView(utils.getRootLayout());

		view.setBackgroundColor(Color.BLACK);

		if (getListView() != null) {
			// The cache hint matches the black background so that list scrolling draws with the
			// same colour.
			getListView().setCacheColorHint(Color.BLACK);
		}
	}

	/**
	 * Get title bar.
	 * 
	 * @return
	 */
	public TitleBar getTitleBar() {
		return utils.getTitleBar();
	}

	public void setContentView(int layoutResID) {
		// The layout is inflated with no parent, then placed in the shared root by
		// setContentView(View).
		this.setContentView(this.getLayoutInflater().inflate(layoutResID, null));
	}

	/**
	 * Restore data when activity is resumed
	 */
	public void onResume() {
		super.onResume();
		isExiting = false;
		utils.onResume();
	}

	/**
	 * Update the options menu.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		return utils.onCreateOptionsMenu(menu);
	}

	/**
	 * Perform the selected option menu item.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		return utils.onOptionsItemSelected(item);
	}

	/**
	 * Creates Dialog View
	 * 
	 * @param id
	 *            Index of Dialog View
	 * @return Dialog View
	 */
	public Dialog onCreateDialog(int id) {
		// Ids that TntActivityUtils does not handle fall through to ListActivity.
		Dialog dialog = utils.onCreateDialog(id);
		if (dialog == null) {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Display Info Dialog
	 * 
	 * @param title
	 *            Caption Text
	 * @param message
	 *            Message Text
	 * @param dismissText
	 *            Dismiss Button Text
	 */
	public void showInfo(final String title, final String message,
			final String dismissText) {
		// With a null handler, the button only dismisses the dialog.
		showInfo(title, message, dismissText, null);
	}

	/**
	 * Display Info Dialog
	 * 
	 * @param title
	 *            Caption Text
	 * @param message
	 *            Message Text
	 * @param dismissText
	 *            Dismiss Button Text
	 * @param dismissHandler
	 *            Dismiss Handler of Dismiss Button
	 */
	public void showInfo(final String title, final String message,
			final String dismissText,
			final DialogInterface.OnClickListener dismissHandler) {
		utils.showInfoDialog(title, message, dismissText, dismissHandler);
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
	public void showProgress(final String title, final String message,
			final DialogInterface.OnClickListener cancelHandler) {
		utils.showProgressDialog(title, message, cancelHandler);
	}

	/**
	 * Update the message of progress dialog
	 * 
	 * @param message
	 */
	public void updateProgress(String message) {
		utils.updateProgressDialogMessage(message);
	}

	public void dismissDialog() {
		utils.dismissDialog();
	}

	/**
	 * Get the activity
	 */
	public Activity getActivity() {
		return this;
	}

	/**
	 * Refresh UI. For one screen, override this method to refresh UI when
	 * pushing anything to the activity.
	 */
	public void refresh() {
		// Override this method to refresh UI
	}

	/**
	 * Get the array of menu items. By default, return empty array.
	 */
	public Vector<OptionItem> getItems() {
		return new Vector<OptionItem>();
	}

	public void finish() {
		super.finish();
		// isExiting is set after super.finish returns.
		this.isExiting = true;
	}

	public void finishActivity(int requestCode) {
		super.finishActivity(requestCode);
		this.isExiting = true;
	}

	public boolean isExiting() {
		return isExiting;
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		utils.onActivityResult(requestCode, resultCode, data);
	}

	public void formResultCallback(TxNode formNode) {
		// should be override.
	}
}
