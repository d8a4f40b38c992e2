package com.fenvovel.tnt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import android.widget.Button;
import android.widget.EditText;

import com.fenvovel.tnt.telenavtrack.MainActivity;

import tntserver.TntServer;

/**
 * Drives the app as the host would: starts the activities it asks for, waits for the network
 * thread while running what it posts to the main thread, and reads what the screens show.
 */
public class AppDriver {

	/** The account of the data file with every feature of the plan. */
	public static final String PHONE = "5550100001", PIN = "1234";
	public static final int PORT = 18080;

	private static TntServer server;
	private static File data;

	/** The stand-in server, started once per JVM on a copy of its data file that tests may edit. */
	public static synchronized TntServer server() {
		if (server == null) {
			try {
				data = File.createTempFile("tntdata", ".txt");
				Files.copy(new File(TntServer.DEFAULT_DATA).toPath(), data.toPath(), StandardCopyOption.REPLACE_EXISTING);
				server = TntServer.start(PORT, data.getPath());
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}
		return server;
	}

	/** The data file the running server reads. */
	public static File dataFile() {
		server();
		return data;
	}

	/** Launches the app and pages through the welcome pages to the login form. */
	public Activity toLoginForm() {
		server();
		Activity a = launch();
		for (int i = 0; i < 5 && a.findViewById(R.id.loginbutton) == null; i++) {
			a.findViewById(R.id.nextbutton).performClick();
			idle();
		}
		return a;
	}

	/** Types the phone number and PIN into the login form and presses the login button. */
	public static void typeLogin(Activity a, String phone, String pin) {
		type((EditText) a.findViewById(R.id.ptnfield), phone);
		type((EditText) a.findViewById(R.id.pinfield), pin);
		((Button) a.findViewById(R.id.loginbutton)).performClick();
		idle();
	}

	/** Focuses a field and types into it, as a user does. */
	public static void type(EditText field, String text) {
		field.requestFocus();
		field.setText(text);
		idle();
	}

	/** Logs in like a user and returns the home screen. */
	public Activity login(String phone, String pin) {
		Activity a = toLoginForm();
		typeLogin(a, phone, pin);
		waitUntil("home screen", () -> follow() instanceof MainActivity, 20000);
		return top();
	}

	/** Every activity started so far, newest last. */
	public final List<Activity> started = new ArrayList<Activity>();

	/** Starts TntMain by its launcher intent and follows the screens the app opens. */
	public Activity launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), TntMain.class.getName());
		return start(intent);
	}

	/** Creates, starts and resumes the activity the intent names, then follows what it opens. */
	public Activity start(Intent intent) {
		Class<? extends Activity> cls;
		try {
			cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
		started.add(c.get());
		idle();
		return follow();
	}

	/** Starts every activity the app has asked for since; returns the top unfinished one. */
	public Activity follow() {
		Intent next;
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			if (next.getComponent() == null
					|| !next.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName()))
				continue; // outside apps (maps, market, camera) are not run here
			Activity a = start(next);
			if (a != null)
				return a;
		}
		return top();
	}

	/** The newest started activity that has not finished. */
	public Activity top() {
		for (int i = started.size() - 1; i >= 0; i--)
			if (!started.get(i).isFinishing())
				return started.get(i);
		return null;
	}

	/** Runs what has been posted to the main thread. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds; fails after the timeout. */
	public static void waitUntil(String what, BooleanSupplier cond, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			idle();
			if (cond.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The dialog shown last, if still showing. */
	public static Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	/** The newest dialog still showing over the given activity. */
	public static Dialog dialog(Activity a) {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			Dialog d = shown.get(i);
			Context c = d.getContext();
			while (c instanceof ContextWrapper && c != a)
				c = ((ContextWrapper) c).getBaseContext();
			if (c == a && d.isShowing())
				return d;
		}
		return null;
	}

	/** Visible texts under a view, in order. */
	public static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		collect(v, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v == null || v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.length() > 0)
				out.add(t.toString());
		}
		if (v instanceof AdapterView) {
			AdapterView<?> av = (AdapterView<?>) v;
			if (av.getAdapter() != null)
				for (int i = 0; i < av.getAdapter().getCount(); i++)
					collect(av.getAdapter().getView(i, null, av), out);
		} else if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++)
				collect(g.getChildAt(i), out);
		}
	}

	/** Visible texts of an activity's window, then of the dialog on top of it. */
	public static String screenText(Activity a) {
		StringBuilder sb = new StringBuilder();
		if (a != null)
			sb.append(String.join(" | ", texts(a.getWindow().getDecorView())));
		Dialog d = dialog(a);
		if (d != null)
			sb.append(" || ").append(String.join(" | ", texts(d.getWindow().getDecorView())));
		return sb.toString();
	}

	/** Draws the activity's window into a PNG file. */
	public static void screenshot(Activity a, File file) throws Exception {
		View root = a.getWindow().getDecorView();
		int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
