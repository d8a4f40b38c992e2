package com.fenvovel.tnt;

import android.app.Activity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app under Robolectric against the stand-in server, as a device would.
 * Not a test (mvn test skips it); run it with
 * mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false [-Dphone=... -Dpin=...]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void run() throws Exception {
		AppDriver app = new AppDriver();
		String phone = System.getProperty("phone"), pin = System.getProperty("pin");
		Activity a;
		if (phone != null && pin != null) {
			Activity form = app.toLoginForm();
			AppDriver.typeLogin(form, phone, pin);
			AppDriver.waitUntil("an answer", () -> app.follow() != form || AppDriver.screenText(form).endsWith("| OK"), 30000);
			a = app.top();
		} else {
			AppDriver.server();
			a = app.launch();
		}
		System.out.println("Screen: " + a.getClass().getSimpleName());
		System.out.println("Shows: " + AppDriver.screenText(a));
		File png = new File("target/start.png");
		AppDriver.screenshot(a, png);
		System.out.println("Saved: " + png.getAbsolutePath());
	}
}
