package com.fenvovel.tnt.timecard;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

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
		AppDriver.clickHome(home, R.drawable.btn_timecard);
		Activity tc = app.follow();
		assertTrue(String.valueOf(tc), tc instanceof TimecardActivity);
		return tc;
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

	/** Taps the form's field in the row, types the text into its dialog and presses OK. */
	static void fill(Activity form, int row, String text) {
		AlertDialog d = tapField(form, row);
		AppDriver.type((EditText) d.findViewById(R.id.forminputfield), text);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.idle();
	}

	/** Taps the form's choice field in the row, checks the choice and presses OK. */
	static void choose(Activity form, int row, int choice) {
		AlertDialog d = tapField(form, row);
		ListView lv = d.getListView();
		lv.performItemClick(lv.getAdapter().getView(choice, null, lv), choice, choice);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.idle();
	}

	private static AlertDialog tapField(Activity form, int row) {
		ListView list = form.findViewById(R.id.fieldlayout);
		list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
		AppDriver.idle();
		return (AlertDialog) AppDriver.dialog(form);
	}

	/** Taps the row of a list whose texts include the text. */
	static void tapRow(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (AppDriver.texts(row).contains(text)) {
				list.performItemClick(row, i, list.getAdapter().getItemId(i));
				AppDriver.idle();
				return;
			}
		}
		throw new AssertionError("no row " + text + " in " + AppDriver.texts(list));
	}

	/** The first list view under the activity's window. */
	static ListView list(Activity a) {
		return first(a.getWindow().getDecorView());
	}

	private static ListView first(View v) {
		if (v instanceof ListView)
			return (ListView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView l = first(((ViewGroup) v).getChildAt(i));
				if (l != null)
					return l;
			}
		return null;
	}

	/** The visible button under the activity's window drawn with the image. */
	static Button button(Activity a, int image) {
		Button b = find(a.getWindow().getDecorView(), image);
		if (b == null)
			throw new AssertionError("no button with that image on " + a.getClass().getSimpleName());
		return b;
	}

	private static Button find(View v, int image) {
		if (v.getVisibility() != View.VISIBLE)
			return null;
		if (v instanceof Button && v.getBackground() != null
				&& shadowOf(v.getBackground()).getCreatedFromResId() == image)
			return (Button) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				Button b = find(((ViewGroup) v).getChildAt(i), image);
				if (b != null)
					return b;
			}
		return null;
	}
}
