/*
 * Delivers two extra jobs to the shared server, then logs in and checks the job list's order. It
 * then checks that Accept and Reject change a job's status and send events 52 and 53, and that a
 * job created from a template is sent as event 22 and listed first. The jobs activity holds both
 * the list and the detail: app.back returns from a job to the list, app.follow returns the screen
 * on top, and app.returnResults hands a child screen's result back to it. A second test checks the
 * job comparator on jobs that share a time.
 */
package com.fenvovel.tnt.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.fenvovel.tnt.AppDriver;
import com.fenvovel.tnt.R;
import com.fenvovel.tnt.datatypes.TxNode;

import tntserver.NodeText;
import tntserver.TntServer;

/**
 * Jobs: the dispatched jobs are listed by schedule; Accept reaches the server as event 52,
 * Reject, with its reason, as event 53, and a job created on the device as event 22.
 */
@RunWith(RobolectricTestRunner.class)
public class JobListTest {

	private final AppDriver app = new AppDriver();
	/**
	 * The server comes from AppDriver and already holds jobs C-1001 and C-1002 besides the two
	 * delivered here.
	 */
	private final TntServer server = AppDriver.server();

	@Test
	public void listAcceptRejectCreate() {
		// a job without a schedule, which sorts by its id (a time between the others' schedules),
		// not first; and another one to accept or reject
		server.deliver(AppDriver.PHONE, NodeText.parse("[1, 1, 22, 0, 0, 0, 60, -1, 1700005400000, 0] \"C-1003\" \"Read meters\" \"\""
				+ " { [] [] [] [] [] [] \"Read the meters of the block.\" }"));
		server.deliver(AppDriver.PHONE, NodeText.parse("[1, 1, 11, 0, 0, 0, 60, 1700009000000, 4004, 1] \"C-1004\" \"Pick up pallets\" \"\""
				+ " { [] [] [] [] [] [] \"Pick up the empty pallets.\" }"));
		Activity home = app.login(AppDriver.PHONE, AppDriver.PIN);
		Activity jobs = app.openFromHome(home, R.drawable.btn_jobs, JobListActivity.class);
		ListView list = jobs.findViewById(android.R.id.list);
		// The delivered C-1003 sorts between the server's own C-1001 and C-1002, and C-1004 sorts
		// last.
		assertEquals("[C-1001 Deliver parts Not started, C-1003 Read meters Not started,"
				+ " C-1002 Install meter Not started, C-1004 Pick up pallets Not started]", rows(list));

		AppDriver.tapRow(list, "C-1001");
		ViewGroup actions = jobs.findViewById(R.id.jobactionlayout);
		assertEquals("Accept", ((Button) actions.getChildAt(0)).getText().toString());
		// Accept is the first action button; its event carries job id 4001 at valueAt(3).
		actions.getChildAt(0).performClick();
		AppDriver.waitUntil("the accept", () -> server.events(52).size() == 1, 20000);
		assertEquals(4001, server.events(52).get(0).valueAt(3));
		assertEquals("Accepted", AppDriver.textOf(jobs, R.id.jobstatus));

		app.back();
		AppDriver.tapRow(list, "C-1004");
		jobs.findViewById(R.id.jobreject).performClick();
		// Reject opens a screen of its own for the reason; follow returns that screen.
		Activity reject = app.follow();
		AppDriver.type((EditText) reject.findViewById(R.id.jobrejectcomment), "Truck is full");
		reject.findViewById(R.id.rejectsubmitbutton).performClick();
		AppDriver.idle();
		// Hands the reject screen's result back to the job screen before event 53 and the status
		// are checked.
		app.returnResults();
		AppDriver.waitUntil("the reject", () -> server.events(53).size() == 1, 20000);
		TxNode e = server.events(53).get(0);
		// Event 53 carries the job id at valueAt(3) and the typed reason as its first message.
		assertEquals("4004 Truck is full", e.valueAt(3) + " " + e.msgAt(0));
		assertEquals("Rejected", AppDriver.textOf(jobs, R.id.jobstatus));

		// Create job: a template, the job's name and number, the template's form
		app.back();
		AppDriver.menu(jobs, "Create job");
		Activity templates = app.follow();
		ListView tl = templates.findViewById(android.R.id.list);
		assertEquals("[Service call]", AppDriver.texts(tl).toString());
		// The clicked row's view is built from the adapter, and it is passed together with its
		// position and item id.
		tl.performItemClick(tl.getAdapter().getView(0, null, tl), 0, tl.getAdapter().getItemId(0));
		Activity create = app.follow();
		AppDriver.type((EditText) create.findViewById(R.id.newjobname), "Fix gate");
		AppDriver.type((EditText) create.findViewById(R.id.newjobnumber), "C-2001");
		create.findViewById(R.id.createnewjobnext).performClick();
		Activity form = app.follow();
		// Fills field 0 with text and picks option 2 of field 1, which is sent as "2".
		AppDriver.fill(form, 0, "Gate is stuck");
		AppDriver.choose(form, 1, 2);
		form.findViewById(R.id.btnsubmit).performClick();
		AppDriver.idle();
		// returnResults returns the screen that received the form's result, which must be the jobs
		// screen itself.
		assertSame(jobs, app.returnResults());
		AppDriver.waitUntil("the new job", () -> server.events(22).size() == 1, 20000);
		e = server.events(22).get(0);
		// The new job's name and number travel joined by "|" in the first message, and the
		// template's form 701 comes with both values.
		assertEquals("701 Fix gate|C-2001 [] { [701] { [1, 3] \"Gate is stuck\" [2, 4] \"2\" } }",
				e.valueAt(3) + " " + e.msgAt(0) + " " + NodeText.format(e.childAt(0)));
		// The new job is listed first, and the earlier accept and reject keep their statuses.
		assertEquals("[C-2001 Fix gate Not started, C-1001 Deliver parts Accepted, C-1003 Read meters Not started,"
				+ " C-1002 Install meter Not started, C-1004 Pick up pallets Rejected]", rows(list));
	}

	/** Two jobs due, or done, at the same time sort as equals, whichever is compared first. */
	@Test
	public void jobsAtTheSameTimeCompareEqual() {
		// The first %d is the job id and the second the done time, so the two jobs differ only in
		// id.
		String job = "[1, 1, 22, 0, 0, 0, 60, 1700007200000, %d, 0] \"C\" \"Job\" \"\" { [1] \"10\" \"1700000000000\" \"%d\" }";
		// Covers both a job not yet done (-1) and one done at a fixed time.
		for (long done : new long[] { -1, 1700008000000L })
			assertEquals(0, JobUtil.getComparator().compare(new Job(NodeText.parse(String.format(job, 4005, done))),
					new Job(NodeText.parse(String.format(job, 4006, done)))));
	}

	/** The rows as the user sees them: number, name, status. */
	private static String rows(ListView list) {
		// Each row view is built from the adapter, and its number, name and status are joined with
		// spaces; the list's toString gives the bracketed, comma-separated form that the expected
		// strings use.
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.jobitemnumber)).getText() + " "
					+ ((TextView) row.findViewById(R.id.jobitemname)).getText() + " "
					+ ((TextView) row.findViewById(R.id.jobitemstatus)).getText());
		}
		return rows.toString();
	}
}
