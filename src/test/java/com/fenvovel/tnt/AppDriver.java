package com.fenvovel.tnt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.Permission;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import android.widget.Button;
import android.widget.EditText;

import com.fenvovel.tnt.telenavtrack.FenvoVelTrack;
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

	/** Replaces text in the server's data file; the server reads it again before its next answer. */
	public static void editData(String from, String to) {
		try {
			String text = new String(Files.readAllBytes(dataFile().toPath()), "UTF-8");
			if (!text.contains(from))
				throw new AssertionError("not in the data file: " + from);
			long time = data.lastModified();
			Files.write(data.toPath(), text.replace(from, to).getBytes("UTF-8"));
			// the server sees a change by time and length; the clock may not have moved on
			data.setLastModified(Math.max(System.currentTimeMillis(), time + 1000));
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	/** The positions the server stored for a track, oldest first, as "lat,lon" in 1e-5 degrees. */
	public static List<String> positions(long trackId) {
		List<String> l = new ArrayList<String>();
		for (com.fenvovel.tnt.datatypes.TxNode f : server().gpsFixes(trackId))
			l.add(f.valueAt(1) + "," + f.valueAt(2));
		return l;
	}

	private static long gpsElapsed, gpsRead;

	/** A fix of the platform's GPS at a position in 1e-5 degrees, a minute after the previous one. */
	private static android.location.Location location(int latE5, int lonE5) {
		android.location.Location l = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
		// half a unit further out: the app truncates to 1e-5 degrees
		l.setLatitude((latE5 + (latE5 < 0 ? -0.5 : 0.5)) / 100000.0);
		l.setLongitude((lonE5 + (lonE5 < 0 ? -0.5 : 0.5)) / 100000.0);
		l.setAccuracy(10);
		l.setTime(System.currentTimeMillis());
		// the platform drops updates closer on its clock than the interval the app asked for
		l.setElapsedRealtimeNanos(gpsElapsed += 60_000_000_000L);
		return l;
	}

	/**
	 * The platform's GPS reports a position (to the tracking service's location manager) a second
	 * after the last one, as the app's filter weighs distance against its own clock; returns once
	 * the app's GPS reader holds it.
	 */
	public static void reportLocation(int latE5, int lonE5) {
		waitUntil("a second", () -> System.currentTimeMillis() - gpsRead >= 1000, 2000);
		android.location.LocationManager lm = (android.location.LocationManager) com.fenvovel.tnt.tracking.TrackingService
				.getService().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(location(latE5, lonE5));
		waitUntil("GPS fix", () -> {
			try {
				java.util.Vector<?> v = com.fenvovel.tnt.gpsreader.GPSReader.getInstance().getFixes(1);
				return !v.isEmpty() && ((com.fenvovel.tnt.datatypes.GPSData) v.elementAt(0)).lat == latE5;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}, 20000);
		gpsRead = System.currentTimeMillis();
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
		controllers.put(c.get(), c);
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

	/**
	 * Ends the app's process as the system does (device off, crash): its screens close and the app no
	 * longer runs; its files stay. Static state stays too, so this is only what a relaunch reads.
	 */
	public void endProcess() {
		for (Activity a : started)
			a.finish();
		idle();
		FenvoVelTrack.getInstance().stopApp();
	}

	/** The statuses System.exit was called with since trapExit(). */
	public static final List<Integer> exits = new CopyOnWriteArrayList<Integer>();

	/** Makes System.exit record its status in exits and throw a SecurityException instead of ending the JVM. */
	public static void trapExit() {
		exits.clear();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				exits.add(status);
				throw new SecurityException("System.exit(" + status + ")");
			}

			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkPermission(Permission perm, Object context) {
			}
		});
	}

	/** Lets System.exit end the JVM again (call in @After of tests that trapExit()). */
	public static void releaseExit() {
		System.setSecurityManager(null);
	}

	private final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();
	private final List<Activity> closed = new ArrayList<Activity>();

	/** Presses Back on the top screen as a user does; if it closes, the screen below comes back. */
	public Activity back() {
		press(top(), KeyEvent.KEYCODE_BACK);
		closeFinished();
		return follow();
	}

	/** Presses and releases the key on the activity. */
	public static void press(Activity a, int key) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
		idle();
	}

	/**
	 * Does what the system does after activities finish: destroys them and, when one of them was
	 * above the top unfinished activity, resumes that one again. Returns the top activity.
	 */
	public Activity closeFinished() {
		Activity top = top();
		boolean covered = false;
		for (int i = 0; i < started.size(); i++) {
			Activity a = started.get(i);
			if (a.isFinishing() && !closed.contains(a)) {
				closed.add(a);
				controllers.get(a).pause().stop().destroy();
				covered |= top != null && i > started.indexOf(top);
			}
		}
		if (covered)
			controllers.get(top).pause().resume();
		idle();
		return top;
	}

	private final List<Activity> returned = new ArrayList<Activity>();

	/**
	 * Does what the system does when activities started for a result finish: hands each result to
	 * the top unfinished activity (onActivityResult), again while that one finishes in turn, then
	 * closes the finished ones (closeFinished). Returns the top activity.
	 */
	public Activity returnResults() {
		for (boolean more = true; more;) {
			more = false;
			Activity top = top();
			for (int i = started.indexOf(top) + 1; i < started.size(); i++) {
				Activity a = started.get(i);
				if (!a.isFinishing() || closed.contains(a) || returned.contains(a))
					continue;
				returned.add(a);
				try {
					shadowOf(top).receiveResult(a.getIntent(), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
					more = true;
				} catch (NullPointerException notForResult) {
					// started without asking for a result
				}
				idle();
			}
		}
		return closeFinished();
	}

	/** The home screen's buttons by their images (R.drawable.btn_*), in grid order. */
	public static List<Integer> homeButtons(Activity home) {
		List<Integer> l = new ArrayList<Integer>();
		ViewGroup grid = home.findViewById(R.id.gridview);
		for (int i = 0; i < grid.getChildCount(); i++)
			l.add(shadowOf(((android.widget.ImageView) grid.getChildAt(i)).getDrawable()).getCreatedFromResId());
		return l;
	}

	private static long homeClicked;

	/**
	 * Clicks the home screen's button that shows the image (R.drawable.btn_*), at least 0.65 s after
	 * the previous one, as a user does (the buttons drop a click within 620 ms of the last one).
	 */
	public static void clickHome(Activity home, int image) {
		int i = homeButtons(home).indexOf(image);
		if (i < 0)
			throw new AssertionError("no such button on the home screen");
		waitUntil("the user's pace", () -> System.currentTimeMillis() - homeClicked >= 650, 2000);
		((ViewGroup) home.findViewById(R.id.gridview)).getChildAt(i).performClick();
		homeClicked = System.currentTimeMillis();
		idle();
	}

	/** Clicks the home screen's button with the image and waits for the screen of the class; returns it. */
	public Activity openFromHome(Activity home, int image, Class<? extends Activity> screen) {
		clickHome(home, image);
		waitUntil(screen.getSimpleName(), () -> screen.isInstance(follow()), 20000);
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

	/** The texts of the dialog over the activity, after which the user presses its OK. */
	public static List<String> dismiss(Activity a) {
		return dismiss(dialog(a));
	}

	/** The texts of the dialog, after which the user presses its OK. */
	public static List<String> dismiss(Dialog d) {
		List<String> texts = texts(d.getWindow().getDecorView());
		((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		return texts;
	}

	/** Picks Delete in the screen's menu; returns the texts of the question it asks, answered Yes, and closes the screen. */
	public List<String> delete(Activity detail) {
		menu(detail, detail.getString(R.string.BTN_DELETE));
		List<String> texts = dismiss(dialog());
		closeFinished();
		return texts;
	}

	/** Visible texts under a view, in order. */
	public static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		collect(v, out);
		return out;
	}

	/** Opens the activity's options menu and picks the item with the title, as a user does. */
	public static void menu(Activity a, String title) {
		RoboMenu m = new RoboMenu(a);
		a.onCreateOptionsMenu(m);
		a.onPrepareOptionsMenu(m);
		for (int i = 0; i < m.size(); i++)
			if (title.contentEquals(m.getItem(i).getTitle())) {
				a.onOptionsItemSelected(m.getItem(i));
				idle();
				return;
			}
		throw new AssertionError("no menu item " + title + " on " + a.getClass().getSimpleName());
	}

	/**
	 * Taps the field in the row of a form screen (FormActivity), types the text into its dialog and
	 * presses OK. Input dialogs work through the ManagedDialogs shadow.
	 */
	public static void fill(Activity form, int row, String text) {
		AlertDialog d = tapField(form, row);
		type((EditText) d.findViewById(R.id.forminputfield), text);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Taps the choice field in the row of a form screen, checks the choice and presses OK. */
	public static void choose(Activity form, int row, int choice) {
		AlertDialog d = tapField(form, row);
		ListView lv = d.getListView();
		lv.performItemClick(lv.getAdapter().getView(choice, null, lv), choice, choice);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static AlertDialog tapField(Activity form, int row) {
		ListView list = form.findViewById(R.id.fieldlayout);
		list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
		idle();
		return (AlertDialog) dialog(form);
	}

	/** Taps the row of a list whose texts include the text. */
	public static void tapRow(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (texts(row).contains(text)) {
				list.performItemClick(row, i, list.getAdapter().getItemId(i));
				idle();
				return;
			}
		}
		throw new AssertionError("no row " + text + " in " + texts(list));
	}

	/** Taps a row of the screen's list and returns the screen it opens. */
	public Activity openRow(Activity list, int row) {
		ListView lv = list.findViewById(android.R.id.list);
		lv.performItemClick(lv.getAdapter().getView(row, null, lv), row, row);
		return follow();
	}

	/** The first list view under the activity's window. */
	public static ListView list(Activity a) {
		return first(a.getWindow().getDecorView(), ListView.class);
	}

	/** The first view of the class under v, or null. */
	public static <T extends View> T first(View v, Class<T> cls) {
		if (cls.isInstance(v))
			return cls.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = first(((ViewGroup) v).getChildAt(i), cls);
				if (t != null)
					return t;
			}
		return null;
	}

	/** The visible button under the activity's window drawn with the image. */
	public static Button button(Activity a, int image) {
		Button b = find(a.getWindow().getDecorView(), image);
		if (b == null)
			throw new AssertionError("no button with that image on " + a.getClass().getSimpleName());
		return b;
	}

	private static Button find(View v, int image) {
		if (v.getVisibility() != View.VISIBLE)
			return null;
		if (v instanceof Button && v.getBackground() != null
				&& shadowOf(v.getBackground()).getCreatedFromResId() == image)
			return (Button) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				Button b = find(((ViewGroup) v).getChildAt(i), image);
				if (b != null)
					return b;
			}
		return null;
	}

	/** The text of a TextView of the activity. */
	public static String textOf(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The text of a TextView of the dialog. */
	public static String textOf(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	/** The first visible view of the class under root (not in lists) that shows the text, or null. */
	public static <T extends TextView> T withText(View root, Class<T> cls, String text) {
		if (root == null || root.getVisibility() != View.VISIBLE)
			return null;
		if (cls.isInstance(root) && text.contentEquals(((TextView) root).getText()))
			return cls.cast(root);
		if (root instanceof ViewGroup && !(root instanceof AdapterView))
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T v = withText(((ViewGroup) root).getChildAt(i), cls, text);
				if (v != null)
					return v;
			}
		return null;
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
