package com.fenvovel.tnt.timecard;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.fenvovel.tnt.AppDriver;
import com.fenvovel.tnt.R;
import com.fenvovel.tnt.framework.TntActivity;

/** What the timecard tests do as a user, and their edits of the server's data. Not a test. */
class TimecardDriver {

	/** Replaces what the pattern matches in the server's data file, which it reads again. */
	static void edit(String regex, String by) {
		try {
			Path p = AppDriver.dataFile().toPath();
			String text = new String(Files.readAllBytes(p), "UTF-8");
			String now = text.replaceAll(regex, by);
			assertTrue("data file unchanged by " + regex, !now.equals(text));
			Files.write(p, now.getBytes("UTF-8"));
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	/** Drops the account's team from the data file: one worker. */
	static void noTeam() {
		edit("\t\\[126, [^\n]*\\{\n[^\n]*\n\t\\}\n", "");
	}

	/** Taps Timecard on the home screen; returns the timecard screen. */
	static Activity open(AppDriver app, Activity home) {
		return app.openFromHome(home, R.drawable.btn_timecard, TimecardActivity.class);
	}

	/** The timecard screen's own status line, without its "for ..." duration. */
	static String status(Activity tc) {
		List<String> t = AppDriver.texts(tc.getWindow().getDecorView());
		return t.get(t.indexOf("Myself") + 1).replaceAll(" for .*", "");
	}

	/** The image of the status icon in the screen's title bar. */
	static int titleIcon(Activity a) {
		return shadowOf(((TntActivity) a).getTitleBar().getImageView().getDrawable()).getCreatedFromResId();
	}
}
