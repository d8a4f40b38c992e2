package com.fenvovel.tnt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.fenvovel.tnt.telenavtrack.AutoShutdownManager;
import com.fenvovel.tnt.telenavtrack.MainActivity;

/**
 * Background job: at the plan's auto-shutdown time (plan value 11, minutes after launch) the app
 * asks a minute before, then exits. The manager runs on its own java.util.Timer in wall time, so
 * the test hands it a timer that keeps the tasks and runs them when the test says the time came.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoShutdownTest {

	/** Keeps what the manager schedules; runs nothing by itself. */
	static class HeldTimer extends Timer {
		final List<TimerTask> tasks = new ArrayList<TimerTask>();
		final List<Long> delays = new ArrayList<Long>();

		@Override
		public synchronized void schedule(TimerTask task, long delay) {
			tasks.add(task);
			delays.add(delay);
		}

		/** Runs the task scheduled last, as its time came; returns its delay. */
		synchronized long runLast() {
			int last = tasks.size() - 1;
			tasks.get(last).run();
			return delays.get(last);
		}
	}

	@After
	public void releaseExit() {
		AppDriver.releaseExit();
	}

	@Test
	public void asksThenExitsAtShutdownTime() throws Exception {
		AppDriver.editData("[55, 3, 0, 0, 0, 0, 0, 0, 0, 60000, 300000, -1,", "[55, 3, 0, 0, 0, 0, 0, 0, 0, 60000, 300000, 30,");
		AppDriver app = new AppDriver();
		AppDriver.typeLogin(app.toLoginForm(), AppDriver.PHONE, AppDriver.PIN);
		AppDriver.waitUntil("login", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 20000);
		// the manager comes to life with the home screen, as in the app, but with the held timer
		HeldTimer timer = new HeldTimer();
		Field f = AutoShutdownManager.class.getDeclaredField("timer");
		f.setAccessible(true);
		f.set(AutoShutdownManager.getInstance(), timer);
		Activity home = app.follow();
		assertTrue(home instanceof MainActivity);
		AppDriver.trapExit();

		// the question comes a minute before the 30 minutes after launch
		long popup = timer.runLast();
		assertTrue("popup after " + popup + " ms", popup > 28 * 60000 && popup <= 29 * 60000);
		AppDriver.idle();
		assertTrue(AppDriver.screenText(home).contains(home.getString(R.string.MSG_CONFIRM_EXIT)));

		// "No" (in the code: no more work) closes the app a minute later
		((AlertDialog) AppDriver.dialog(home)).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppDriver.idle();
		try {
			assertEquals(60000, timer.runLast());
			fail("no exit");
		} catch (SecurityException e) {
			assertEquals(Integer.valueOf(0), AppDriver.exits.get(0));
		}
	}
}
