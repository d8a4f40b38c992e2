/*
 * Checks the exit path from the home screen. Exit is trapped and a second account logs in. The
 * test clocks in through the timecard and presses Back, expecting the refusal dialog. It then
 * clocks out and presses Back again, expecting the confirm dialog, which is dismissed. Once an
 * exit is recorded, it checks one event 7 on the server, exit status 0, a finishing home activity
 * and a stopped tracker.
 */
package com.fenvovel.tnt.telenavtrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.fenvovel.tnt.AppDriver;
import com.fenvovel.tnt.R;

import tntserver.TntServer;

/** Exit (Back on the home screen): refused while clocked in; confirmed, the server gets event 7 and the app ends. */
@RunWith(RobolectricTestRunner.class)
public class ExitTest {

	@After
	public void release() {
		// Runs after every test, even a failing one, so the exit trap does not outlast this class.
		AppDriver.releaseExit();
	}

	@Test
	public void exitIsRefusedWhileClockedInThenEndsTheApp() {
		// The trap goes in before login, so the app's exit lands in AppDriver.exits, which the
		// wait below polls.
		AppDriver.trapExit();
		TntServer server = AppDriver.server();
		AppDriver app = new AppDriver();
		Activity home = app.login("5550100002", "5678");

		clock(app, home, R.drawable.btn_clockin);
		app.back();
		// dismiss returns the dialog's texts: here the message followed by its single OK button.
		assertEquals(Arrays.asList(home.getString(R.string.MSG_ERROR_EXIT), "OK"), AppDriver.dismiss(home));

		clock(app, home, R.drawable.btn_clockout);
		app.back();
		assertEquals(home.getString(R.string.MSG_CONFIRM_EXIT), AppDriver.dismiss(home).get(0));

		AppDriver.waitUntil("the app ends", () -> !AppDriver.exits.isEmpty(), 30000);
		assertEquals(1, server.events(7).size());
		// Exactly one exit was recorded, with status 0.
		assertEquals(Arrays.asList(0), AppDriver.exits);
		assertTrue(home.isFinishing());
		assertFalse(FenvoVelTrack.getInstance().isRunning());
	}

	/** Opens the timecard from home, presses the button with the image and goes back home. */
	private static void clock(AppDriver app, Activity home, int image) {
		AppDriver.clickHome(home, R.drawable.btn_timecard);
		Activity timecard = app.follow();
		AppDriver.button(timecard, image).performClick();
		// The timecard's dialog going away marks the end of the status change.
		AppDriver.waitUntil("the new status", () -> AppDriver.dialog(timecard) == null, 20000);
		app.back();
	}

}
