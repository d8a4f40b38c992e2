package com.fenvovel.tnt.form;

import static com.fenvovel.tnt.AppDriver.textOf;
import static com.fenvovel.tnt.form.FormDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.KeyEvent;
import android.widget.ListView;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import baracoda.ReaderService;

import com.baracoda.android.baracodamanager.IBaracodaReaderService;
import com.fenvovel.tnt.AppDriver;
import com.fenvovel.tnt.R;
import com.fenvovel.tnt.barcode.BarcodeManager;
import com.fenvovel.tnt.datatypes.TxNode;
import com.fenvovel.tnt.ui.BarcodeView;

/**
 * Forms: a barcode field needs a scanner chosen under Options, Device, Barcode scanner; with the
 * phone camera it takes the ZXing scan app's result; with a paired Baracoda reader it connects
 * through the Baracoda Manager's service (here the stand-in baracoda.ReaderService) and takes what
 * the reader scans.
 */
@RunWith(RobolectricTestRunner.class)
public class FormBarcodeTest {

	@Test
	public void barcodesFromTheChosenScanner() throws Exception {
		install("com.google.zxing.client.android.SCAN");
		install("com.baracoda.android.baracodamanager.SelectDeviceActivity");
		BluetoothDevice tag = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
		shadowOf(tag).setName("Baracoda Tag");
		shadowOf(tag).setBluetoothClass(new BluetoothClass(0x500));
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(tag));
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		ReaderService reader = new ReaderService();
		Intent service = new Intent(IBaracodaReaderService.class.getName()).setPackage("com.baracoda.android.baracodamanager");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(service,
				new ComponentName("com.baracoda.android.baracodamanager", "ReaderService"), reader);

		AppDriver app = new AppDriver();
		Activity home = app.login(AppDriver.PHONE, AppDriver.PIN);
		Activity form = openTracker(app, openForms(app, home), "Delivery proof");
		tapField(form, "Package");
		assertTrue(AppDriver.screenText(form), AppDriver.screenText(form).contains("No barcode scanner is selected. Choose one under Options."));
		press(AppDriver.dialog(form), DialogInterface.BUTTON_POSITIVE);
		leave(app, form);

		chooseScanner(app, home, 0, "Phone camera");
		form = openTracker(app, openForms(app, home), "Delivery proof");
		tapField(form, "Package");
		Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
		shadowOf(form).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", " 4006381333931 "));
		AppDriver.idle();
		submitScan(app, form, AppDriver.dialog(form), "4006381333931");

		// a Bluetooth reader paired with the phone: tapping the field connects it, its scans fill the field
		chooseScanner(app, home, 1, "Baracoda Tag");
		Activity form2 = openTracker(app, openForms(app, home), "Delivery proof");
		tapField(form2, "Package");
		AppDriver.waitUntil("the reader connected", () -> AppDriver.dialog(form2) != null
				&& AppDriver.dialog(form2).findViewById(R.id.forminputfield) != null, 20000);
		Dialog d = AppDriver.dialog(form2);
		assertTrue(text(d), text(d).contains("Scan barcode: (ready)"));
		reader.read(" 9780201379624 ");
		AppDriver.idle();
		reader.read("5012345678900"); // still queued when the form lets the reader go: dropped
		BarcodeManager.getInstance().getDevice().disconnect();
		AppDriver.idle();
		submitScan(app, form2, d, "9780201379624");

		// a multiple-scan text near its 500-character limit takes a code whole, with its ", ", or not at all
		BarcodeView many = new BarcodeView(home, 12, "4".repeat(490));
		many.updateBarcode("5012345678");
		assertEquals(490, many.getBarcode().length());
	}

	/** The scan dialog shows the code trimmed; OK, then Submit: the code is in the form at the server. */
	private static void submitScan(AppDriver app, Activity form, Dialog d, String code) {
		assertEquals(code, textOf(d, R.id.forminputfield));
		press(d, DialogInterface.BUTTON_POSITIVE);
		assertTrue(AppDriver.screenText(form).contains(" | " + code + " | "));
		int sent = AppDriver.server().events(31).size();
		form.findViewById(R.id.btnsubmit).performClick();
		AppDriver.idle();
		close(app, back(app, form));
		AppDriver.waitUntil("the form at the server", () -> AppDriver.server().events(31).size() == sent + 1, 20000);
		TxNode values = AppDriver.server().events(31).get(sent).childAt(0).childAt(0);
		assertEquals(Arrays.asList(code), msgs(value(values, 6)));
	}

	/** Leaves a form with Back, confirmed, and the tracker list with Back: home again. */
	private static void leave(AppDriver app, Activity form) {
		form.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AppDriver.idle();
		press(AppDriver.dialog(form), DialogInterface.BUTTON_POSITIVE);
		close(app, back(app, form));
	}

	/** Options, Device, Barcode scanner: picks the scanner at position; back home. */
	private static void chooseScanner(AppDriver app, Activity home, int position, String name) {
		AppDriver.clickHome(home, R.drawable.btn_options);
		Activity options = app.follow();
		AppDriver.tapRow((ListView) options.findViewById(android.R.id.list), "Device");
		Activity device = app.follow();
		AppDriver.tapRow((ListView) device.findViewById(android.R.id.list), "Barcode scanner");
		Dialog d = AppDriver.dialog(device);
		assertTrue(text(d), text(d).contains("Phone camera | Baracoda Tag"));
		choose(d, position);
		press(d, DialogInterface.BUTTON_POSITIVE);
		assertTrue(AppDriver.screenText(device), AppDriver.screenText(device).contains(name + " ("));
		close(app, close(app, device));
	}

	/** Another app on the device that answers the intent action. */
	private static void install(String action) {
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = action.substring(0, action.lastIndexOf('.'));
		ri.activityInfo.name = action;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(action), ri);
	}
}
