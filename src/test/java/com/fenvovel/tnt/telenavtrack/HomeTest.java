/*
 * Checks the Premium home grid. After login the nine plan buttons must appear in a fixed order.
 * The test then opens Options, taps the third row (the Main menu choice), unticks Locate in the
 * dialog by matching its title, and presses OK. Back home, the same list must appear with only the
 * Locate button gone.
 */
package com.fenvovel.tnt.telenavtrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.fenvovel.tnt.AppDriver;
import com.fenvovel.tnt.R;

/** Home screen of the Premium plan: the buttons the plan enables, until Options, Main menu hides one. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	@Test
	public void premiumHomeShowsPlanButtonsUntilOneIsUntickedInOptions() {
		AppDriver app = new AppDriver();
		Activity home = app.login(AppDriver.PHONE, AppDriver.PIN);
		assertEquals(Arrays.asList(R.drawable.btn_timecard, R.drawable.btn_messages, R.drawable.btn_alerts, R.drawable.btn_jobs,
				R.drawable.btn_dt, R.drawable.btn_locate, R.drawable.btn_navigation, R.drawable.btn_update, R.drawable.btn_options),
				AppDriver.homeButtons(home));

		// Options, Main menu: untick Locate, OK, back home
		AppDriver.clickHome(home, R.drawable.btn_options);
		Activity options = app.follow();
		ListView rows = options.findViewById(android.R.id.list);
		// Position 2 is hard-coded as the row that opens the Main menu dialog.
		rows.performItemClick(rows.getChildAt(2), 2, 2);
		AppDriver.idle();
		AlertDialog d = (AlertDialog) AppDriver.dialog(options);
		ListView choices = d.getListView();
		int locate = -1;
		for (int i = 0; i < choices.getCount(); i++)
			if (options.getString(R.string.TITLE_LOCATE).equals(choices.getItemAtPosition(i).toString()))
				locate = i;
		choices.performItemClick(choices.getChildAt(locate), locate, locate);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.idle();
		// Back must return the very same home activity, so the grid is read from the screen that
		// was kept.
		assertSame(home, app.back());

		// The same order as before, with btn_locate removed.
		assertEquals(Arrays.asList(R.drawable.btn_timecard, R.drawable.btn_messages, R.drawable.btn_alerts, R.drawable.btn_jobs,
				R.drawable.btn_dt, R.drawable.btn_navigation, R.drawable.btn_update, R.drawable.btn_options),
				AppDriver.homeButtons(home));
	}
}
