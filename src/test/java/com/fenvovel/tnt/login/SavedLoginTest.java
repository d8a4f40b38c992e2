package com.fenvovel.tnt.login;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import com.fenvovel.tnt.AppDriver;
import com.fenvovel.tnt.TntMain;
import com.fenvovel.tnt.telenavtrack.MainActivity;
import com.fenvovel.tnt.tntserverproxy.Proxy;

/**
 * Saved login: started again after a login, the app reads the login it stored (encrypted, as a
 * TxNode) and goes through the splash screen to the home screen without the login form.
 */
@RunWith(RobolectricTestRunner.class)
public class SavedLoginTest {

	@Test
	public void restartAfterLoginSkipsLoginForm() {
		AppDriver app = new AppDriver();
		app.login(AppDriver.PHONE, AppDriver.PIN);

		// a new process: the app no longer runs, and the login it holds in memory is gone
		app.endProcess();
		ReflectionHelpers.setField(LoginManager.getInstance(), "loginInfo", null);
		Proxy.getInstance().reset();

		int before = app.started.size();
		app.launch();
		AppDriver.waitUntil("home screen", () -> app.follow() instanceof MainActivity, 20000);
		List<Class<?>> screens = new ArrayList<Class<?>>();
		for (Activity a : app.started.subList(before, app.started.size()))
			screens.add(a.getClass());
		assertEquals(List.of(TntMain.class, SplashActivity.class, MainActivity.class), screens);

		assertEquals(AppDriver.PHONE, Proxy.getInstance().getMin());
		assertEquals(AppDriver.PIN, Proxy.getInstance().getPin());
		assertEquals(1001, Proxy.getInstance().getTrackID());
	}
}
