/*
 * Drives the Forms screens as a user would, through FormDriver and AppDriver. It fills two fields
 * of the Site inspection form, saves the form under a name and leaves it, then checks that the
 * form reopens empty. It then opens the saved entry from History, previews it and uses it, and
 * checks that the values return to the same form instance. A second part opens a form from a
 * delivered job, lets Submit be refused, cancels the photo field and saves, then checks that the
 * saved entry's preview still opens. AppDriver.idle follows most steps so that dialogs and new
 * screens exist before they are read.
 */
package com.fenvovel.tnt.form;

import static com.fenvovel.tnt.form.FormDriver.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.fenvovel.tnt.AppDriver;
import com.fenvovel.tnt.R;
import com.fenvovel.tnt.job.JobListActivity;

import tntserver.NodeText;

/**
 * Forms: a filled form saved under a name comes back through History, Preview and Use form.
 */
@RunWith(RobolectricTestRunner.class)
public class FormHistoryTest {

	@Test
	public void savedFormComesBackThroughHistory() {
		AppDriver app = new AppDriver();
		// The job is given to the server for the test phone before login, so that the job list
		// holds C-1005 and its form for the second part of the test.
		AppDriver.server().deliver(AppDriver.PHONE, NodeText.parse("[1, 1, 22, 0, 0, 0, 60, 1700010800000, 4005, 0] \"C-1005\" \"Survey site\" \"\""
				+ " { [] [] [] [] [] [] \"\" [] { [87, 901, 2] \"Site survey\" \"901\" { [15, 1, 1] \"Photo\" [3, 2, 0, 80] \"Findings\" \"\" } } }"));
		Activity home = app.login(AppDriver.PHONE, AppDriver.PIN);
		Activity trackers = openForms(app, home);
		Activity form = openTracker(app, trackers, "Site inspection");
		Dialog d = tapField(form, "Notes");
		type(d, R.id.forminputfield, "Left at the dock");
		press(d, DialogInterface.BUTTON_POSITIVE);
		d = tapField(form, "Condition");
		// choose(d, 2) picks the third item of the Condition list, which the preview later shows
		// as Poor.
		choose(d, 2);
		press(d, DialogInterface.BUTTON_POSITIVE);

		// Save asks for a name in a dialog, and the name typed here is the row that History shows
		// later.
		form.findViewById(R.id.formsave).performClick();
		AppDriver.idle();
		d = AppDriver.dialog(form);
		type(d, R.id.forminputfield, "Dock visit");
		press(d, DialogInterface.BUTTON_POSITIVE);

		// leave the form; it opens again empty
		form.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AppDriver.idle();
		// Back on a form with values asks for confirmation; the positive button confirms, which
		// finishes the form as the next assert checks.
		press(AppDriver.dialog(form), DialogInterface.BUTTON_POSITIVE);
		assertTrue(form.isFinishing());
		// back hands the finished form's result to the tracker list and brings the list to the
		// front, so the same tracker is opened again from there.
		form = openTracker(app, back(app, form), "Site inspection");
		assertFalse(AppDriver.screenText(form).contains("Left at the dock"));

		AppDriver.menu(form, "History");
		Activity history = app.follow();
		String saved = AppDriver.screenText(history);
		assertTrue(saved, saved.contains("Dock visit"));
		// Tapping a saved entry opens a dialog whose item 0 is Preview, the one chosen below.
		AppDriver.tapRow(history.findViewById(android.R.id.list), "Dock visit");
		d = AppDriver.dialog(history);
		assertTrue(text(d), text(d).contains("Preview") && text(d).contains("Use form"));
		choose(d, 0);
		Activity preview = app.follow();
		String shown = AppDriver.screenText(preview);
		assertTrue(shown, shown.contains("Notes | Left at the dock") && shown.contains("Condition | * | Poor"));

		AppDriver.withText(preview.getWindow().getDecorView(), Button.class, "Use form").performClick();
		AppDriver.idle();
		// Use form asks whether to replace the values of the open form, and confirming sends them
		// back to it.
		d = AppDriver.dialog(preview); // the open form has values: replace them?
		press(d, DialogInterface.BUTTON_POSITIVE);
		// back resolves past the history list because that list finished too: FormDriver.resume
		// walks down to the first screen that is not finishing.
		assertSame(form, back(app, preview)); // the history list closes with the preview
		shown = AppDriver.screenText(form);
		assertTrue(shown, shown.contains(" | Left at the dock | ") && shown.contains(" | Poor | "));

		// a refused Submit marks an untouched photo field "jpg", with no file: the field still
		// opens, and so does the preview of the form saved then
		Activity jobs = app.openFromHome(home, R.drawable.btn_jobs, JobListActivity.class);
		AppDriver.tapRow(jobs.findViewById(android.R.id.list), "C-1005");
		AppDriver.withText(jobs.findViewById(R.id.jobinfo), TextView.class, "Site survey").performClick();
		form = app.follow();
		// The dialog that reports the refusal is dismissed with its positive button on the next
		// line.
		form.findViewById(R.id.btnsubmit).performClick(); // refused: Findings is empty
		AppDriver.idle();
		press(AppDriver.dialog(form), DialogInterface.BUTTON_POSITIVE);
		// The negative button cancels the photo dialog, leaving the field as the refused Submit
		// marked it, and that state is what gets saved.
		press(tapField(form, "Photo"), DialogInterface.BUTTON_NEGATIVE);
		form.findViewById(R.id.formsave).performClick();
		AppDriver.idle();
		d = AppDriver.dialog(form);
		type(d, R.id.forminputfield, "Survey");
		press(d, DialogInterface.BUTTON_POSITIVE);
		AppDriver.menu(form, "History");
		history = app.follow();
		AppDriver.tapRow(history.findViewById(android.R.id.list), "Survey");
		choose(AppDriver.dialog(history), 0);
		shown = AppDriver.screenText(app.follow());
		// Both field names appear, so the preview opened even though the photo value has no file
		// behind it.
		assertTrue(shown, shown.contains("Photo") && shown.contains("Findings"));
	}
}
