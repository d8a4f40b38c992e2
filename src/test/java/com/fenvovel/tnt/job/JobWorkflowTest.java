package com.fenvovel.tnt.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.Button;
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
import com.fenvovel.tnt.form.FormActivity;

import tntserver.NodeText;
import tntserver.TntServer;

/**
 * A job's work: its workflow from start to complete, with the forms of the actions filled in,
 * reaches the server as the actions' events with the forms' values; so does a free form of a job
 * (event 30).
 */
@RunWith(RobolectricTestRunner.class)
public class JobWorkflowTest {

	private final AppDriver app = new AppDriver();
	private final TntServer server = AppDriver.server();

	@Test
	public void startCompleteAndFreeForm() {
		server.deliver(AppDriver.PHONE, NodeText.parse("[1, 1, 22, 0, 0, 0, 60, 1700010800000, 4005, 0] \"C-1005\" \"Survey site\" \"\""
				+ " { [] [] [] [] [] [] \"Survey the new site.\""
				+ " [] { [87, 901, 0] \"Site survey\" \"901\" { [3, 1, 0, 80] \"Findings\" \"\" } } }"));
		Activity home = app.login(AppDriver.PHONE, AppDriver.PIN);
		Activity jobs = app.openFromHome(home, R.drawable.btn_jobs, JobListActivity.class);
		ListView list = jobs.findViewById(android.R.id.list);

		AppDriver.tapRow(list, "C-1002");
		assertEquals("[Start job]", actions(jobs).toString());
		Activity form = action(jobs, "Start job");
		AppDriver.choose(form, 0, 0);
		AppDriver.fill(form, 1, "Gate code 1234");
		submit(form);
		AppDriver.waitUntil("the start", () -> server.events(23).size() == 1, 20000);
		assertEquals("4002 [] { [801] { [1, 4] \"0\" [2, 3] \"Gate code 1234\" } }", sent(server.events(23).get(0)));
		assertEquals("Started", AppDriver.textOf(jobs, R.id.jobstatus));
		assertEquals("[Complete job, Suspend job]", actions(jobs).toString());

		action(jobs, "Complete job");
		AlertDialog ask = (AlertDialog) AppDriver.dialog(jobs);
		assertEquals("[Do you want to do this job action?, Yes, No]", AppDriver.texts(ask.getWindow().getDecorView()).toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.idle();
		form = app.follow();
		assertTrue(String.valueOf(form), form instanceof FormActivity);
		AppDriver.fill(form, 0, "4711");
		submit(form);
		AppDriver.waitUntil("the completion", () -> server.events(26).size() == 1, 20000);
		assertTrue(sent(server.events(26).get(0)), sent(server.events(26).get(0)).startsWith("4002 [] { [802] { [1, 2] \"4711\""));
		assertEquals("Completed", AppDriver.textOf(jobs, R.id.jobstatus));
		assertEquals("[]", actions(jobs).toString());

		app.back();
		AppDriver.tapRow(list, "C-1005");
		AppDriver.withText(jobs.findViewById(R.id.jobinfo), TextView.class, "Site survey").performClick();
		form = app.follow();
		AppDriver.fill(form, 0, "No damage");
		submit(form);
		AppDriver.waitUntil("the free form", () -> server.events(30).size() == 1, 20000);
		assertEquals("4005 [] { [901] { [1, 3] \"No damage\" } }", sent(server.events(30).get(0)));
		assertTrue(AppDriver.texts(jobs.findViewById(R.id.jobinfo)).contains("Form submitted"));
	}

	/** A job node with two children that read as its status: the status set is the status read. */
	@Test
	public void statusSetIsStatusRead() {
		Job job = new Job(NodeText.parse("[1, 1, 22, 0, 0, 0, 60, 1700010800000, 4005, 0] \"C-1005\" \"Survey site\" \"\" { [1] \"2\" [1] \"2\" }"));
		job.setStatus(Job.STATUS_VAL_STARTED);
		assertEquals(Job.STATUS_VAL_STARTED, job.getStatus());
	}

	/** The action buttons of the job detail. */
	private static List<String> actions(Activity jobs) {
		ViewGroup actions = jobs.findViewById(R.id.jobactionlayout);
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < actions.getChildCount(); i++)
			l.add(((Button) actions.getChildAt(i)).getText().toString());
		return l;
	}

	/** Taps an action button of the job detail; returns the screen on top then. */
	private Activity action(Activity jobs, String name) {
		AppDriver.withText(jobs.findViewById(R.id.jobactionlayout), Button.class, name).performClick();
		AppDriver.idle();
		return app.follow();
	}

	/** Submits the form; its values go back to the job screen. */
	private void submit(Activity form) {
		form.findViewById(R.id.btnsubmit).performClick();
		AppDriver.idle();
		app.returnResults();
	}

	/** An event as "jobId form". */
	private static String sent(TxNode e) {
		return e.valueAt(3) + " " + NodeText.format(e.childAt(0));
	}
}
