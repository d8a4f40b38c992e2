package com.fenvovel.tnt.login;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.fenvovel.tnt.AppDriver;
import com.fenvovel.tnt.R;
import com.fenvovel.tnt.telenavtrack.MainActivity;
import com.fenvovel.tnt.tntserverproxy.Proxy;
import com.fenvovel.tnt.ui.PhoneEditText;
import com.fenvovel.tnt.util.DataManager;

/**
 * The login screen's hidden server picker (phone 242643, PIN 937): the chosen server is stored
 * and the next login goes where its settings point.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerPickerTest {

	@Test
	public void pickedServerIsStoredAndUsedByNextLogin() {
		AppDriver app = new AppDriver();
		Activity form = app.toLoginForm();
		// the app points at a server that is not there (every server's settings here are 127.0.0.1:18080)
		Proxy.HOST_PORT = "1";

		// PIN first, then the phone field, which keeps the focus: the phone's own number put back there stays whole
		shadowOf(form.getSystemService(TelephonyManager.class)).setLine1Number("5550100009");
		AppDriver.type((EditText) form.findViewById(R.id.pinfield), "937");
		AppDriver.type((EditText) form.findViewById(R.id.ptnfield), "242643");
		form.findViewById(R.id.loginbutton).performClick();
		AppDriver.idle();
		assertEquals("5550100009", ((PhoneEditText) form.findViewById(R.id.ptnfield)).getUserInputString());
		AlertDialog picker = (AlertDialog) AppDriver.dialog(form);
		ListView servers = picker.getListView();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < servers.getCount(); i++)
			names.add(servers.getItemAtPosition(i).toString());
		assertEquals(List.of("Production", "US Staging", "Debug", "CN Staging"), names);
		assertEquals("", ((EditText) form.findViewById(R.id.pinfield)).getText().toString());

		servers.performItemClick(servers.getChildAt(2), 2, 2);
		AppDriver.idle();
		assertEquals(2, DataManager.getServerIndex());
		assertEquals(form.getString(R.string.HOST_NAME_DEV), Proxy.HOST_NAME);
		assertEquals(form.getString(R.string.HOST_PORT_DEV), Proxy.HOST_PORT);

		AppDriver.typeLogin(form, AppDriver.PHONE, AppDriver.PIN);
		AppDriver.waitUntil("home screen", () -> app.follow() instanceof MainActivity, 20000);
	}
}
