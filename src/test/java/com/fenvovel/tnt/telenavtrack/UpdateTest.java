package com.fenvovel.tnt.telenavtrack;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.ViewGroup;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import com.fenvovel.tnt.AppDriver;
import com.fenvovel.tnt.R;

import tntserver.NodeText;
import tntserver.TntServer;

/** Update (home, Update): nothing new gives the no-update text; a new message completes the update and counts on the Messages badge. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

	@Test
	public void updateReportsNothingNewThenCountsNewMessage() {
		TntServer server = AppDriver.server();
		AppDriver app = new AppDriver();
		Activity home = app.login(AppDriver.PHONE, AppDriver.PIN);
		assertEquals("2", badge(home, R.drawable.btn_messages));

		assertEquals(Arrays.asList(home.getString(R.string.MSG_NO_UPDATE), "OK"), update(home));

		server.deliver(AppDriver.PHONE, NodeText.parse("[50, 5009, 1700000900000] \"2023-11-14 Gate code\" { [63] { [] \"The gate code is 4711.\" } }"));
		assertEquals(Arrays.asList(home.getString(R.string.MSG_UPDATE_COMPLETE), "OK"), update(home));
		assertEquals("3", badge(home, R.drawable.btn_messages));
	}

	/** Presses Update and returns the texts of the answer, after which the user presses its OK. */
	private static List<String> update(Activity home) {
		AppDriver.clickHome(home, R.drawable.btn_update);
		AppDriver.waitUntil("the answer", () -> AppDriver.dialog(home) != null && !(AppDriver.dialog(home) instanceof ProgressDialog), 20000);
		return AppDriver.dismiss(home);
	}

	/** The count the home button with the image draws on its badge, null for none. */
	private static String badge(Activity home, int image) {
		int i = AppDriver.homeButtons(home).indexOf(image);
		return ReflectionHelpers.getField(((ViewGroup) home.findViewById(R.id.gridview)).getChildAt(i), "mCounter");
	}
}
