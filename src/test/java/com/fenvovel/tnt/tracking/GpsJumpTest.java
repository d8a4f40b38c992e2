package com.fenvovel.tnt.tracking;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.fenvovel.tnt.AppDriver;
import com.fenvovel.tnt.datatypes.GPSData;
import com.fenvovel.tnt.datatypes.GPSSource;
import com.fenvovel.tnt.gpsreader.GPSReader;

/**
 * The GPS reader's plausibility filter: a platform fix a second after a good one but a degree
 * (about 110 km) away is neither recorded nor sent, while the next fix 20 m from the good one is.
 */
@RunWith(RobolectricTestRunner.class)
public class GpsJumpTest {

	static final int ACME_LAT = TrackingTest.ACME_LAT, ACME_LON = TrackingTest.ACME_LON;

	private long elapsed, reported;

	@Test
	public void jumpAfterGoodFixIsDroppedAndNextPlausibleFixIsSent() throws Exception {
		AppDriver.server();
		new AppDriver().login(AppDriver.PHONE, AppDriver.PIN);
		GPSSource reader = GPSReader.getInstance();

		report(ACME_LAT, ACME_LON, () -> newest(reader) == ACME_LAT);
		RecordingAlarmReceiver.invoke();
		int taken = reader.getFixCount();
		report(ACME_LAT + 100000, ACME_LON, () -> reader.getFixCount() > taken);
		RecordingAlarmReceiver.invoke();
		report(TrackingTest.DEPOT_LAT, TrackingTest.DEPOT_LON, () -> newest(reader) == TrackingTest.DEPOT_LAT);
		RecordingAlarmReceiver.invoke();
		SendingAlarmReceiver.invoke();

		AppDriver.waitUntil("fixes", () -> AppDriver.positions(1001).size() >= 2, 20000);
		assertEquals(List.of(ACME_LAT + "," + ACME_LON, TrackingTest.DEPOT_LAT + "," + TrackingTest.DEPOT_LON),
				AppDriver.positions(1001));
	}

	/** The latitude of the newest fix the reader keeps, 0 for none. */
	private static int newest(GPSSource reader) {
		List<?> v = reader.getFixes(1);
		return v.isEmpty() ? 0 : ((GPSData) v.get(0)).lat;
	}

	/**
	 * The platform's GPS reports a position a second after the last one, a minute later on its own
	 * clock; returns when the reader has taken it (the condition).
	 */
	private void report(int latE5, int lonE5, BooleanSupplier taken) {
		AppDriver.waitUntil("a second", () -> System.currentTimeMillis() - reported >= 1000, 2000);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		// half a unit further out: the app truncates to 1e-5 degrees
		l.setLatitude((latE5 + Math.signum(latE5) * 0.5) / 100000.0);
		l.setLongitude((lonE5 + Math.signum(lonE5) * 0.5) / 100000.0);
		l.setAccuracy(10);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(elapsed += 60_000_000_000L);
		LocationManager lm = (LocationManager) TrackingService.getService().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(l);
		AppDriver.waitUntil("the reader", taken, 20000);
		reported = System.currentTimeMillis();
	}
}
