package com.fenvovel.tnt.timecard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.fenvovel.tnt.AppDriver;
import com.fenvovel.tnt.R;

/** The shift properties refuse a clock-in outside their window, with the app's message. */
@RunWith(RobolectricTestRunner.class)
public class TimecardShiftTest {

	@Test
	public void clockInOutsideShiftIsRefused() {
		AppDriver app = new AppDriver();
		TimecardDriver.noTeam();
		// a window that has not begun yet (late in the day: one that ended at 1 am), every day
		int now = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) * 60 + Calendar.getInstance().get(Calendar.MINUTE);
		boolean late = now >= 23 * 60;
		TimecardDriver.edit("\\[105, 0, 1439, 0, 1439\\] \"1,2,3,4,5\"",
				late ? "[105, 0, 60, 0, 60] \"0,1,2,3,4,5,6,7\"" : "[105, 1430, 1439, 0, 0] \"0,1,2,3,4,5,6,7\"");
		Activity home = app.login(AppDriver.PHONE, AppDriver.PIN);

		Activity tc = TimecardDriver.open(app, home);
		AppDriver.button(tc, R.drawable.btn_clockin).performClick();
		String refusal = late ? "You cannot clock in after 01:00AM." : "You cannot clock in before 11:50PM.";
		AppDriver.waitUntil("the refusal", () -> AppDriver.screenText(app.top()).contains(refusal), 20000);

		assertEquals(tc, app.follow()); // no form
		AppDriver.dialog().dismiss();
		AppDriver.idle();
		assertEquals("Not clocked in", TimecardDriver.status(tc));
		assertTrue(AppDriver.button(tc, R.drawable.btn_clockin).isShown());
	}
}
