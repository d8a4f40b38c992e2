package com.fenvovel.tnt.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobScheduler;
import android.content.Context;
import android.location.LocationManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.fenvovel.tnt.AppDriver;
import com.fenvovel.tnt.R;
import com.fenvovel.tnt.form.FormActivity;
import com.fenvovel.tnt.locate.LocateDetailActivity;
import com.fenvovel.tnt.locate.LocateListActivity;

import tntserver.TntServer;

/**
 * A worker's day as tracking sees it: the platform's GPS positions recorded on the recording
 * ticks and sent on the sending ticks (the jobs the app schedules; run here by calling
 * RecordingAlarmReceiver and SendingAlarmReceiver as MyJobService does), with the plan's "GPS off
 * when clocked out" (value 7 of the plan node).
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

	// either side of the midpoint between Acme Corp and the Depot, about 20 m apart
	static final int ACME_LAT = 3978837, ACME_LON = -8964729, DEPOT_LAT = 3978853, DEPOT_LON = -8964721;

	final AppDriver app = new AppDriver();

	@Test
	public void positionsAreRecordedSentAndLocatedWhileClockedIn() {
		TntServer server = AppDriver.server();
		AppDriver.editData("[55, 3, 0, 0, 0, 0, 0, 0, 0, 60000", "[55, 3, 0, 0, 0, 0, 0, 1, 0, 60000");
		Activity home = app.login(AppDriver.PHONE, AppDriver.PIN);

		// the tracking service runs and has armed both ticks; not clocked in, the GPS is off
		assertNotNull(TrackingService.getService());
		JobScheduler jobs = (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
		assertNotNull("recording tick", jobs.getPendingJob(1003));
		assertNotNull("sending tick", jobs.getPendingJob(1002));
		assertTrue("GPS on", gpsListeners().isEmpty());

		clock(home, R.drawable.btn_clockin);
		AppDriver.waitUntil("clock-in", () -> server.events(1).size() == 1, 20000);
		AppDriver.reportLocation(ACME_LAT, ACME_LON);
		RecordingAlarmReceiver.invoke();
		AppDriver.reportLocation(DEPOT_LAT, DEPOT_LON);
		RecordingAlarmReceiver.invoke();
		SendingAlarmReceiver.invoke();
		AppDriver.waitUntil("fixes", () -> AppDriver.positions(1001).size() >= 2, 20000);
		List<String> sent = List.of(ACME_LAT + "," + ACME_LON, DEPOT_LAT + "," + DEPOT_LON);
		assertEquals(sent, AppDriver.positions(1001));

		clock(home, R.drawable.btn_clockout_multi);
		AppDriver.waitUntil("clock-out", () -> server.events(2).size() == 1, 20000);
		assertTrue("GPS on", gpsListeners().isEmpty());

		// locating oneself: the server answers the last position sent, by the Depot
		Activity locate = app.openFromHome(home, R.drawable.btn_locate, LocateListActivity.class);
		AppDriver.tapRow(((LocateListActivity) locate).getListView(), "Alice Premium");
		AppDriver.waitUntil("located", () -> app.follow() instanceof LocateDetailActivity, 20000);
		String shown = AppDriver.screenText(app.top());
		assertTrue(shown, shown.contains("Alice Premium | 200 Depot Rd"));
	}

	private LocationManager locationManager() {
		return (LocationManager) TrackingService.getService().getSystemService(Context.LOCATION_SERVICE);
	}

	private List<?> gpsListeners() {
		return shadowOf(locationManager()).getLocationUpdateListeners(LocationManager.GPS_PROVIDER);
	}

	/** On the timecard screen, presses the button with the image for Myself and submits the form that asks for. */
	private void clock(Activity home, int image) {
		AppDriver.clickHome(home, R.drawable.btn_timecard);
		AppDriver.button(app.follow(), image).performClick();
		AppDriver.idle();
		AppDriver.tapRow(AppDriver.list(app.follow()), "Myself");
		AppDriver.waitUntil("form", () -> app.follow() instanceof FormActivity, 20000);
		app.top().findViewById(R.id.btnsubmit).performClick();
		AppDriver.idle();
		app.returnResults();
		app.back();
	}
}
