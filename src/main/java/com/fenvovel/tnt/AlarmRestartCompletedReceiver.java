/*
 * Relaunches the app after a crash when the restart alarm fires, then arms the alarm again. Below
 * API 21, TntApplication.startAlarmClock() sets a one-shot alarm that fires this receiver, and
 * this receiver calls startAlarmClock() again to keep the two-minute cycle going.
 */
package com.fenvovel.tnt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.fenvovel.tnt.telenavtrack.FenvoVelTrack;
import com.fenvovel.tnt.timecard.TimecardStatusLostHandler;
import com.fenvovel.tnt.util.DataManager;

public class AlarmRestartCompletedReceiver extends BroadcastReceiver {

    public static final String TAG = AlarmRestartCompletedReceiver.class.getName();

    private static AlarmRestartCompletedReceiver instance = new AlarmRestartCompletedReceiver();

    public static AlarmRestartCompletedReceiver getInstance() {
        return instance;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        invoke(context);
    }

    /**
     * Static so it can be run without a broadcast, for example from the restart job; onReceive
     * only forwards to it.
     */
    public static void invoke(Context context){
        Log.i("~~~~~  AlarmRestartCompletedReceiver~~~~~~~~~~~~~~~","onReceive()");
        try {
            if (!FenvoVelTrack.getInstance().isRunning()) {

                Intent startTntMain = new Intent(context, TntMain.class);
                long crashTime = TimecardStatusLostHandler.getInstance().getRMSTimeStamps("KEY_CRASH_TIME");
                // A relaunch happens only when the tracker is stopped and a crash time above zero
                // is stored; otherwise the code goes straight to re-arming.
                if (crashTime > 0) {
                    Log.i("~~~~~  AlarmRestartCompletedReceiver~~~~~~~~~~~~~~~","set startFromAlarm");
                    startTntMain.putExtra("startFromAlarm", 1);
                    DataManager.storeData("KEY_ALARM_LAUNCH",1);
                    TntApplication.startApp(context, startTntMain);
                }
            }
            // The alarm is re-armed whether or not a relaunch happened, but an exception thrown
            // earlier in the try skips it.
            TntApplication.getApp().startAlarmClock();
        } catch (Exception ex) {
            Log.i(TAG, "onReceive() - caught exception " + ex.toString());
            ex.printStackTrace();
        }
    }
}
