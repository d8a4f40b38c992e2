package com.fenvovel.tnt;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.fenvovel.tnt.service.StickyService;
import com.fenvovel.tnt.telenavtrack.MainActivity;

/** Background job: launched again after its task was swiped away, the running app reopens the home screen. */
@RunWith(RobolectricTestRunner.class)
public class SwipeTest {

	@Test
	public void relaunchAfterSwipeReopensHome() {
		AppDriver app = new AppDriver();
		app.login(AppDriver.PHONE, AppDriver.PIN);
		// a later start with the saved login passes the splash screen, which starts the swipe listener
		app.endProcess();
		app.launch();
		AppDriver.waitUntil("home screen", () -> app.follow() instanceof MainActivity, 20000);
		Activity home = app.top();

		// launched while its screens are still there, the app only returns to them
		assertSame(home, app.launch());

		// the task is swiped away: the service the app started learns it, the screens go
		Intent started;
		while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null
				&& !StickyService.class.getName().equals(started.getComponent().getClassName()))
			;
		assertNotNull("the app started no StickyService", started);
		StickyService service = Robolectric.buildService(StickyService.class, started).create().startCommand(0, 1).get();
		service.onTaskRemoved(new Intent(Intent.ACTION_MAIN).setClassName(RuntimeEnvironment.getApplication(), TntMain.class.getName()));
		for (Activity a : app.started)
			a.finish();
		AppDriver.idle();

		Activity again = app.launch();
		assertTrue(again instanceof MainActivity);
		assertNotSame(home, again);
	}
}
