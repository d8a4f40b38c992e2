package com.fenvovel.tnt.form;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

import com.fenvovel.tnt.AppDriver;
import com.fenvovel.tnt.R;
import com.fenvovel.tnt.datatracker.DataTrackerListActivity;
import com.fenvovel.tnt.datatypes.TxNode;

/**
 * What the form tests do as a user: open Forms from the home screen, a tracker's form, a field's
 * dialog; press dialog buttons; go back with a screen's result. Not a test.
 */
class FormDriver {

	/** Taps Forms on the home screen and returns the data tracker list. */
	static Activity openForms(AppDriver app, Activity home) {
		return app.openFromHome(home, R.drawable.btn_dt, DataTrackerListActivity.class);
	}

	/** Taps a tracker in the data tracker list; returns its form. */
	static Activity openTracker(AppDriver app, Activity trackers, String name) {
		AppDriver.tapRow((ListView) trackers.findViewById(android.R.id.list), name);
		Activity form = app.follow();
		if (!(form instanceof FormActivity))
			throw new AssertionError("no form for " + name + ": " + AppDriver.screenText(form));
		return form;
	}

	/** Taps a field of the form by its name; returns the dialog it opened, or null. */
	static Dialog tapField(Activity form, String name) {
		AppDriver.tapRow((ListView) form.findViewById(R.id.fieldlayout), name);
		return AppDriver.dialog(form);
	}

	/** Presses a dialog button (DialogInterface.BUTTON_...). */
	static void press(Dialog d, int which) {
		((AlertDialog) d).getButton(which).performClick();
		AppDriver.idle();
	}

	/** Taps the item at position of a dialog's list (checks a choice, or picks a menu item). */
	static void choose(Dialog d, int position) {
		ListView lv = ((AlertDialog) d).getListView();
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
		AppDriver.idle();
	}

	/** The visible texts of a dialog. */
	static String text(Dialog d) {
		return String.join(" | ", AppDriver.texts(d.getWindow().getDecorView()));
	}

	/** Types into the text box with the id inside a dialog. */
	static void type(Dialog d, int id, String text) {
		AppDriver.type(d.findViewById(id), text);
	}

	/**
	 * What the system does when a screen finishes: its result goes to the screen that started it
	 * for one, which comes back to the front (or, if that closes on the result, the one under it).
	 * Returns the screen on top then.
	 */
	static Activity back(AppDriver app, Activity child) {
		Activity parent = parent(app, child);
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		return resume(app, parent);
	}

	/** Presses Back on a screen that closes on it; returns the screen that comes back. */
	static Activity close(AppDriver app, Activity screen) {
		screen.onBackPressed();
		AppDriver.idle();
		return resume(app, parent(app, screen));
	}

	private static Activity parent(AppDriver app, Activity child) {
		for (int i = app.started.indexOf(child) - 1; i >= 0; i--)
			if (!app.started.get(i).isFinishing())
				return app.started.get(i);
		throw new AssertionError("nothing under " + child);
	}

	/** Brings the screen back to the front, or the one under it if it closed meanwhile. */
	private static Activity resume(AppDriver app, Activity a) {
		if (a.isFinishing())
			return resume(app, parent(app, a));
		((android.app.ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().callActivityOnResume(a);
		AppDriver.idle();
		return app.follow();
	}

	/** The value node of a field (value 0 its id) among a form's values. */
	static TxNode value(TxNode formValues, long fieldId) {
		for (int i = 0; i < formValues.childrenSize(); i++)
			if (formValues.childAt(i).valueAt(0) == fieldId)
				return formValues.childAt(i);
		throw new AssertionError("no value for field " + fieldId);
	}

	/** The messages of a node. */
	static List<String> msgs(TxNode n) {
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < n.msgsSize(); i++)
			l.add(n.msgAt(i));
		return l;
	}
}
