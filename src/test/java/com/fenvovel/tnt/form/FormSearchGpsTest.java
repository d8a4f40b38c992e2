/*
 * Fills two fields of the Delivery proof form whose content comes from the server, then submits
 * the form. The Customer field sends the typed prefix and shows either the server's matches or its
 * no-match message. The Drop-off location field waits for a GPS fix fed through the
 * TrackingService's LocationManager and shows the address the server returns. After Submit the
 * test finds both values inside event 31 at the server.
 */
package com.fenvovel.tnt.form;

import static com.fenvovel.tnt.form.FormDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.fenvovel.tnt.AppDriver;
import com.fenvovel.tnt.R;
import com.fenvovel.tnt.datatypes.TxNode;
import com.fenvovel.tnt.tracking.TrackingService;

/**
 * Forms: the fields the server fills, searchable (the server's search) and GPS capture (the
 * server's address of the device's position), in the "Delivery proof" form, then submitted.
 */
@RunWith(RobolectricTestRunner.class)
public class FormSearchGpsTest {

	@Test
	public void searchAndGpsCaptureFillFromTheServer() {
		AppDriver app = new AppDriver();
		Activity form = openTracker(app, openForms(app, app.login(AppDriver.PHONE, AppDriver.PIN)), "Delivery proof");

		// a search without matches shows the server's answer
		Dialog d = tapField(form, "Customer");
		type(d, R.id.formsearchprefix, "Zed");
		press(d, DialogInterface.BUTTON_POSITIVE);
		// The search answer arrives asynchronously, so the screen text is polled for up to 20
		// seconds; the no-match dialog is dismissed before the next search.
		AppDriver.waitUntil("no match", () -> AppDriver.screenText(form).contains("No record found"), 20000);
		press(AppDriver.dialog(form), DialogInterface.BUTTON_POSITIVE);

		d = tapField(form, "Customer");
		type(d, R.id.formsearchprefix, "a");
		press(d, DialogInterface.BUTTON_POSITIVE);
		AppDriver.waitUntil("the matches", () -> AppDriver.screenText(form).contains("Apex Labs"), 20000);
		d = AppDriver.dialog(form);
		// The prefix a matches Acme Corp and Apex Labs but not Birch Farms; choose(d, 1) picks the
		// second row, Apex Labs, as the submitted value confirms later.
		assertTrue(text(d), text(d).contains("Acme Corp") && !text(d).contains("Birch Farms"));
		choose(d, 1);
		press(d, DialogInterface.BUTTON_POSITIVE);

		// GPS capture: the device's position goes to the server, which answers with its address
		tapField(form, "Drop-off location");
		// The location is simulated on the LocationManager taken from the running TrackingService,
		// so login must already have started that service or getService gives nothing to call.
		LocationManager lm = (LocationManager) TrackingService.getService().getSystemService(Context.LOCATION_SERVICE);
		Location at = new Location(LocationManager.GPS_PROVIDER);
		at.setLatitude(39.7817);
		at.setLongitude(-89.6501);
		at.setAccuracy(10);
		// Each poll stamps the fix with the current time and simulates it again, until the screen
		// shows Address found.
		AppDriver.waitUntil("the address", () -> {
			at.setTime(System.currentTimeMillis());
			shadowOf(lm).simulateLocation(at);
			return AppDriver.screenText(form).contains("Address found.");
		}, 20000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // its progress, a step a second, runs to 100%
		d = AppDriver.dialog(form);
		assertTrue(text(d), text(d).contains("100 Main St"));
		press(d, DialogInterface.BUTTON_POSITIVE);
		String shown = AppDriver.screenText(form);
		// The form shows the address under an Approximate location: heading, while the server
		// receives only the address lines.
		assertTrue(shown, shown.contains(" | Apex Labs | ") && shown.contains("Approximate location:\n100 Main St\nSpringfield, IL 62701"));

		form.findViewById(R.id.btnsubmit).performClick();
		AppDriver.idle();
		back(app, form);
		AppDriver.waitUntil("the form at the server", () -> !AppDriver.server().events(31).isEmpty(), 20000);
		TxNode values = AppDriver.server().events(31).get(0).childAt(0).childAt(0);
		// Value 0 is the form's id 602; field 1 holds the chosen customer and field 5 the captured
		// address.
		assertEquals(602, values.valueAt(0));
		assertEquals(Arrays.asList("Apex Labs"), msgs(value(values, 1)));
		assertEquals(Arrays.asList("100 Main St\nSpringfield, IL 62701"), msgs(value(values, 5)));
	}
}
