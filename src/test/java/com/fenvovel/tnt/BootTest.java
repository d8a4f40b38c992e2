package com.fenvovel.tnt;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.fenvovel.tnt.login.SplashActivity;
import com.fenvovel.tnt.telenavtrack.MainActivity;

/** Background job: with the plan's auto start (plan msg 2 "1") the device's boot starts the app. */
@RunWith(RobolectricTestRunner.class)
public class BootTest {

	@Test
	public void bootStartsAppWithAutoStart() throws Exception {
		AppDriver.editData("50] \"\" \"0\" \"0\" \"0\"", "50] \"\" \"0\" \"1\" \"0\"");
		AppDriver app = new AppDriver();
		app.login(AppDriver.PHONE, AppDriver.PIN);
		app.endProcess();

		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		AppDriver.idle();
		assertTrue("no splash screen after boot", app.follow() instanceof SplashActivity);
		AppDriver.waitUntil("home screen", () -> app.follow() instanceof MainActivity, 20000);
		// the started app reports its start like the first one
		AppDriver.waitUntil("start event", () -> AppDriver.server().events(0).size() == 2, 20000);
	}
}
