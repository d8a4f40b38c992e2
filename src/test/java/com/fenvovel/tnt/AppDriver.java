package com.fenvovel.tnt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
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
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Drives the app as the host would: starts the activities it asks for, waits for the network
 * thread while running what it posts to the main thread, and reads what the screens show.
 */
public class AppDriver {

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
		Dialog d = dialog();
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
