package com.fenvovel.tnt.telenavtrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.fenvovel.tnt.AppDriver;
import com.fenvovel.tnt.R;

import tntserver.TntServer;

/** Exit (Back on the home screen): refused while clocked in; confirmed, the server gets event 7 and the app ends. */
@RunWith(RobolectricTestRunner.class)
public class ExitTest {

	@After
	public void release() {
		AppDriver.releaseExit();
	}

	@Test
	public void exitIsRefusedWhileClockedInThenEndsTheApp() {
		AppDriver.trapExit();
		TntServer server = AppDriver.server();
		AppDriver app = new AppDriver();
		Activity home = app.login("5550100002", "5678");

		clock(app, home, R.drawable.btn_clockin);
		app.back();
		assertEquals(Arrays.asList(home.getString(R.string.MSG_ERROR_EXIT), "OK"), dismiss(home));

		clock(app, home, R.drawable.btn_clockout);
		app.back();
		List<String> confirm = AppDriver.texts(AppDriver.dialog(home).getWindow().getDecorView());
		assertEquals(home.getString(R.string.MSG_CONFIRM_EXIT), confirm.get(0));
		((AlertDialog) AppDriver.dialog(home)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		AppDriver.waitUntil("the app ends", () -> !AppDriver.exits.isEmpty(), 30000);
		assertEquals(1, server.events(7).size());
		assertEquals(Arrays.asList(0), AppDriver.exits);
		assertTrue(home.isFinishing());
		assertFalse(FenvoVelTrack.getInstance().isRunning());
	}

	/** Opens the timecard from home, presses the button with the image and goes back home. */
	private static void clock(AppDriver app, Activity home, int image) {
		AppDriver.clickHome(home, R.drawable.btn_timecard);
		Activity timecard = app.follow();
		find(timecard.getWindow().getDecorView(), image).performClick();
		AppDriver.waitUntil("the new status", () -> AppDriver.dialog(timecard) == null, 20000);
		app.back();
	}

	private static Button find(View v, int image) {
		if (v instanceof Button && v.getBackground() != null && shadowOf(v.getBackground()).getCreatedFromResId() == image)
			return (Button) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				Button b = find(((ViewGroup) v).getChildAt(i), image);
				if (b != null)
					return b;
			}
		return null;
	}

	/** The texts of the dialog over the activity, after which the user presses its OK. */
	private static List<String> dismiss(Activity a) {
		Dialog d = AppDriver.dialog(a);
		List<String> texts = AppDriver.texts(d.getWindow().getDecorView());
		((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.idle();
		return texts;
	}
}
