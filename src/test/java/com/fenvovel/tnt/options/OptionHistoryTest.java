/*
 * Checks that the message-history choice in Options, History decides whether an old message stays
 * listed. The test delivers a message stamped two days ago and logs in. It then sets 3 days and
 * then 1 day, and reads the message titles after each choice. choose walks Options, History,
 * Messages, ticks the choice, presses OK and reads the row's new summary. messages opens the
 * message list and returns its texts.
 */
package com.fenvovel.tnt.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.fenvovel.tnt.AppDriver;
import com.fenvovel.tnt.R;
import com.fenvovel.tnt.message.MessageListActivity;

import tntserver.NodeText;

/** Options, History: the choice for messages sets how long they are kept. */
@RunWith(RobolectricTestRunner.class)
public class OptionHistoryTest {

	private final AppDriver app = new AppDriver();

	@Test
	public void messageHistoryChoiceKeepsOrDropsOldMessage() {
		// read two days ago
		long read = System.currentTimeMillis() - 2 * 24 * 3600000L;
		AppDriver.server().deliver(AppDriver.PHONE, NodeText.parse(
				"[50, 5009, " + read + ", " + read + "] \"2023-11-12 Old news\" { [63] { [] \"From two days ago.\" } }"));
		Activity home = app.login(AppDriver.PHONE, AppDriver.PIN);
		assertTrue(messages(home).contains("Old news")); // kept a week at first

		assertEquals("3 days", choose(home, "3 days"));
		assertTrue(messages(home).contains("Old news"));

		assertEquals("1 day", choose(home, "1 day"));
		List<String> left = messages(home);
		// The message is two days old, more than the one day now kept, so it is gone. The depot
		// message still showing proves the list was not simply emptied.
		assertFalse(left.toString(), left.contains("Old news"));
		assertTrue(left.toString(), left.contains("Meet at the depot"));
	}

	/** Options, History, Messages: checks the choice and presses OK; returns what the row says then. */
	private String choose(Activity home, String choice) {
		AppDriver.clickHome(home, R.drawable.btn_options);
		Activity options = app.follow();
		AppDriver.tapRow(options.findViewById(android.R.id.list), "History");
		Activity history = app.follow();
		assertTrue(history instanceof OptionHistoryActivity);
		AppDriver.tapRow(history.findViewById(android.R.id.list), "Messages");
		AlertDialog d = (AlertDialog) AppDriver.dialog(history);
		AppDriver.tapRow(d.getListView(), choice);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.idle();
		List<String> rows = AppDriver.texts(history.findViewById(android.R.id.list));
		// The summary is taken as the text right after "Messages" among the list's texts; this
		// relies on the value row following its title.
		String said = rows.get(rows.indexOf("Messages") + 1);
		app.back();
		// Two backs close History and Options, so the next clickHome works from home.
		app.back();
		return said;
	}

	/** The titles on the message list. */
	private List<String> messages(Activity home) {
		// The list is opened and closed again each time, so every call reads it fresh.
		Activity list = app.openFromHome(home, R.drawable.btn_messages, MessageListActivity.class);
		List<String> l = AppDriver.texts(list.findViewById(android.R.id.list));
		app.back();
		return l;
	}
}
