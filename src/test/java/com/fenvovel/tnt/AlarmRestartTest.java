package com.fenvovel.tnt;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.fenvovel.tnt.telenavtrack.FenvoVelTrack;
import com.fenvovel.tnt.telenavtrack.MainActivity;

/** Background job: after a crash the restart alarm restores the app in the background (TntMain's startFromAlarm path). */
@RunWith(RobolectricTestRunner.class)
public class AlarmRestartTest {

	@Test
	public void alarmAfterCrashRestoresAppInBackground() {
		AppDriver app = new AppDriver();
		app.login(AppDriver.PHONE, AppDriver.PIN);
		// the app crashes: unlike an exit, its crash time stays stored
		app.endProcess();

		Context context = RuntimeEnvironment.getApplication();
		context.sendBroadcast(new Intent().setClassName(context, AlarmRestartCompletedReceiver.class.getName()));
		AppDriver.idle();

		assertTrue("home screen not restored", app.follow() instanceof MainActivity);
		assertTrue(FenvoVelTrack.getInstance().isRunning());
		TntMain main = null;
		for (Activity a : app.started)
			if (a instanceof TntMain)
				main = (TntMain) a;
		assertTrue("restored in front", shadowOf(main).isTaskMovedToBack());
	}
}
