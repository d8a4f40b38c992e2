package com.fenvovel.tnt.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.fenvovel.tnt.AppDriver;
import com.fenvovel.tnt.R;
import com.fenvovel.tnt.telenavtrack.MainActivity;
import com.fenvovel.tnt.ui.PhoneEditText;

/** Login: the form refuses a short number itself, shows the server's refusal of a wrong PIN, and a good login reaches home. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Test
	public void shortNumberAndWrongPinAreRefusedThenLoginReachesHome() {
		AppDriver app = new AppDriver();
		Activity form = app.toLoginForm();

		AppDriver.typeLogin(form, "555010000", AppDriver.PIN);
		assertEquals(Arrays.asList(form.getString(R.string.MSG_INVALID_PHONE), "OK"), AppDriver.dismiss(form));

		// the number typed comes back from a parcel, as when the screen is restored in a new process
		PhoneEditText ptn = form.findViewById(R.id.ptnfield);
		SparseArray<Parcelable> state = new SparseArray<Parcelable>();
		ptn.saveHierarchyState(state);
		Parcel parcel = Parcel.obtain();
		parcel.writeSparseArray(state);
		parcel.setDataPosition(0);
		ptn.setDefaultText("");
		ptn.restoreHierarchyState(parcel.readSparseArray(PhoneEditText.class.getClassLoader()));
		assertEquals("555010000", ptn.getUserInputString());

		AppDriver.typeLogin(form, AppDriver.PHONE, "9999");
		AppDriver.waitUntil("the server's answer", () -> AppDriver.screenText(form).endsWith("| OK"), 20000);
		assertEquals(Arrays.asList("Invalid phone number or PIN", "OK"), AppDriver.dismiss(form));
		assertSame(form, app.follow());

		AppDriver.typeLogin(form, AppDriver.PHONE, AppDriver.PIN);
		AppDriver.waitUntil("home screen", () -> app.follow() instanceof MainActivity, 20000);
	}
}
