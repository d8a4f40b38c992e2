package com.fenvovel.tnt.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.fenvovel.tnt.AppDriver;
import com.fenvovel.tnt.R;
import com.fenvovel.tnt.telenavtrack.MainActivity;
import com.fenvovel.tnt.telenavtrack.UpgradeActivity;

/**
 * Upgrade notice: a login the server answers with an upgrade node [106] opens the upgrade screen
 * with the current version; the market check the home screen starts shows nothing while the
 * store has no newer version.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

	/** An account whose login answer carries an upgrade node. */
	private static final String ACCOUNT = "\naccount [1009, 2009] \"5550100009\" \"9009\" {\n"
			+ "\t[55, 2, 0, 0, 0, 0, 0, 0, 0, 60000, 300000, -1, 0, 0, 0, 0] \"\" \"0\" \"0\" \"0\"\n"
			+ "\t[106, 1700000000000] \"127.0.0.1:18080/download\"\n}\n";

	@Test
	public void upgradeNodeAtLoginOpensUpgradeScreen() throws Exception {
		Files.write(AppDriver.dataFile().toPath(), ACCOUNT.getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
		AppDriver app = new AppDriver();
		Activity form = app.toLoginForm();
		AppDriver.typeLogin(form, "5550100009", "9009");
		AppDriver.waitUntil("upgrade screen", () -> app.follow() instanceof UpgradeActivity, 20000);
		Activity upgrade = app.top();
		assertEquals(upgrade.getString(R.string.MSG_CURRENT_VERSION) + " " + upgrade.getString(R.string.MSG_ABOUT_VERSION) + "."
				+ upgrade.getString(R.string.MSG_ABOUT_BUILD), ((TextView) upgrade.findViewById(R.id.currentversion)).getText().toString());

		// Upgrade now opens the download in the browser, over https
		upgrade.findViewById(R.id.upgradenow).performClick();
		assertEquals("https://127.0.0.1:18080/download", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

		// Next time: back to the home screen
		while (app.top() instanceof UpgradeActivity) {
			app.top().findViewById(R.id.nexttimelogin).performClick();
			app.closeFinished();
		}
		assertTrue(app.top() instanceof MainActivity);

		// the market check has run (its task's result is posted before the next task starts)
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		AppDriver.waitUntil("the market check", () -> done.getCount() == 0, 20000);
		AppDriver.idle();
		for (Dialog d : ShadowDialog.getShownDialogs())
			assertFalse("a force-upgrade dialog", d instanceof ForceUpgradeDialog);
	}
}
