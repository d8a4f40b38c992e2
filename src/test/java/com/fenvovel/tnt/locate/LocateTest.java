package com.fenvovel.tnt.locate;

import static com.fenvovel.tnt.AppDriver.textOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.fenvovel.tnt.AppDriver;
import com.fenvovel.tnt.R;

/** Locate: the group's members are listed; a located one shows where the server puts them. */
@RunWith(RobolectricTestRunner.class)
public class LocateTest {

	@Test
	public void locateMembers() {
		AppDriver app = new AppDriver();
		AppDriver.server();
		Activity home = app.login(AppDriver.PHONE, AppDriver.PIN);
		Activity list = app.openFromHome(home, R.drawable.btn_locate, LocateListActivity.class);
		assertEquals(List.of("Alice Premium", "Bob Plus", "Carol Field", "Dan Nowhere"),
				AppDriver.texts(list.findViewById(android.R.id.list)));

		// known: the place the server found near the last position, and when that was
		AppDriver.tapRow(list.findViewById(android.R.id.list), "Bob Plus");
		AppDriver.waitUntil("the member's place", () -> app.follow() instanceof LocateDetailActivity, 20000);
		Activity detail = app.top();
		assertEquals("Bob Plus", textOf(detail, R.id.locatename));
		assertEquals("100 Main St\nSpringfield, IL 62701", textOf(detail, R.id.locatedetail));
		assertEquals("Last contact " + new SimpleDateFormat("MM/dd/yyyy hh:mm a").format(new Date(1700000000000L)),
				textOf(detail, R.id.locatelastcontact));

		// unknown: the server's message, titled with the member
		app.back();
		AppDriver.tapRow(list.findViewById(android.R.id.list), "Dan Nowhere");
		AppDriver.waitUntil("the answer", () -> AppDriver.screenText(list).contains("|| Dan Nowhere | "), 20000);
		assertEquals(list, app.follow());
		assertTrue(AppDriver.screenText(list), AppDriver.screenText(list).endsWith("|| Dan Nowhere | No location known for 5550100004  | OK"));
	}
}
