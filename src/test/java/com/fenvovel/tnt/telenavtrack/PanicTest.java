package com.fenvovel.tnt.telenavtrack;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.fenvovel.tnt.AppDriver;

import tntserver.TntServer;

/** Panic: # pressed twice within a second on the home screen sends event 54 to the server. */
@RunWith(RobolectricTestRunner.class)
public class PanicTest {

	/** Event times travel as offsets from this time (ms). */
	private static final long TIME_BASE = 1083000000000L;

	@Test
	public void poundKeyTwiceWithinASecondSendsPanic() throws Exception {
		TntServer server = AppDriver.server();
		AppDriver app = new AppDriver();
		Activity home = app.login(AppDriver.PHONE, AppDriver.PIN);

		// the first two presses are more than a second apart, the last two within one
		AppDriver.press(home, KeyEvent.KEYCODE_POUND);
		Thread.sleep(1100);
		AppDriver.press(home, KeyEvent.KEYCODE_POUND);
		long pressed = System.currentTimeMillis();
		AppDriver.press(home, KeyEvent.KEYCODE_POUND);
		AppDriver.waitUntil("the panic event", () -> server.events(54).size() == 1, 20000);
		// the panic comes from the last press, not from an earlier one
		assertTrue(server.events(54).get(0).valueAt(0) + TIME_BASE >= pressed);
	}
}
