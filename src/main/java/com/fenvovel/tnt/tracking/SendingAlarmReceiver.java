package com.fenvovel.tnt.tracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * One sending tick, from the alarm (below SDK 21) or from MyJobService job 1002. The tick runs on
 * the calling thread and does not wait: it queues an auto-sync and arms the next tick.
 */
public class SendingAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		invoke();
	}

	public static void invoke() {
		try {
			TrackingManager.getInstance().sendingTick();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
