package com.fenvovel.tnt.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.ListView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import com.fenvovel.tnt.AppDriver;
import com.fenvovel.tnt.R;

import tntserver.NodeText;
import tntserver.TntServer;

/** Options, Device: with Audible notifications off, a new message plays no sound. */
@RunWith(RobolectricTestRunner.class)
public class AudibleTest {

	/** Every media player the app made to play a clip (AudioPlayer makes one per clip). */
	private final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<ShadowMediaPlayer>();

	@After
	public void release() {
		ShadowMediaPlayer.setCreateListener(null);
	}

	@Test
	public void audibleOffSilencesNewMessages() throws Exception {
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		TntServer server = AppDriver.server();
		AppDriver app = new AppDriver();
		Activity home = app.login(AppDriver.PHONE, AppDriver.PIN);
		// the login screen closes: the clips held back while logging in play
		app.closeFinished();
		AppDriver.waitUntil("the new-messages clip", () -> plays(R.raw.newmessages_english) == 1, 20000);

		// Options, Device, Audible notifications: Off
		AppDriver.clickHome(home, R.drawable.btn_options);
		Activity options = app.follow();
		ListView rows = options.findViewById(android.R.id.list);
		rows.performItemClick(rows.getChildAt(1), 1, 1);
		Activity device = app.follow();
		rows = device.findViewById(android.R.id.list);
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		AppDriver.idle();
		AlertDialog onOff = (AlertDialog) AppDriver.dialog(device);
		onOff.getListView().performItemClick(onOff.getListView().getChildAt(1), 1, 1);
		onOff.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.idle();
		assertTrue(AppDriver.screenText(device).contains(device.getString(R.string.MSG_AUDIBLE_NOTIFICATIONS) + " | Off"));
		app.back();
		app.back();

		server.deliver(AppDriver.PHONE, NodeText.parse("[50, 5009, 1700000900000] \"2023-11-14 Gate code\" { [63] { [] \"The gate code is 4711.\" } }"));
		AppDriver.clickHome(home, R.drawable.btn_update);
		AppDriver.waitUntil("the answer", () -> AppDriver.dialog(home) != null && !(AppDriver.dialog(home) instanceof ProgressDialog), 20000);
		Dialog answer = AppDriver.dialog(home);
		assertEquals(home.getString(R.string.MSG_UPDATE_COMPLETE), AppDriver.texts(answer.getWindow().getDecorView()).get(0));
		// a clip would start on its own thread at once; give it time to show
		Thread.sleep(500);
		assertEquals(1, plays(R.raw.newmessages_english));
	}

	private int plays(int clip) {
		int n = 0;
		for (ShadowMediaPlayer p : players)
			if (p.getSourceResId() == clip)
				n++;
		return n;
	}
}
