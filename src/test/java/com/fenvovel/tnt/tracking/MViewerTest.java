/*
 * Logs in through the login form with the GPS source switched to a simulation tool listening on a
 * free local port. Each fix of its track is waited for in the app's GPS reader, then recorded on a
 * tick. After that, one sending tick sends them all. The server's stored fixes must match the
 * track's fields one for one, in order.
 */
package com.fenvovel.tnt.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.fenvovel.tnt.AppDriver;
import com.fenvovel.tnt.R;
import com.fenvovel.tnt.datatypes.GPSData;
import com.fenvovel.tnt.datatypes.TxNode;
import com.fenvovel.tnt.gpsreader.GPSReader;
import com.fenvovel.tnt.util.Util;

import mviewer.MViewerSim;

/**
 * The login screen's hidden GPS-source picker switches tracking to a GPS simulation tool (the
 * stand-in mviewer.MViewerSim) at the address typed in. Ticks as in TrackingTest.
 */
@RunWith(RobolectricTestRunner.class)
public class MViewerTest {

	@Test
	public void fixesOfTheSimulationToolAreRecordedAndSent() throws Exception {
		// Port 0 lets the tool take any free port, so the typed address is what points the app at
		// it.
		MViewerSim sim = MViewerSim.start(0, MViewerSim.DEFAULT_TRACK);
		assertNotEquals(Util.getString(R.string.GPS_SIMULATION_TOOL_HOST_PORT), String.valueOf(sim.port()));
		AppDriver app = new AppDriver();
		Activity login = app.toLoginForm();

		// Typing this pair on the login form opens the GPS-source picker dialog instead of logging
		// in.
		AppDriver.typeLogin(login, "242643", "477");
		ListView sources = ((AlertDialog) AppDriver.dialog(login)).getListView();
		int mviewer = AppDriver.texts(sources).indexOf("MViewer_GPS");
		sources.performItemClick(sources.getAdapter().getView(mviewer, null, sources), mviewer, mviewer);
		AppDriver.idle();
		AlertDialog address = (AlertDialog) AppDriver.dialog(login);
		AppDriver.type((EditText) address.findViewById(R.id.mviewerip), "127.0.0.1");
		AppDriver.type((EditText) address.findViewById(R.id.mviewerport), String.valueOf(sim.port()));
		address.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.idle();
		AppDriver.typeLogin(login, AppDriver.PHONE, AppDriver.PIN);
		// Only the second login, with the real account, reaches the home screen.
		AppDriver.waitUntil("home screen", () -> app.follow() instanceof com.fenvovel.tnt.telenavtrack.MainActivity, 20000);

		// each fix of the track, once the app's GPS reader has read it, recorded on a tick
		for (int i = 0; i < sim.track().size(); i++) {
			// The first fix is already there; every later one is made current by next(). The
			// line's first field is the fix time.
			long time = Long.parseLong((i == 0 ? sim.track().get(0) : sim.next()).split(",")[0]);
			// The track's time is ten times the reader's time tag, so both sides are compared in
			// the track's unit.
			AppDriver.waitUntil("fix " + i, () -> newestFixTime() * 10 == time, 20000);
			RecordingAlarmReceiver.invoke();
		}
		SendingAlarmReceiver.invoke();
		AppDriver.waitUntil("fixes", () -> AppDriver.server().gpsFixes(1001).size() >= sim.track().size(), 20000);

		List<String> served = new ArrayList<String>(), stored = new ArrayList<String>();
		for (String fix : sim.track()) {
			String[] f = fix.split(",");
			// Field 5 of each track line is left out of the comparison, as its counterpart is on
			// the server side.
			served.add(f[0] + "," + f[1] + "," + f[2] + "," + f[3] + "," + f[4] + "," + f[6]);
		}
		// valueAt(0) times 10 puts the server's time back into the track's unit.
		for (TxNode f : AppDriver.server().gpsFixes(1001))
			stored.add(f.valueAt(0) * 10 + "," + f.valueAt(1) + "," + f.valueAt(2) + "," + f.valueAt(3) + ","
					+ f.valueAt(4) + "," + f.valueAt(6));
		assertEquals(served, stored);
	}

	/** Time tag of the newest fix the app's GPS reader holds, or 0. */
	private static long newestFixTime() {
		try {
			// getFixes can throw a checked exception, which is turned into a test failure so it
			// can be used inside the wait's lambda.
			Vector<?> v = GPSReader.getInstance().getFixes(1);
			return v.isEmpty() ? 0 : ((GPSData) v.elementAt(0)).timeTag;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
