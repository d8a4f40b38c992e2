/*
 * Logs in, opens the "Site inspection" form and fills each simple field type through the dialog it
 * opens, then checks both the screen and what the server received. The helpers in AppDriver and
 * FormDriver carry control: tapField returns the dialog a field opens, and pressing one of its
 * buttons writes the value back to the form before the next field is tapped. Intents for calls and
 * the browser are read off the application's shadow in the order they were started. Sending is
 * asynchronous, so checks against the server poll with waitUntil.
 */
package com.fenvovel.tnt.form;

import static com.fenvovel.tnt.AppDriver.textOf;
import static com.fenvovel.tnt.form.FormDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.fenvovel.tnt.AppDriver;
import com.fenvovel.tnt.R;
import com.fenvovel.tnt.datatracker.DataTrackerListActivity;
import com.fenvovel.tnt.datatypes.TxNode;
import com.fenvovel.tnt.util.Util;

/**
 * Forms: the "Site inspection" tracker's form filled through the dialog of each simple field type,
 * a submit refused while a mandatory field is empty, then submitted to the server.
 */
@RunWith(RobolectricTestRunner.class)
public class FormSubmitTest {

	@Test
	public void fillsEveryDialogTypeAndSubmits() {
		AppDriver app = new AppDriver();
		Activity trackers = openForms(app, app.login(AppDriver.PHONE, AppDriver.PIN));
		String list = AppDriver.screenText(trackers);
		assertTrue(list, list.contains("Site inspection") && list.contains("Delivery proof"));
		Activity form = openTracker(app, trackers, "Site inspection");
		assertEquals("Site inspection", textOf(form, R.id.currentformname));

		// number: the default 0 cleared, so the mandatory field is empty and Submit names it
		Dialog d = tapField(form, "Units checked");
		// The number dialog opens with "0"; typing "" leaves the mandatory field empty, so Submit
		// must be refused and the form must stay open.
		assertEquals("0", textOf(d, R.id.forminputfield));
		type(d, R.id.forminputfield, "");
		press(d, DialogInterface.BUTTON_POSITIVE);
		form.findViewById(R.id.btnsubmit).performClick();
		AppDriver.idle();
		assertTrue(AppDriver.screenText(form), AppDriver.screenText(form).contains("Please fill in the field \"Units checked\"."));
		assertFalse(form.isFinishing());
		// Closes the refusal alert before the same field is opened and filled with 7.
		press(AppDriver.dialog(form), DialogInterface.BUTTON_POSITIVE);

		d = tapField(form, "Units checked");
		type(d, R.id.forminputfield, "7");
		press(d, DialogInterface.BUTTON_POSITIVE);

		d = tapField(form, "Notes");
		type(d, R.id.forminputfield, "Gate was locked");
		press(d, DialogInterface.BUTTON_POSITIVE);

		d = tapField(form, "Condition");
		// Index 1 is the second option; the form shows it as "Fair" and sends it as "1".
		choose(d, 1);
		press(d, DialogInterface.BUTTON_POSITIVE);

		d = tapField(form, "Checked"); // Doors is checked by default
		// Index 2 adds Roof to the default Doors, so the form shows "Doors, Roof" and sends "0"
		// and "2".
		choose(d, 2);
		press(d, DialogInterface.BUTTON_POSITIVE);

		d = tapField(form, "Arrival");
		((TimePickerDialog) d).updateTime(14, 5);
		press(d, DialogInterface.BUTTON_POSITIVE);

		d = tapField(form, "Time on site");
		type(d, R.id.formdurationhour, "2");
		type(d, R.id.formdurationminute, "15");
		press(d, DialogInterface.BUTTON_POSITIVE);

		d = tapField(form, "Expenses");
		type(d, R.id.formcurrencydollar, "12");
		type(d, R.id.formcurrencycent, "50");
		press(d, DialogInterface.BUTTON_POSITIVE);

		// decision tree: a branch leads on with Next, a leaf ends with OK
		d = tapField(form, "Issue");
		choose(d, 0);
		// On a branch the neutral button leads to the next level; AppDriver.dialog(form) then
		// returns that level's dialog, whose choices include Wiring and Fuse.
		press(d, DialogInterface.BUTTON_NEUTRAL);
		d = AppDriver.dialog(form);
		assertTrue(text(d), text(d).contains("Wiring") && text(d).contains("Fuse"));
		choose(d, 0);
		press(d, DialogInterface.BUTTON_NEUTRAL);

		// each phone field offers its own number, and OK calls that one
		d = tapField(form, "Site phone");
		assertTrue(text(d), text(d).contains("Call (555) 010-9999 ?"));
		// The negative button declines Site phone's call, so the next started activity is the
		// Office phone call, whose number is sent with its punctuation stripped.
		press(d, DialogInterface.BUTTON_NEGATIVE);
		d = tapField(form, "Office phone");
		assertTrue(text(d), text(d).contains("Call (555) 010-8888 ?"));
		press(d, DialogInterface.BUTTON_POSITIVE);
		Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:5550108888", call.getDataString());

		// document: opens in the browser
		tapField(form, "Manual");
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("http://127.0.0.1:18080/manual", view.getDataString());

		String shown = AppDriver.screenText(form);
		// Each value is matched between " | " separators, so a short value such as "7" cannot
		// match inside a longer text.
		for (String s : new String[] { "7", "Gate was locked", "Fair", "Doors, Roof", "2:05 PM", "2:15", "$12.50", "Wiring" })
			assertTrue(s + " in " + shown, shown.contains(" | " + s + " | "));

		form.findViewById(R.id.btnsubmit).performClick();
		AppDriver.idle();
		assertTrue(form.isFinishing());
		Activity back = back(app, form);
		assertTrue(back instanceof DataTrackerListActivity);

		// Polls for up to 20000 ms until the server holds an event 31.
		AppDriver.waitUntil("the form at the server", () -> !AppDriver.server().events(31).isEmpty(), 20000);
		TxNode event = AppDriver.server().events(31).get(0);
		assertEquals(601, event.valueAt(3));
		assertEquals("Site inspection", event.msgAt(0));
		TxNode values = event.childAt(0).childAt(0);
		// The values node carries the form id 601, the same id the event holds at valueAt(3).
		assertEquals(601, values.valueAt(0));
		assertEquals(Arrays.asList("7"), msgs(value(values, 2)));
		assertEquals(Arrays.asList("Gate was locked"), msgs(value(values, 3)));
		assertEquals(Arrays.asList("1"), msgs(value(values, 4)));
		assertEquals(Arrays.asList("0", "2"), msgs(value(values, 5)));
		assertEquals(Arrays.asList("2", "5"), msgs(value(values, 6)));
		assertEquals(1, value(values, 6).valueAt(2)); // PM
		assertEquals(Arrays.asList("2", "15"), msgs(value(values, 7)));
		assertEquals(Arrays.asList("12", "50"), msgs(value(values, 8)));
		assertEquals(Arrays.asList("Wiring"), msgs(value(values, 11)));
		// The document's address is sent wrapped in single quotes.
		assertEquals(Arrays.asList("'http://127.0.0.1:18080/manual'"), msgs(value(values, 12)));
		// Only Office phone's number is sent, because Site phone's call was declined.
		assertEquals(Arrays.asList("5550108888"), msgs(value(values, 13)));

		AppDriver.waitUntil("the submitted text", () -> AppDriver.screenText(app.top()).contains("\"Site inspection\" was submitted at"), 20000);
	}

	/** A document at a secure (https) address opens in the browser as well. */
	@Test
	public void opensASecureDocumentAddress() {
		// The bare activity is only a context for the call; when no intent was started, the null
		// check turns that into an assertion failure rather than a NullPointerException.
		Util.invokeBrowser("https://127.0.0.1:18080/manual", Robolectric.buildActivity(Activity.class).setup().get());
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("https://127.0.0.1:18080/manual", view == null ? null : view.getDataString());
	}
}
