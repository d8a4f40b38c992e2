/*
 * Contract that activities implement so that non-UI code can show and update dialogs, trigger
 * refreshes, run work on the UI thread and learn whether the activity is leaving. ActivityCallback
 * reads isExiting on the top activity to decide whether to run a callback at once.
 */
package com.fenvovel.tnt.framework;

import android.app.Activity;
import android.content.DialogInterface;

import com.fenvovel.tnt.datatypes.TxNode;

/**
 * This interface is for any kind of activity to implement.
 * 
 * 
 */
public interface ITntActivity {

    int MENU_ABOUT          = -1;
    int MENU_HELP           = -2;
    int MENU_PANIC          = -3;

    int REQUESTCODE_FORM_RESULT = 101;
    int REQUESTCODE_CREATE_JOB  = 102;
    
    int RESULT_FORM_SWITCH = 11;
    int RESULT_FORM_SUBMIT = 12;
    
    int getHelpId();

    void runOnUiThread(Runnable action);

    void showInfo(String title, String message, String dismissText);

    void showInfo(String title, String message, String dismissText, DialogInterface.OnClickListener dismissHandler);

    void showProgress(String title, String message, DialogInterface.OnClickListener cancelHandler);

    void updateProgress(String message);

    void dismissDialog();

    void refresh();
    
    void formResultCallback(TxNode data);

    Activity getActivity();
    
    /**
     * In TntActivity this is true before the first onResume and again once finish or
     * finishActivity has been called.
     */
    boolean isExiting();
}
