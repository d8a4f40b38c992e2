package com.fenvovel.tnt.event;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.fenvovel.tnt.AppDriver;
import com.fenvovel.tnt.R;
import com.fenvovel.tnt.tracking.SendingAlarmReceiver;

import tntserver.TntServer;

/**
 * Events are kept until the server acknowledges them: a panic raised while the device has no
 * network goes with the next sending tick once it is back, and only once.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineEventsTest {

	@Test
	public void panicRaisedOfflineReachesServerOnceWhenBackOnline() {
		TntServer server = AppDriver.server();
		AppDriver app = new AppDriver();
		Activity home = app.login(AppDriver.PHONE, AppDriver.PIN);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();

		shadowOf(cm).setActiveNetworkInfo(null);
		AppDriver.press(home, KeyEvent.KEYCODE_POUND);
		AppDriver.press(home, KeyEvent.KEYCODE_POUND);
		// Update goes after the panic's request and fails as it did
		AppDriver.clickHome(home, R.drawable.btn_update);
		AppDriver.waitUntil("the answer", () -> AppDriver.dialog(home) != null && !(AppDriver.dialog(home) instanceof ProgressDialog), 20000);
		assertEquals(Arrays.asList(home.getString(R.string.MSG_CONNECT_ERROR), "OK"), AppDriver.dismiss(home));
		assertEquals(0, server.events(54).size());

		shadowOf(cm).setActiveNetworkInfo(network);
		SendingAlarmReceiver.invoke();
		AppDriver.waitUntil("the panic", () -> server.events(54).size() >= 1, 20000);

		// the next batch (a low battery, sent at once) no longer holds the acknowledged panic
		RuntimeEnvironment.getApplication().sendStickyBroadcast(
				new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 15).putExtra("scale", 100));
		AppDriver.idle();
		AppDriver.waitUntil("the low battery", () -> server.events(11).size() == 1, 20000);
		assertEquals(1, server.events(54).size());
	}
}
