/*
 * Entry activity that picks where each launch goes, then finishes itself. If the tracker is
 * already running, it closes and reopens MainActivity when StickyService reports a swipe kill.
 * Otherwise it starts the tracker. It then either restores a crashed session in the background or
 * sends the user to login or the splash screen.
 */
package com.fenvovel.tnt;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.fenvovel.tnt.framework.TntActivity;
import com.fenvovel.tnt.login.LoginActivity;
import com.fenvovel.tnt.login.LoginManager;
import com.fenvovel.tnt.login.SplashActivity;
import com.fenvovel.tnt.service.StickyService;
import com.fenvovel.tnt.telenavtrack.MainActivity;
import com.fenvovel.tnt.telenavtrack.MainNetworkHandler;
import com.fenvovel.tnt.telenavtrack.FenvoVelTrack;
import com.fenvovel.tnt.telenavtrack.Worker;
import com.fenvovel.tnt.timecard.TimecardManager;
import com.fenvovel.tnt.timecard.TimecardStatusLostHandler;

public class TntMain extends TntActivity {
    private static final String TAG = "TntActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");

        // A running tracker means start-up already happened, so this launch only closes and does
        // not repeat it.
        if(FenvoVelTrack.getInstance().isRunning()){
            finish();
            if(StickyService.isKillBySwipe)
                startActivity(new Intent(this, MainActivity.class));
        }else {

            FenvoVelTrack.getInstance().startApp();

            // The crash time is read before init(). Per TntApplication, init() must run after
            // FenvoVelTrack.startApp(), so keep this order.
            long crashTime = TimecardStatusLostHandler.getInstance().getRMSTimeStamps("KEY_CRASH_TIME");
            TntApplication.getApp().init();

            // Both checks are needed. A stored crash with a manual launch (the extra defaults to
            // 0) still goes to login or splash, and so does an alarm launch with a crash time of
            // 0.
            if (crashTime > 0 && getIntent().getIntExtra("startFromAlarm", 0) > 0) {

                // relaunched by the alarm after a crash: restore state in the background
                MainNetworkHandler.getInstance().setDefaultNetworkingCallback();
                TntApplication.getApp().startTrackingService();
                Worker.getInstance().start();
                TimecardManager.getInstance().initStatus();
                startActivity(new Intent(this, MainActivity.class));
                LoginManager.getInstance().initLoginInfo();

                // Sends the task behind other apps so the restored session resumes without taking
                // over the screen.
                moveTaskToBack(true);
            } else {
                if (LoginManager.getInstance().isNeedLogin()) {
                    Log.d(TAG, "onCreate() - starting LoginActivity");
                    startActivity(new Intent(this, LoginActivity.class));
                } else {
                    startActivity(new Intent(this, SplashActivity.class));
                }

            }
            Log.d(TAG, "onCreate() - finish()");
            // Both branches finish here, so TntMain never stays on the back stack.
            finish();
        }

    }

    /**
     * Always returns -1 as this form is not a Help screen.
     */
    @Override
    public int getHelpId() {
        return -1; // not a help screen
    }
}
