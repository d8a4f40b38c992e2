/*
 * Puts a store entry with a newer version into MarketSession.apps and logs in. It then waits for
 * the ForceUpgradeDialog and checks that its message shows the current version and the store's
 * version. Tapping upgrade must start only the store page, call System.exit with 0, finish home
 * and stop the app. trapExit before the exit and release after the test keep the exit from ending
 * the JVM. Release also empties the store list for the tests that follow.
 */
package com.fenvovel.tnt.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.fenvovel.tnt.AppDriver;
import com.fenvovel.tnt.R;
import com.fenvovel.tnt.telenavtrack.FenvoVelTrack;
import com.gc.android.market.api.MarketSession;

/** Forced upgrade: the store has a newer force-upgrade version; its dialog's button opens the store page and ends the app. */
@RunWith(RobolectricTestRunner.class)
public class ForceUpgradeTest {

	@After
	public void release() {
		// Runs even when the test fails, so no later test inherits the exit trap or this store
		// entry.
		AppDriver.releaseExit();
		MarketSession.apps.clear();
	}

	@Test
	public void newerForcedVersionInStoreForcesUpgrade() {
		MarketSession.apps.add("app\nversion: \"1.0.0.2.0\"\nversionCode: 2");
		AppDriver.trapExit();
		AppDriver app = new AppDriver();
		Activity home = app.login(AppDriver.PHONE, AppDriver.PIN);
		// The dialog appears after the market check that follows login, not at once.
		AppDriver.waitUntil("the upgrade dialog", () -> forceDialog() != null, 20000);
		Dialog d = forceDialog();
		String text = ((TextView) d.findViewById(R.id.message)).getText().toString();
		assertTrue(text, text.contains(home.getString(R.string.MSG_CURRENT_VERSION) + "\n1.0\n"));
		assertTrue(text, text.endsWith(home.getString(R.string.latest_version_prompt) + "\n1.0.0.2.0"));

		try {
			// The exit becomes a SecurityException because trapExit is set.
			d.findViewById(R.id.upgradenow).performClick();
		} catch (SecurityException exit) {
			// System.exit, trapped
		}
		List<String> opened = new ArrayList<String>();
		Intent i;
		// Drains every started activity, so the assertion below proves the store page was the only
		// one.
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
			opened.add(i.getAction() + " " + i.getDataString());
		assertEquals(List.of(Intent.ACTION_VIEW + " market://details?id=" + home.getPackageName()), opened);
		// exits lists each status passed to System.exit: exactly one, 0.
		assertEquals(List.of(0), AppDriver.exits);
		assertTrue(home.isFinishing());
		assertFalse(FenvoVelTrack.getInstance().isRunning());
	}

	/**
	 * Returns the first force-upgrade dialog still showing, or null; dialogs already dismissed are
	 * skipped.
	 */
	private static Dialog forceDialog() {
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof ForceUpgradeDialog && d.isShowing())
				return d;
		return null;
	}
}
