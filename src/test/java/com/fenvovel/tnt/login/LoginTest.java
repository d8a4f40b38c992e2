package com.fenvovel.tnt.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.fenvovel.tnt.AppDriver;
import com.fenvovel.tnt.R;
import com.fenvovel.tnt.telenavtrack.MainActivity;

/** Login: the form refuses a short number itself, shows the server's refusal of a wrong PIN, and a good login reaches home. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Test
	public void shortNumberAndWrongPinAreRefusedThenLoginReachesHome() {
		AppDriver app = new AppDriver();
		Activity form = app.toLoginForm();

		AppDriver.typeLogin(form, "555010000", AppDriver.PIN);
		assertEquals(Arrays.asList(form.getString(R.string.MSG_INVALID_PHONE), "OK"), dismiss(form));

		AppDriver.typeLogin(form, AppDriver.PHONE, "9999");
		AppDriver.waitUntil("the server's answer", () -> AppDriver.screenText(form).endsWith("| OK"), 20000);
		assertEquals(Arrays.asList("Invalid phone number or PIN", "OK"), dismiss(form));
		assertSame(form, app.follow());

		AppDriver.typeLogin(form, AppDriver.PHONE, AppDriver.PIN);
		AppDriver.waitUntil("home screen", () -> app.follow() instanceof MainActivity, 20000);
	}

	/** The texts of the dialog over the form, after which the user presses its OK. */
	private static List<String> dismiss(Activity form) {
		Dialog d = AppDriver.dialog(form);
		List<String> texts = AppDriver.texts(d.getWindow().getDecorView());
		((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.idle();
		return texts;
	}
}
