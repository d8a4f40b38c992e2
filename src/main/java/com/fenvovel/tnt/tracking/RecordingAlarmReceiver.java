package com.fenvovel.tnt.tracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * One recording tick, from the alarm (below SDK 21) or from MyJobService job 1003. The tick runs
 * on the calling thread and does not wait: it stores the newest fix and arms the next tick.
 */
public class RecordingAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		invoke();
	}

	public static void invoke() {
		try {
			TrackingManager.getInstance().recordingTick();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
