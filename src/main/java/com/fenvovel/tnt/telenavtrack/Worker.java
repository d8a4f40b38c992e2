/*
 * Background loop that, once started, wakes every ten minutes. Each time it refreshes the alert
 * and message counters on the main screen and updates the timecard crash time stamps. One shared
 * instance holds a running flag and the current thread. start() spawns a thread only when the flag
 * is clear, and stop() clears it so the loop exits after its current sleep.
 */
package com.fenvovel.tnt.telenavtrack;

import com.fenvovel.tnt.TntApplication;
import com.fenvovel.tnt.alert.AlertManager;
import com.fenvovel.tnt.framework.ITntActivity;
import com.fenvovel.tnt.message.MessageManager;
import com.fenvovel.tnt.timecard.TimecardStatusLostHandler;

public class Worker implements Runnable {
    /**
     * Sleep between rounds in milliseconds: 600000 ms is ten minutes.
     */
    public static final int WORKING_INTERVAL = 600000;
    private static Worker instance = new Worker();

    public static Worker getInstance() {
        return instance;
    }

    private volatile boolean isRunning;
    // The thread of the latest start; an older one still sleeping ends instead of looping too.
    private volatile Thread thread;

    private Worker() {

    }

    public void start() {
        if (!isRunning) {
            isRunning = true;
            thread = new Thread(this);
            thread.start();
        }
    }

    public void stop() {
        isRunning = false;
    }

    public boolean isRunning() {
        return isRunning;
    }

    public void run() {
        while (isRunning && thread == Thread.currentThread()) {
            ITntActivity activity = TntApplication.getApp().getTopActivity();
            if (activity instanceof MainActivity) {
                // The || short-circuits: when the alert count changed, the message count is not
                // updated in that round.
                if (AlertManager.getInstance().updateNewAlertSize() || MessageManager.getInstance().updateNewMessageSize()) {
                    ((MainActivity) activity).refreshCounters();
                }
            }
            TimecardStatusLostHandler.getInstance().updateCrashTimeStamps();
            try {
                Thread.sleep(WORKING_INTERVAL);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

}
