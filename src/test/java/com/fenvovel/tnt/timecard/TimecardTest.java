/*
 * Drives one worker's timecard through the screens as a user would: clock in, start a break, end
 * it, and clock out. Each step goes through change, which submits the form for that step and waits
 * until the test server has recorded one more event of that type. The test then reads back four
 * things: the events the server stored with their form values, the history screen's rows, the
 * title-bar icon on the home screen after each status, and the text colors of the history rows
 * when that screen is started on its own. The server's data is edited before login so the account
 * has no team.
 */
package com.fenvovel.tnt.timecard;

import static com.fenvovel.tnt.AppDriver.button;
import static com.fenvovel.tnt.AppDriver.choose;
import static com.fenvovel.tnt.AppDriver.fill;
import static com.fenvovel.tnt.timecard.TimecardDriver.open;
import static com.fenvovel.tnt.timecard.TimecardDriver.status;
import static com.fenvovel.tnt.timecard.TimecardDriver.titleIcon;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.fenvovel.tnt.AppDriver;
import com.fenvovel.tnt.R;
import com.fenvovel.tnt.datatypes.TxNode;
import com.fenvovel.tnt.form.FormActivity;

import tntserver.NodeText;
import tntserver.TntServer;

/** Timecard of one worker: a day's four changes with their forms reach the server and show on the screens. */
@RunWith(RobolectricTestRunner.class)
public class TimecardTest {

	/**
	 * One driver per test instance; the test and change both use it to follow, go back through and
	 * return results along the activity stack.
	 */
	private final AppDriver app = new AppDriver();
	/**
	 * Its recorded events are what change counts and what the test reads back at the end.
	 */
	private final TntServer server = AppDriver.server();

	@Test
	public void clockInBreakClockOut() {
		// Each tap is expected to lead straight to a form, since change waits for a FormActivity
		// with no worker to pick.
		TimecardDriver.noTeam();
		Activity home = app.login(AppDriver.PHONE, AppDriver.PIN);

		Activity tc = open(app, home);
		assertEquals("Not clocked in", status(tc));
		// The second argument is the event type the server records for each step: 1 clock-in, 20
		// start break, 21 end break, 2 clock-out.
		change(tc, R.drawable.btn_clockin, 1, form -> {
			fill(form, 0, "Van 7");
			fill(form, 1, "12345");
		});
		assertEquals("Clocked in", status(tc));
		// back() leaves the timecard screen and returns the home screen, whose title icon shows
		// the new status, so the timecard screen is opened again below.
		assertEquals(R.drawable.status_clocked_in, titleIcon(app.back()));

		tc = open(app, home);
		// Picks item 1 of the form's first field, which the server stores as "1".
		change(tc, R.drawable.btn_startbreak, 20, form -> choose(form, 0, 1));
		assertEquals("On break", status(tc));
		assertEquals(R.drawable.status_on_break, titleIcon(app.back()));

		tc = open(app, home);
		change(tc, R.drawable.btn_endbreak, 21, form -> fill(form, 0, "back"));
		assertEquals("Clocked in", status(tc));
		change(tc, R.drawable.btn_clockout, 2, form -> {
			fill(form, 0, "12399");
			fill(form, 1, "done");
		});
		assertEquals("Clocked out", status(tc));

		// each change with the values of its form
		List<String> sent = new ArrayList<String>();
		// Keeps only the four change types, in the order the server lists them, each written as
		// its type and its form node.
		for (TxNode e : server.events())
			if (e.valueAt(1) == 1 || e.valueAt(1) == 20 || e.valueAt(1) == 21 || e.valueAt(1) == 2)
				sent.add(e.valueAt(1) + " " + NodeText.format(e.childAt(0)));
		assertEquals(List.of(
				"1 [] { [501] { [1, 3] \"Van 7\" [2, 2] \"12345\" } }",
				"20 [] { [503] { [1, 4] \"1\" } }",
				"21 [] { [504] { [1, 3] \"back\" } }",
				"2 [] { [502] { [1, 2] \"12399\" [2, 3] \"done\" } }"), sent);

		AppDriver.menu(tc, "History");
		Activity history = app.follow();
		assertTrue(history instanceof TimecardHistoryActivity);
		String rows = AppDriver.screenText(history);
		// The rows are newest first, joined by " | "; the leading ".* " lets any text come before
		// the first row.
		assertTrue(rows, rows.matches(".* \\| Clocked out \\| Today [^|]* \\| Ended break \\| Today [^|]*"
				+ " \\| Started break \\| Today [^|]* \\| Clocked in \\| Today [^|]*"));
		// The first back returns to the timecard screen, and the second returns to home.
		app.back();
		assertEquals(R.drawable.status_clocked_out, titleIcon(app.back()));

		// brought back alone in a new process, before the timecard screen set its default color
		TimecardManager.DEFAULT_TEXT_COLOR = 0;
		// Starts the history screen from a bare intent. Each of the four rows' text, view id 1,
		// must still get a color with nonzero alpha even though the default color was reset to 0.
		ListView lv = AppDriver.list(app.start(new Intent(home, TimecardHistoryActivity.class)));
		for (int i = 0; i < 4; i++)
			assertTrue(Color.alpha(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(1)).getCurrentTextColor()) > 0);
	}

	/** A record from the same day of the month a year back is neither today's nor yesterday's. */
	@Test
	public void sameDayOfAnotherMonthIsNotValid() {
		Calendar then = Calendar.getInstance();
		then.add(Calendar.YEAR, -1);
		TxNode record = new TxNode();
		record.addValue(then.getTimeInMillis());
		// A time with today's day and month but last year's year must still be rejected.
		assertFalse(RecordUnit.isVaildTime(record));
	}

	/** Taps the button, fills the form the change asks for and submits it; waits for the event. */
	private void change(Activity tc, int button, int eventType, Consumer<Activity> fillIn) {
		// The count is taken before the tap, so the wait below needs exactly one new event of this
		// type.
		int before = server.events(eventType).size();
		button(tc, button).performClick();
		AppDriver.waitUntil("the form", () -> app.follow() instanceof FormActivity, 20000);
		Activity form = app.top();
		fillIn.accept(form);
		form.findViewById(R.id.btnsubmit).performClick();
		// Runs the posted work so the form can finish before its result is handed back.
		AppDriver.idle();
		// The form's result must land on the same timecard screen the tap came from.
		assertSame(tc, app.returnResults());
		AppDriver.waitUntil("event " + eventType, () -> server.events(eventType).size() == before + 1, 20000);
	}
}
