/*
 * Checks a Plus-plan account. The home grid has six buttons and no jobs, forms or navigation. The
 * options menu's About dialog shows version, build and phone number. Help lists only the plan's
 * topics, and the alert topic opens a page whose web view holds the asset text. Panic sends one
 * event 54. The menu items run in order on the same home activity, and each screen is backed out
 * of before the next.
 */
package com.fenvovel.tnt.telenavtrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.fenvovel.tnt.AppDriver;
import com.fenvovel.tnt.R;
import com.fenvovel.tnt.help.HelpDetailActivity;
import com.fenvovel.tnt.help.HelpListActivity;

import tntserver.TntServer;

/**
 * A Plus-plan user: the home screen has no job, form or navigation button; its options menu
 * shows About (version, build, phone number), Help (only the plan's topics, each opening its
 * page) and Panic (event 54 to the server).
 */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	/**
	 * The same number is used to log in and is then expected in the About text.
	 */
	private static final String PHONE = "5550100002";

	@Test
	public void plusPlanHomeAndItsOptionsMenu() throws Exception {
		TntServer server = AppDriver.server();
		AppDriver app = new AppDriver();
		Activity home = app.login(PHONE, "5678");
		assertEquals(Arrays.asList(R.drawable.btn_timecard, R.drawable.btn_messages, R.drawable.btn_alerts, R.drawable.btn_locate,
				R.drawable.btn_update, R.drawable.btn_options), AppDriver.homeButtons(home));

		AppDriver.menu(home, home.getString(R.string.BTN_ABOUT));
		// The dialog texts are joined with newlines so that one contains check can span them.
		String text = String.join("\n", AppDriver.dismiss(home));
		// Version and build must sit together in this order, with single spaces between labels and
		// values.
		assertTrue(text, text.contains(home.getString(R.string.MSG_ABOUT_VERSION_LABEL) + " " + home.getString(R.string.MSG_ABOUT_VERSION) + " "
				+ home.getString(R.string.MSG_ABOUT_BUILD_LABEL) + " " + home.getString(R.string.MSG_ABOUT_BUILD)));
		assertTrue(text, text.contains(home.getString(R.string.MSG_ABOUT_PHONE) + " " + PHONE));

		AppDriver.menu(home, home.getString(R.string.BTN_HELP));
		Activity help = app.follow();
		assertTrue(help instanceof HelpListActivity);
		ListView topics = help.findViewById(android.R.id.list);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < topics.getCount(); i++)
			titles.add(((TextView) topics.getAdapter().getView(i, null, topics).findViewById(R.id.twolinesubject)).getText().toString());
		assertEquals(Arrays.asList(help.getString(R.string.TITLE_MAIN_MENU), help.getString(R.string.TITLE_MESSAGE),
				help.getString(R.string.TITLE_ALERT), help.getString(R.string.TITLE_TIMECARD), help.getString(R.string.TITLE_LOCATE),
				help.getString(R.string.TITLE_UPDATE), help.getString(R.string.TITLE_OPTIONS)), titles);

		int alerts = titles.indexOf(help.getString(R.string.TITLE_ALERT));
		// The click uses the child view at the topic's position, so the alert row must be one of
		// the laid-out children.
		topics.performItemClick(topics.getChildAt(alerts), alerts, alerts);
		Activity page = app.follow();
		assertTrue(page instanceof HelpDetailActivity);
		assertTrue(AppDriver.screenText(page).startsWith(help.getString(R.string.TITLE_ALERT)));
		// The first WebView on the page must have been loaded, with a base URL, with data
		// containing the whole helpalertdetail.html asset.
		assertTrue(shadowOf(AppDriver.first(page.getWindow().getDecorView(), WebView.class)).getLastLoadDataWithBaseURL().data.contains(asset(page, "helpalertdetail.html")));
		app.back();
		app.back();

		AppDriver.menu(home, home.getString(R.string.BTN_PANIC));
		// Passes once the server has exactly one event 54 from the menu's Panic item.
		AppDriver.waitUntil("the panic event", () -> server.events(54).size() == 1, 20000);
	}

	private static String asset(Activity a, String name) throws Exception {
		// The asset stream is closed by try-with-resources after being read whole as UTF-8.
		try (InputStream in = a.getAssets().open(name)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
