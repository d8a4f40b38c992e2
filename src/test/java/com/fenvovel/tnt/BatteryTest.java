package com.fenvovel.tnt;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tntserver.TntServer;

/** Background job: a low battery reading reaches the server as event 11. */
@RunWith(RobolectricTestRunner.class)
public class BatteryTest {

	@Test
	public void lowBatterySendsEvent11() {
		AppDriver app = new AppDriver();
		app.login(AppDriver.PHONE, AppDriver.PIN);
		TntServer server = AppDriver.server();

		assertEquals(0, server.events(11).size());
		// the system's sticky broadcast with the new level reaches the receiver the app registered
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 15).putExtra("scale", 100);
		RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);
		AppDriver.idle();
		AppDriver.waitUntil("low battery event", () -> server.events(11).size() == 1, 20000);
	}
}
