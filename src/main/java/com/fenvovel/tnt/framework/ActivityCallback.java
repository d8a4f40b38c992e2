package com.fenvovel.tnt.framework;

import com.fenvovel.tnt.TntApplication;

/* This is used to SYNC main(GUI) Thread with the Worker Thread.
 @interface IActivityCallback is for GUI Thread to implement.
 A callback set here runs at once while the top Activity is not exiting;
 otherwise it is kept until taken with getCallback().
 */

public class ActivityCallback {
    /**
     * Eagerly created singleton, so getInstance never returns null.
     */
    private static ActivityCallback s_instance = new ActivityCallback();

    public static ActivityCallback getInstance() {
        return s_instance;
    }

    private ActivityCallback() {

    }

    public interface IActivityCallback {
        public void onCall();
    }

    private IActivityCallback m_callback = null;

    /**
     * The callback is stored first and then taken back through getCallback, so it runs at most
     * once and clears the slot. While the top activity is exiting it stays stored for a later
     * getCallback. It runs on the calling thread, inside this lock.
     */
    public synchronized void setCallback(IActivityCallback callback) {
        m_callback = callback;

        ITntActivity tntActivity = TntApplication.getApp().getTopActivity();
        if (!tntActivity.isExiting()) {
            IActivityCallback pending = getCallback();
            if (pending != null) {
                pending.onCall();
            }
        }
    }

    /**
     * Hands over and clears the stored callback, so each one is returned at most once; null when
     * none is stored.
     */
    public synchronized IActivityCallback getCallback() {
        IActivityCallback callback = m_callback;
        m_callback = null;
        return callback;
    }

}
