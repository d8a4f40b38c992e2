/*
 * Checks recovery after a crash. A single worker clocks in through the timecard form, and the test
 * reads that event's time. The process is then ended without a clock-out and the app launched
 * again. The restart must send a clock-out stamped between the clock-in and the restart. After
 * that, the timecard offers clock-in again and its history lists the clock-out above the clock-in.
 */
package com.fenvovel.tnt.timecard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.fenvovel.tnt.AppDriver;
import com.fenvovel.tnt.R;
import com.fenvovel.tnt.datatypes.TxNode;
import com.fenvovel.tnt.form.FormActivity;
import com.fenvovel.tnt.telenavtrack.MainActivity;

import tntserver.TntServer;

/** After a crash while clocked in, the next start sends the clock-out the worker could not. */
@RunWith(RobolectricTestRunner.class)
public class TimecardCrashTest {

	@Test
	public void startAfterCrashClocksOut() {
		AppDriver app = new AppDriver();
		TntServer server = AppDriver.server();
		TimecardDriver.noTeam();
		Activity home = app.login(AppDriver.PHONE, AppDriver.PIN);
		Activity tc = TimecardDriver.open(app, home);
		AppDriver.button(tc, R.drawable.btn_clockin).performClick();
		AppDriver.waitUntil("the form", () -> app.follow() instanceof FormActivity, 20000);
		app.top().findViewById(R.id.btnsubmit).performClick(); // its fields may stay empty
		AppDriver.idle();
		app.returnResults();
		// Event type 1 is the clock-in sent after the form is submitted.
		AppDriver.waitUntil("the clock-in", () -> server.events(1).size() == 1, 20000);
		long clockIn = time(server.events(1).get(0));

		// The process ends with the worker still clocked in, so only the next start can send the
		// clock-out.
		app.endProcess();
		long restart = System.currentTimeMillis();
		app.launch();
		AppDriver.waitUntil("the home screen", () -> app.follow() instanceof MainActivity, 20000);
		AppDriver.waitUntil("the clock-out", () -> server.events(2).size() == 1, 20000);
		// at the time the app was last known to run, not at the restart
		long clockOut = time(server.events(2).get(0));
		// The 500 ms slack allows for the restart time being taken just before launch.
		assertTrue(clockIn + " " + clockOut + " " + restart, clockIn <= clockOut && clockOut <= restart + 500);

		tc = TimecardDriver.open(app, app.top());
		// A visible clock-in button shows the worker counts as clocked out after the restart.
		assertTrue(AppDriver.button(tc, R.drawable.btn_clockin).isShown());
		AppDriver.menu(tc, "History");
		List<String> rows = AppDriver.texts(app.follow().findViewById(android.R.id.list));
		assertEquals("Clocked out", rows.get(0));
		// Newest entry comes first: the clock-out at row 0, the clock-in at row 2.
		assertEquals("Clocked in", rows.get(2));
	}

	/** The time an event happened (ms). */
	private static long time(TxNode event) {
		// The event's first value is an offset from a fixed base in milliseconds; adding the base
		// makes it comparable with System.currentTimeMillis.
		return event.valueAt(0) + 1083000000000L;
	}
}
