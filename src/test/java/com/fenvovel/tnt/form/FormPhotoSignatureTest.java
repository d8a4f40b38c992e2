/*
 * Two tests of form results that carry a photo and a signature. The first drives the Delivery
 * proof form: Capture opens CameraPVActivity, the test reads the photo from the path in that
 * screen's FILE_PATH_STRING extra, a stroke on the signature pad fills the other field, and after
 * Submit the test checks event 31 at the server against the bytes on disk. It then sets
 * NoBackCamera.none so that Camera.open returns null, and checks that Capture leaves the camera
 * screen open. The second test builds a values tree by hand, saves it through FormHistoryManager,
 * loads it back and serialises it, and compares each stage with assertSameTree.
 */
package com.fenvovel.tnt.form;

import static com.fenvovel.tnt.form.FormDriver.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import com.fenvovel.tnt.AppDriver;
import com.fenvovel.tnt.R;
import com.fenvovel.tnt.datatypes.TxNode;
import com.fenvovel.tnt.util.DataManager;

/**
 * Forms: a photo taken with the app's camera screen and a signature drawn on the pad reach the
 * server with the form, the photo file's bytes with it; a form result keeps its parts through the
 * form history's storage and carries the photo's bytes on the wire.
 */
@RunWith(RobolectricTestRunner.class)
public class FormPhotoSignatureTest {

	@Test
	@Config(shadows = NoBackCamera.class)
	public void photoAndSignatureReachTheServer() throws Exception {
		AppDriver app = new AppDriver();
		Activity form = openTracker(app, openForms(app, app.login(AppDriver.PHONE, AppDriver.PIN)), "Delivery proof");

		Dialog d = tapField(form, "Photo");
		press(d, DialogInterface.BUTTON_NEUTRAL); // Capture
		Activity camera = app.follow();
		assertTrue(camera instanceof CameraPVActivity);
		// This is the file the camera screen writes; its bytes are read after capture so they can
		// be compared with what the server receives.
		String path = camera.getIntent().getStringExtra("FILE_PATH_STRING");
		camera.findViewById(R.id.capture_btn).performClick();
		AppDriver.idle();
		assertTrue(camera.isFinishing());
		// back delivers the camera's result to the form, which must be the screen under it and
		// comes back to the front showing a dialog to confirm.
		assertSame(form, back(app, camera));
		d = AppDriver.dialog(form);
		press(d, DialogInterface.BUTTON_POSITIVE);
		byte[] photo = Files.readAllBytes(new File(path).toPath());

		d = tapField(form, "Signature");
		// The pad is looked up by the numeric view id 20 inside the signature dialog.
		View pad = d.findViewById(20);
		pad.draw(new Canvas(Bitmap.createBitmap(pad.getWidth(), pad.getHeight(), Bitmap.Config.ARGB_8888)));
		long t = SystemClock.uptimeMillis();
		// A down, a move and an up, 10 ms apart from (20,20) to (80,60), give the pad one stroke
		// to record.
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 80, 60, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 80, 60, 0));
		press(d, DialogInterface.BUTTON_POSITIVE);
		String shown = AppDriver.screenText(form);
		assertTrue(shown, shown.contains(" | Image captured | ") && shown.contains(" | Signature captured | "));

		form.findViewById(R.id.btnsubmit).performClick();
		AppDriver.idle();
		// The tracker list that comes back is kept for the no-camera part below.
		Activity trackers = back(app, form);
		AppDriver.waitUntil("the form at the server", () -> !AppDriver.server().events(31).isEmpty(), 20000);
		// The form values sit two levels down in the first event 31: the first child of its first
		// child.
		TxNode values = AppDriver.server().events(31).get(0).childAt(0).childAt(0);
		TxNode photoValue = value(values, 3);
		assertEquals("jpg", photoValue.msgAt(0));
		TxNode file = photoValue.childAt(0);
		// The photo's file node carries -103 as value 0, the file length as value 1, the path as
		// its first message and the file's bytes as binary data.
		assertEquals(-103, file.valueAt(0));
		assertEquals(photo.length, file.valueAt(1));
		assertEquals(path, file.msgAt(0));
		assertArrayEquals(photo, file.binData);
		TxNode signature = value(values, 4);
		assertEquals("bmp", signature.msgAt(0));
		// Bytes 1 to 3 of the signature data read as the ASCII text PNG, although the value's
		// message says bmp.
		assertEquals("PNG", new String(signature.binData, 1, 3, "US-ASCII"));

		// a device without a back-facing camera: the camera screen still opens, Capture does nothing
		NoBackCamera.none = true;
		// With none set, Capture runs through the same dialog path and opens the camera screen
		// again.
		press(tapField(openTracker(app, trackers, "Delivery proof"), "Photo"), DialogInterface.BUTTON_NEUTRAL);
		camera = app.follow();
		((CameraPVActivity) camera).surfaceChanged(((SurfaceView) camera.findViewById(R.id.capture_preview)).getHolder(), 0, 480, 640);
		camera.findViewById(R.id.capture_btn).performClick();
		AppDriver.idle();
		// With no camera, Capture must leave the screen unfinished.
		assertFalse(camera.isFinishing());
	}

	@Test
	public void formResultKeepsItsPartsThroughStorageAndCarriesThePhotoOnTheWire() throws Exception {
		// The photo file is written into the temp image directory so that serialising the tree
		// below can read its bytes back from the path.
		File photo = new File(DataManager.getInstance().getImagePathTemp(), "1700000000000.jpg");
		photo.getParentFile().mkdirs();
		byte[] jpeg = { (byte) 0xff, (byte) 0xd8, 1, 2, 3, (byte) 0xff, (byte) 0xd9 };
		Files.write(photo.toPath(), jpeg);
		// The hand-built values: 602 as value 0, then children for a photo, a signature, a text
		// with an empty, a null and a later message, and a two-level tree.
		TxNode values = node(602);
		TxNode image = node(3, 15);
		// The image node gets a file child holding the length and the path; the test's later
		// checks show that storage keeps only this reference.
		FormManager.addFileDataChild(image, jpeg.length, photo.getPath());
		image.addMsg("jpg");
		values.addChild(image);
		TxNode signature = node(4, 20);
		signature.addMsg("bmp");
		signature.setBinData(new byte[] { (byte) 0x89, 'P', 'N', 'G', 0, -1 });
		values.addChild(signature);
		TxNode text = node(1, 3);
		text.addMsg("");
		// The null message exercises the rule in assertSameTree: after storage it reads back as an
		// empty string.
		text.addMsg(null);
		text.addMsg("after");
		values.addChild(text);
		TxNode tree = node(2, 16);
		TxNode branch = node(0);
		branch.addMsg("Electrical");
		TxNode leaf = node(1);
		leaf.addMsg("Wiring");
		branch.addChild(leaf);
		tree.addChild(branch);
		values.addChild(tree);

		// saved as the form's Save does, read back as History does
		TxNode def = node(87, 602, 0);
		def.addMsg("Delivery proof");
		def.addMsg("602");
		// The definition node, carrying the form's name and id as messages, is wrapped in
		// PlainForm and selected before save is called, in the order the form screen uses.
		FormHistoryManager.getInstance().selectForm(new PlainForm(def));
		FormHistoryManager.getInstance().save("Proof", values);
		// The first child's first child of what load returns is taken as the tree that was just
		// saved.
		TxNode stored = FormHistoryManager.getInstance().load().childAt(0).childAt(0);
		assertSameTree(values, stored);
		// Storage keeps no bytes for the photo, only its file node.
		assertNull(stored.childAt(0).childAt(0).binData); // the photo is stored as its reference

		// getInputStream serialises the stored tree and fromInputStream parses it again; on this
		// path the photo node comes back holding the file's bytes read from disk.
		TxNode wire = TxNode.fromInputStream(null, stored.getInputStream());
		assertSameTree(values, wire);
		assertArrayEquals(jpeg, wire.childAt(0).childAt(0).binData);
	}

	/** Camera.open() as on a device without a back-facing camera while none is set. */
	@Implements(Camera.class)
	public static class NoBackCamera extends ShadowCamera {
		/**
		 * Static and set only by the first test; while it is true, the shadowed open returns null.
		 */
		static boolean none;

		@Implementation
		protected static Camera open() {
			return none ? null : ShadowCamera.open();
		}
	}

	/**
	 * Builds a node whose values are the arguments in order; for example, node(4, 20) has value 0
	 * equal to 4 and value 1 equal to 20.
	 */
	private static TxNode node(long... v) {
		TxNode n = new TxNode();
		for (long x : v)
			n.addValue(x);
		return n;
	}

	/** Same values, messages (a null one reads back as ""), binary data and children, in order. */
	private static void assertSameTree(TxNode expected, TxNode actual) {
		// Recurses child by child; binary data is compared only when the expected node has some,
		// so a node without bytes in the hand-built tree matches whatever the actual node carries.
		assertEquals(expected.getValuesCount(), actual.getValuesCount());
		for (int i = 0; i < expected.getValuesCount(); i++)
			assertEquals(expected.valueAt(i), actual.valueAt(i));
		assertEquals(expected.msgsSize(), actual.msgsSize());
		for (int i = 0; i < expected.msgsSize(); i++)
			assertEquals(expected.msgAt(i) == null ? "" : expected.msgAt(i), actual.msgAt(i));
		if (expected.binData != null)
			assertArrayEquals(expected.binData, actual.binData);
		assertEquals(expected.childrenSize(), actual.childrenSize());
		for (int i = 0; i < expected.childrenSize(); i++)
			assertSameTree(expected.childAt(i), actual.childAt(i));
	}
}
