package com.fenvovel.tnt.tracking;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.fenvovel.tnt.AppDriver;
import com.fenvovel.tnt.timecard.TimecardManager;

/** The plan's "GPS off on break" (value 6 of the plan node) as TrackingDelegator applies it. */
@RunWith(RobolectricTestRunner.class)
public class BreakTest {

	@Test
	public void breakWithGpsOffOnBreakStopsRecording() {
		AppDriver.editData("[55, 3, 0, 0, 0, 0, 0, 0, 0, 60000", "[55, 3, 0, 0, 0, 0, 1, 0, 0, 60000");
		new AppDriver().login(AppDriver.PHONE, AppDriver.PIN);
		TimecardManager.getInstance().setStatus(TimecardManager.STATUS_CLOCKED_IN);
		// clocked in, the app's GPS reader gets the platform's positions
		AppDriver.reportLocation(3978845, -8964725);

		// on the break the app lets go of the GPS: no position reaches it, so the recording ticks have none
		TimecardManager.getInstance().setStatus(TimecardManager.STATUS_BREAK);
		LocationManager lm = (LocationManager) TrackingService.getService().getSystemService(Context.LOCATION_SERVICE);
		assertEquals(List.of(), shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER));
	}
}
