package com.fenvovel.tnt.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Runs only to learn that the user swiped the app's task away (needs stopWithTask="false" in the
 * manifest); TntMain reads isKillBySwipe.
 */
public class StickyService extends Service {

    public static boolean isKillBySwipe;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        isKillBySwipe = true;
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
