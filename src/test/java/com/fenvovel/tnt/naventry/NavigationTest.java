/*
 * Checks that the app hands map requests to Google Maps by installing a package with the name the
 * app looks for in Robolectric's package manager and setting a last known GPS fix. The first test
 * logs in and then opens maps four ways: the home navigation button, a message's address, a job's
 * address and a located member. After each one it reads the last activity intent the app started.
 * It then removes the package and expects the app's own entry screen instead. The second test
 * sends a map request through the MaiTai adapter with no login. The helpers find and tap visible
 * text, pick a dialog item by its exact label, and check the started intent.
 */
package com.fenvovel.tnt.naventry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.fenvovel.tnt.AppDriver;
import com.fenvovel.tnt.R;
import com.fenvovel.tnt.maitai.AMaiTaiAdapter;
import com.fenvovel.tnt.maitai.MaiTaiAdapterFactory;

/** Navigation: with Google Maps the app opens it at the address or position the user picked; without it, a screen that says so. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

	private final AppDriver app = new AppDriver();

	@Test
	public void opensGoogleMapsWithTheAddressOrPosition() {
		AppDriver.server();
		PackageInfo maps = new PackageInfo();
		maps.packageName = GoogleMapEntryActivity.GOOGLE_MAPS_PACKAGE_NAME;
		// The package name must equal GoogleMapEntryActivity.GOOGLE_MAPS_PACKAGE_NAME for the app
		// to see Maps as installed; the last case removes this same name.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(maps);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(39.78);
		here.setLongitude(-89.65);
		// This fix at 39.78, -89.65 is what the home navigation case expects back, as
		// geo:39.78,-89.65 with no zoom part.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		Activity home = app.login(AppDriver.PHONE, AppDriver.PIN);

		// home: the map where the phone is
		AppDriver.clickHome(home, R.drawable.btn_navigation);
		assertMaps("geo:39.78,-89.65");

		// a message's address
		AppDriver.clickHome(home, R.drawable.btn_messages);
		// The wait ends once follow() yields any activity other than home, that is, the message
		// list has opened.
		AppDriver.waitUntil("the messages", () -> app.follow() != home, 20000);
		AppDriver.tapRow(app.top().findViewById(android.R.id.list), "Meet at the depot");
		Activity message = app.follow();
		tapText(message, "200 Depot Rd");
		pick(message, "Drive to");
		// "Drive to" gives a directions URL (f=d, daddr). The address parts are joined by
		// URL-encoded commas (%2C) and spaces become +.
		assertMaps("http://maps.google.com/maps?f=d&daddr=200+Depot+Rd%2CSpringfield%2CIL%2C62702");
		app.back();
		// Two backs leave the message and the list, so the next clickHome starts again from home.
		app.back();

		// a job's address
		AppDriver.clickHome(home, R.drawable.btn_jobs);
		AppDriver.waitUntil("the jobs", () -> app.follow() != home, 20000);
		Activity jobs = app.top();
		AppDriver.tapRow(jobs.findViewById(android.R.id.list), "Install meter");
		// The address is looked for on the jobs screen itself after its row is tapped; no new
		// activity is followed.
		tapText(jobs, "300 Oak Ave");
		pick(jobs, "Map it");
		// "Map it" gives a search URL (f=q, q) rather than directions.
		assertMaps("http://maps.google.com/maps?f=q&q=300+Oak+Ave%2CSpringfield%2CIL%2C62704");
		app.back();
		app.back();

		// a located member's position
		AppDriver.clickHome(home, R.drawable.btn_locate);
		AppDriver.waitUntil("the members", () -> app.follow() != home, 20000);
		AppDriver.tapRow(app.top().findViewById(android.R.id.list), "Bob Plus");
		// Waits for this type, not just "not home", because the members list is itself a screen
		// other than home.
		AppDriver.waitUntil("the member's place", () -> app.follow() instanceof com.fenvovel.tnt.locate.LocateDetailActivity, 20000);
		app.top().findViewById(R.id.locatesearch).performClick();
		AppDriver.idle();
		// The member's position carries a ?z=16 zoom, unlike the plain phone fix.
		assertMaps("geo:39.7817,-89.6501?z=16");
		app.back();
		app.back();

		// without Google Maps: the screen that offers it
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage(maps.packageName);
		AppDriver.clickHome(home, R.drawable.btn_navigation);
		Activity entry = app.follow();
		assertTrue(entry instanceof GoogleMapEntryActivity);
		assertTrue(AppDriver.screenText(entry), AppDriver.screenText(entry).contains("Google Maps was not found on this phone."));
	}

	/** A map request giving a position with its error (lat, lon, err) opens Google Maps there. */
	@Test
	public void mapsAPositionGivenWithItsError() {
		PackageInfo maps = new PackageInfo();
		maps.packageName = GoogleMapEntryActivity.GOOGLE_MAPS_PACKAGE_NAME;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(maps);
		AMaiTaiAdapter adapter = MaiTaiAdapterFactory.getMaiTaiAdapter();
		adapter.init(Robolectric.buildActivity(Activity.class).setup().get());
		// The err=50 value does not show up in the expected URI; the position gets the same ?z=16
		// zoom as a located member.
		adapter.request("fenvovel://map?v=1.0&k=key&lat=39.78&lon=-89.65&err=50&cb=FenvoVelTrack");
		assertMaps("geo:39.78,-89.65?z=16");
	}

	/** Google Maps was asked to show the place (the intent the app started last). */
	private static void assertMaps(String uri) {
		Intent i = null, next;
		// Each getNextStartedActivity call takes one intent off Robolectric's queue. The loop
		// keeps only the last intent and leaves the queue empty, so intents from earlier screens
		// are skipped and the next check starts fresh.
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
			i = next;
		// Null here means no activity was started since the previous drain.
		assertNotNull("nothing opened for " + uri, i);
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals(GoogleMapEntryActivity.GOOGLE_MAPS_PACKAGE_NAME, i.getPackage());
		assertEquals(uri, i.getDataString());
	}

	private static void tapText(Activity a, String start) {
		// Only the first visible TextView whose text starts with start is tapped. On failure, the
		// error names the prefix and the whole screen text.
		TextView v = find(a.getWindow().getDecorView(), start);
		if (v == null)
			throw new AssertionError("no " + start + " on " + AppDriver.screenText(a));
		v.performClick();
		AppDriver.idle();
	}

	private static TextView find(View v, String start) {
		// An invisible view is skipped together with its whole subtree, so hidden text never
		// matches.
		if (v.getVisibility() != View.VISIBLE)
			return null;
		if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(start))
			return (TextView) v;
		// AdapterView contents are not searched, so text inside list rows never matches here.
		if (v instanceof ViewGroup && !(v instanceof AdapterView))
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				// The search is depth-first in child order, and the first match wins.
				TextView t = find(((ViewGroup) v).getChildAt(i), start);
				if (t != null)
					return t;
			}
		return null;
	}

	private static void pick(Activity a, String item) {
		AlertDialog d = (AlertDialog) AppDriver.dialog(a);
		ListView lv = d.getListView();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (item.equals(String.valueOf(lv.getAdapter().getItem(i)))) {
				// The row view handed to the click is freshly built by the adapter, with the
				// position also used as the id.
				lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
				AppDriver.idle();
				return;
			}
		// If no item has this label, the test fails.
		throw new AssertionError("no item " + item);
	}
}
