package com.fenvovel.tnt.timecard;

import static com.fenvovel.tnt.AppDriver.button;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.fenvovel.tnt.AppDriver;
import com.fenvovel.tnt.R;
import com.fenvovel.tnt.datatypes.TxNode;
import com.fenvovel.tnt.form.FormActivity;

import tntserver.NodeText;
import tntserver.TntServer;

/** Team timecard: a team's members chosen on the team screens change status; the server gets their list. */
@RunWith(RobolectricTestRunner.class)
public class TeamTimecardTest {

	private final AppDriver app = new AppDriver();
	private final TntServer server = AppDriver.server();

	@Test
	public void membersClockInBreakAndOut() {
		Activity home = app.login(AppDriver.PHONE, AppDriver.PIN);
		Activity tc = TimecardDriver.open(app, home);
		assertTrue(AppDriver.screenText(tc), AppDriver.screenText(tc).endsWith("| Crew A | No team members are clocked in."));

		change(tc, R.drawable.btn_clockin, 47, "Bob Plus", "Carol Field");
		assertTrue(AppDriver.screenText(tc), AppDriver.screenText(tc).endsWith("| Crew A | 2 team members Clocked in"));
		change(tc, R.drawable.btn_startbreak_multi_default, 49, "Bob Plus");
		assertTrue(AppDriver.screenText(tc), AppDriver.screenText(tc).endsWith("| Crew A | 1 team member Clocked in | 1 team member On break"));

		// some in, some on break, some neither: Start Break and End Break share a slot, one under the other
		Button start = button(tc, R.drawable.btn_startbreak_multi), end = button(tc, R.drawable.btn_endbreak_multi);
		assertTrue(start.getHeight() > 0);
		assertTrue("End Break at " + end.getTop() + ", Start Break " + start.getTop() + ".." + start.getBottom(),
				end.getTop() >= start.getBottom());

		change(tc, R.drawable.btn_endbreak_multi, 50, "Bob Plus");
		change(tc, R.drawable.btn_clockout_multi, 48, "Bob Plus", "Carol Field");
		assertTrue(AppDriver.screenText(tc), AppDriver.screenText(tc).endsWith("| Crew A | No team members are clocked in."));

		List<String> sent = new ArrayList<String>();
		for (TxNode e : server.events())
			if (e.valueAt(1) >= 47 && e.valueAt(1) <= 50)
				sent.add(e.valueAt(1) + " " + e.msgAt(0) + ": " + e.childAt(0).childAt(0).msgAt(1));
		assertEquals(List.of("47 User clock-in: 1002,501,1003,501,", "49 User start-break: 1002,503,",
				"50 User end-break: 1002,504,", "48 User clock-out: 1002,502,1003,502,"), sent);
		assertEquals("Not clocked in", TimecardDriver.status(tc));
	}

	/** Two clock-in forms for a member, a radio form first: the later, plain form's fields get no member value. */
	@Test
	public void laterFormIsNotTakenForRadio() {
		TimecardFormManager.getInstance().save(NodeText.parse("[126] { [] { [] \"1002,601,\" { [0] \"Pick\" \"601\" { [88] \"Yes\" } }"
				+ " [] \"1002,602,\" { [0] \"Note\" \"602\" { [3] \"Text\" } } } [] [] [] }"));
		TxNode forms = TimecardFormManager.getInstance().getSelectedMemeberFormNode(new Vector<Long>(List.of(1002L)), TimecardFormManager.CLOCKIN);
		assertEquals(1, forms.childAt(1).childAt(0).getValuesCount());
	}

	/**
	 * Taps the button, then the team on the team list, checks the members on the team screen and
	 * presses OK; submits the form that asks for; waits for the event.
	 */
	private void change(Activity tc, int button, int eventType, String... names) {
		button(tc, button).performClick();
		Activity teams = app.follow();
		assertTrue(teams instanceof TeamListActivity);
		AppDriver.tapRow(AppDriver.list(teams), "Crew A");
		Activity members = app.follow();
		assertTrue(members instanceof TeamSettingActivity);
		for (String name : names)
			AppDriver.tapRow(AppDriver.list(members), name);
		AppDriver.withText(members.getWindow().getDecorView(), Button.class, "OK").performClick();
		AppDriver.waitUntil("the form", () -> app.follow() instanceof FormActivity, 20000);
		app.top().findViewById(R.id.btnsubmit).performClick();
		AppDriver.idle();
		assertSame(tc, app.returnResults());
		AppDriver.waitUntil("event " + eventType, () -> server.events(eventType).size() == 1, 20000);
	}
}
