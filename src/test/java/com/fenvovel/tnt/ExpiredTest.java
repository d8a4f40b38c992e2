/*
 * Logs in, then cuts one account out of the server's data file and taps update on the home screen.
 * The test passes only if an alert with the server's expired text appears, the saved login is
 * already cleared, and pressing OK calls System.exit with status 0.
 */
package com.fenvovel.tnt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.fenvovel.tnt.util.DataManager;

import tntserver.TntServer;

/** Background job: a track the server no longer knows gets the forced exit that wipes the local data. */
@RunWith(RobolectricTestRunner.class)
public class ExpiredTest {

	@After
	public void releaseExit() {
		AppDriver.releaseExit();
	}

	@Test
	public void unknownTrackIsForcedToExitAndWiped() throws Exception {
		AppDriver app = new AppDriver();
		Activity home = app.login(AppDriver.PHONE, AppDriver.PIN);
		assertNotNull(DataManager.getStoredData("KEY_TNT_LOGIN"));

		// the server drops the account
		Path data = AppDriver.dataFile().toPath();
		String text = new String(Files.readAllBytes(data), StandardCharsets.UTF_8);
		// Keeps the text before "account [1001" and from "account [1002" on; if either marker is
		// missing, indexOf gives -1 and substring throws.
		text = text.substring(0, text.indexOf("account [1001")) + text.substring(text.indexOf("account [1002"));
		Files.write(data, text.getBytes(StandardCharsets.UTF_8));

		// Trapped before the tap, so the exit throws SecurityException instead of ending the JVM.
		AppDriver.trapExit();
		AppDriver.clickHome(home, R.drawable.btn_update);
		// the answer brings the alert with the server's text (under the update's own result)
		AppDriver.waitUntil("forced exit alert", () -> expiredAlert() != null, 20000);
		assertNull("saved login kept", DataManager.getStoredData("KEY_TNT_LOGIN"));

		// fail runs only if the click never reaches System.exit.
		try {
			expiredAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			AppDriver.idle();
			fail("no exit");
		} catch (SecurityException e) {
			assertEquals(Integer.valueOf(0), AppDriver.exits.get(0));
		}
	}

	/**
	 * Scans every shown dialog, since the alert can sit under a newer one.
	 */
	private static AlertDialog expiredAlert() {
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && AppDriver.texts(d.getWindow().getDecorView()).contains(TntServer.EXPIRED))
				return (AlertDialog) d;
		return null;
	}
}
