package com.fenvovel.tnt.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.fenvovel.tnt.AppDriver;
import com.fenvovel.tnt.R;
import com.fenvovel.tnt.datatypes.TxNode;

import tntserver.TntServer;

/**
 * Messages: the delivered messages are listed, unread ones marked; opening one marks it read
 * (event 15), a preset and a free-text reply reach the server as event 16, Delete asks and sends
 * event 55.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageTest {

	private final AppDriver app = new AppDriver();
	private final TntServer server = AppDriver.server();

	@Test
	public void readReplyAndDelete() {
		Activity home = app.login(AppDriver.PHONE, AppDriver.PIN);
		Activity list = app.openFromHome(home, R.drawable.btn_messages, MessageListActivity.class);
		assertEquals("[Meet at the depot new, Can you take an extra stop? new]", rows(list));

		// a preset reply; opening the message marked it read, which travels with the reply
		Activity detail = app.openRow(list, 1);
		assertEquals("Please add the Birch Farms stop after lunch.", AppDriver.textOf(detail, R.id.messagecontent));
		AppDriver.withText(detail.getWindow().getDecorView(), RadioButton.class, "No").performClick();
		send(detail);
		AppDriver.waitUntil("the reply", () -> server.events(16).size() == 1, 20000);
		assertEquals("5001 2 No", reply(server.events(16).get(0)));
		assertEquals(1, server.events(15).size());
		assertEquals(5001, server.events(15).get(0).valueAt(3));
		assertEquals("[Meet at the depot new, Can you take an extra stop? replied]", rows(list));

		// a free-text reply: its choice has an id of its own, not a preset's
		detail = app.openRow(list, 1);
		AppDriver.withText(detail.getWindow().getDecorView(), RadioButton.class,
				detail.getString(R.string.LBL_MESSAGE_REPLY_TEXT)).performClick();
		EditText text = AppDriver.withText(detail.getWindow().getDecorView(), EditText.class, "");
		AppDriver.type(text, "Running 10 min late");
		send(detail);
		AppDriver.waitUntil("the text reply", () -> server.events(16).size() == 2, 20000);
		assertEquals("5001 -1 Running 10 min late", reply(server.events(16).get(1)));

		// Delete asks first
		detail = app.openRow(list, 1);
		assertEquals("[Delete this message?, Yes, No]", app.delete(detail).toString());
		AppDriver.waitUntil("the delete", () -> server.events(55).size() == 1, 20000);
		assertEquals(5001, server.events(55).get(0).valueAt(3));
		assertEquals("[Meet at the depot new]", rows(list));
	}

	/** Sends the chosen reply and confirms the alert that says so, which closes the detail. */
	private void send(Activity detail) {
		AppDriver.withText(detail.getWindow().getDecorView(), Button.class,
				detail.getString(R.string.LBL_MESSAGE_SUBMIT)).performClick();
		AppDriver.idle();
		AlertDialog sent = (AlertDialog) AppDriver.dialog();
		assertNotNull("no alert after sending", sent);
		sent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.idle();
		app.closeFinished();
	}

	/** The list rows as the user sees them: subject and its mark (bold and icon). */
	private static String rows(Activity list) {
		ListView lv = list.findViewById(android.R.id.list);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			TextView subject = row.findViewById(R.id.alertitemsubject);
			int icon = shadowOf(((ImageView) row.findViewById(R.id.alertitemicon)).getDrawable()).getCreatedFromResId();
			boolean bold = (subject.getTypeface().getStyle() & Typeface.BOLD) != 0;
			String mark = icon == R.drawable.msg_new ? "new" : icon == R.drawable.msg_replied ? "replied"
					: icon == R.drawable.msg_read ? "read" : "?";
			rows.add(subject.getText() + " " + mark + (bold == mark.equals("new") ? "" : " (bold " + bold + ")"));
		}
		return rows.toString();
	}

	/** Event 16 as "messageId replyId text". */
	private static String reply(TxNode e) {
		return e.valueAt(3) + " " + e.msgAt(0) + " " + e.childAt(0).msgAt(0);
	}
}
