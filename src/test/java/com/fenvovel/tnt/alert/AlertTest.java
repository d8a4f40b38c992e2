package com.fenvovel.tnt.alert;

import static com.fenvovel.tnt.AppDriver.textOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.fenvovel.tnt.AppDriver;
import com.fenvovel.tnt.R;
import com.fenvovel.tnt.util.TimeUtil;

import tntserver.TntServer;

/**
 * Alerts: the delivered alerts are listed, unread ones marked; opening one shows when it came and
 * when it expires and marks it read (event 18); Delete asks and sends event 56.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertTest {

	private final AppDriver app = new AppDriver();
	private final TntServer server = AppDriver.server();

	@Test
	public void readAndDelete() {
		long loginTime = System.currentTimeMillis();
		Activity home = app.login(AppDriver.PHONE, AppDriver.PIN);
		long homeTime = System.currentTimeMillis();
		Activity list = app.openFromHome(home, R.drawable.btn_alerts, AlertListActivity.class);
		assertEquals("[Storm warning new, Road closed new]", rows(list));

		long openTime = System.currentTimeMillis();
		Activity detail = app.openRow(list, 1);
		long readTime = System.currentTimeMillis();
		assertEquals("Road closed", textOf(detail, R.id.alertsubject));
		assertEquals("Main St is closed between 1st and 5th until 6 pm.", textOf(detail, R.id.alertcontent));
		assertTrue(textOf(detail, R.id.alertdate), shows(textOf(detail, R.id.alertdate), "Received: ", loginTime, homeTime));
		assertTrue(textOf(detail, R.id.alertreadtime), shows(textOf(detail, R.id.alertreadtime), "Read on ", openTime, readTime));
		// received just now, kept two weeks by default
		assertEquals("Expires in 13 days 23 hours 59 minutes", textOf(detail, R.id.alertexpiretime).trim());
		list = app.back();
		assertEquals("[Storm warning new, Road closed read]", rows(list));

		// Delete asks first; the read goes with the delete
		detail = app.openRow(list, 1);
		assertEquals("[Delete this alert?, Yes, No]", app.delete(detail).toString());
		AppDriver.waitUntil("the delete", () -> server.events(56).size() == 1, 20000);
		assertEquals(6001, server.events(56).get(0).valueAt(3));
		assertEquals(1, server.events(18).size());
		assertEquals(6001, server.events(18).get(0).valueAt(3));
		assertEquals("[Storm warning new]", rows(list));
	}

	/** Whether the text is the label and a time from..to, as shown (to the minute). */
	private static boolean shows(String text, String label, long from, long to) {
		for (long t = from; t < to + 60000; t += 60000)
			if (text.equals(label + TimeUtil.getFullTimeFormat(Math.min(t, to))))
				return true;
		return false;
	}

	/** The list rows as the user sees them: subject and its mark (icon, bold while unread). */
	private static String rows(Activity list) {
		ListView lv = list.findViewById(android.R.id.list);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			TextView subject = row.findViewById(R.id.alertitemsubject);
			int icon = shadowOf(((ImageView) row.findViewById(R.id.alertitemicon)).getDrawable()).getCreatedFromResId();
			boolean bold = (subject.getTypeface().getStyle() & Typeface.BOLD) != 0;
			String mark = icon == R.drawable.alert_new ? "new" : icon == R.drawable.alert_read ? "read" : "?";
			rows.add(subject.getText() + " " + mark + (bold == mark.equals("new") ? "" : " (bold " + bold + ")"));
		}
		return rows.toString();
	}
}
