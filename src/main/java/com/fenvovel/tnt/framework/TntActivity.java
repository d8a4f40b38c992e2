/*
 * Base Android activity that wraps each screen's content in a root layout owned by
 * TntActivityUtils, which also supplies the title bar, dialogs, options menu, touch filtering and
 * activity-result handling. onCreate must run first, because it creates that helper and nearly
 * every other method calls it. isExiting starts true, becomes false in onResume and becomes true
 * again in finish or finishActivity. ActivityCallback reads this flag on the top activity to
 * decide whether to run a callback immediately.
 */
package com.fenvovel.tnt.framework;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.fenvovel.tnt.datatypes.TxNode;
import com.fenvovel.tnt.ui.TitleBar;
import com.fenvovel.tnt.util.Util;

/**
 * Defines a TnT version of Android Activity.
 * 
 */
public abstract class TntActivity extends Activity implements ITntActivity {
    private TntActivityUtils utils;
    private View contentView;
    private boolean isExiting = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        utils = new TntActivityUtils(this);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // An event reaches normal dispatch only when the helper accepts this touch or a subclass
        // disables the filter. Otherwise returning true marks the event handled, so it is dropped.
        if (utils.isEnableTouch(ev) || disableTapFilter()) {
            return super.dispatchTouchEvent(ev);
        }
        return true;
    }

    protected boolean disableTapFilter() {
        return false;
    }

    @Override
    public void setTitle(int titleResId) {
        // Goes through the String overload, so the text is handed to the helper's setTitle instead
        // of the Activity's own title handling.
        setTitle(this.getString(titleResId));
    }

    public void setTitle(String titleString) {
        utils.setTitle(titleString);
    }

    @Override
    public void setContentView(View view) {
        // The previous content view is removed first so the root layout holds only the current
        // one. The root layout, not the view itself, then becomes the Activity's content, and the
        // view's background is forced to black.
        if (contentView != null) {
            utils.getRootLayout().removeView(contentView);
        }
        contentView = view;
        utils.getRootLayout().addView(contentView);
        super.setContentView(utils.getRootLayout());
        view.setBackgroundColor(Color.BLACK);
    }

    @Override
    public void setContentView(int contentView) {
        // Inflates with a null parent so the overload above can add the view to the root layout.
        setContentView(this.getLayoutInflater().inflate(contentView, null));
    }

    public TitleBar getTitleBar() {
        return utils.getTitleBar();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared on every resume, so the activity counts as active again after returning from
        // another screen.
        isExiting = false;
        utils.onResume();
    }

    @Override
    public Dialog onCreateDialog(int id) {
        // The helper gets the first chance to build the dialog; ids it does not handle fall back
        // to the Activity default.
        Dialog dialog = utils.onCreateDialog(id);
        if (dialog == null) {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public void showInfo(String title, String message, String dismissText) {
        showInfo(title, message, dismissText, null);
    }

    @Override
    public void showInfo(final String title, final String message, final String dismissText, final DialogInterface.OnClickListener dismissHandler) {
        utils.showInfoDialog(title, message, dismissText, dismissHandler);
    }

    @Override
    public void showProgress(String title, String message, DialogInterface.OnClickListener cancelHandler) {
        utils.showProgressDialog(title, message, cancelHandler);
    }

    @Override
    public void updateProgress(String message) {
        utils.updateProgressDialogMessage(message);
    }

    @Override
    public void dismissDialog() {
        utils.dismissDialog();
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return utils.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return utils.onOptionsItemSelected(item);
    }

    public int getWidth() {
        return Util.getScreenWidth();
    }

    public int getHeight() {
        return Util.getScreenHeight();
    }

    /**
     * Empty by default; subclasses override it to redraw their content.
     */
    @Override
    public void refresh() {

    }

    @Override
    public void finish() {
        super.finish();
        // Set after super.finish, so isExiting reads true once finishing has begun.
        isExiting = true;
    }

    @Override
    public void finishActivity(int requestCode) {
        super.finishActivity(requestCode);
        // Ending a child activity by request code also marks this activity as exiting.
        isExiting = true;
    }

    public boolean isExiting() {
        return this.isExiting;
    }
    
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        utils.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Empty default; subclasses that receive form results override it.
     */
    public void formResultCallback(TxNode data)
    {
    }
}
