/*
 * Gathers static helpers used across the app: turning address nodes into Stop objects, display
 * text or an emptiness check, plus alerts, soft keyboard control, screen metrics, intent
 * launching, device queries and file or byte conversions. Most helpers reach the system through
 * the application object returned by TntApplication.getApp(). Those that show dialogs or start
 * activities go through its current top activity, so one must exist when they are called. The
 * three address helpers share getAddressDetailIndex, which maps a source code to the value and
 * message positions they read. Alerts are posted with runOnUiThread, so they may be called from
 * any thread.
 */
package com.fenvovel.tnt.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.flurry.android.FlurryAgent;
import com.fenvovel.tnt.R;
import com.fenvovel.tnt.TntApplication;
import com.fenvovel.tnt.datatypes.Stop;
import com.fenvovel.tnt.datatypes.TxNode;
import com.fenvovel.tnt.form.FormActivity;
import com.fenvovel.tnt.framework.ITntActivity;
import com.fenvovel.tnt.log.LogUtil;
import com.fenvovel.tnt.ui.FixedSizeAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Util {
    /**
     * Create a Stop from the input address node.
     * 
     * @param source
     *            ADDRESS_FROM_JOB /ADDRESS_FROM_MESSAGE / ADDRESS_FROM_FORM /
     *            ADDRESS_FROM_LOCATE
     * @param addressNode
     *            of the TX_ADDRESS class type
     * @param isForDrive
     *            create driveStop or a stopWithAddressOnly
     * @return the created stop
     */
    public static Stop createStopFromAddressNode(int source,
            TxNode addressNode, boolean isForDrive) {
        // Returned even when the source is unknown or the node is too short, so callers get an
        // empty Stop rather than null.
        final Stop stop = new Stop();
        final int[] indexArray = getAddressDetailIndex(source);
        if (indexArray != null) {
            final int valIndexLat = indexArray[0];
            final int valIndexLon = indexArray[1];
            final int msgsIndexAddressLine1 = indexArray[2];
            final int msgsIndexAddressLine2 = indexArray[3];
            if (addressNode != null
                    && addressNode.getValuesCount() > valIndexLon
                    && addressNode.msgsSize() > msgsIndexAddressLine2) {
                stop.lat = (int) addressNode.valueAt(valIndexLat);
                stop.lon = (int) addressNode.valueAt(valIndexLon);
                // Only a drive stop gets the address text split into fields; otherwise the Stop
                // carries just lat and lon.
                if (isForDrive) {
                    stop.stopType = 0;
                    // address line 1
                    stop.firstLine = addressNode.msgAt(msgsIndexAddressLine1)
                            .trim();
                    // address line 2
                    String addressLine2 = addressNode.msgAt(msgsIndexAddressLine2)
                            .trim();
                    // Example: "Springfield, IL 62701" has its comma at 11, so city is
                    // "Springfield"; the start moves to 13, the next space is at 15, state is "IL"
                    // and zip is "62701".
                    int indexCity = addressLine2.indexOf(',');
                    // The +2 skips the comma and one following space, and the bound ensures at
                    // least one character remains after them; otherwise city, state and zip stay
                    // unset.
                    if (indexCity > 0 && indexCity + 2 < addressLine2.length()) {
                        stop.city = addressLine2.substring(0, indexCity).trim();
                        indexCity = indexCity + 2;
                        // The first space after the state marks where the zip begins; with no
                        // space the whole remainder becomes the state.
                        int indexState = addressLine2.indexOf(' ', indexCity);
                        if (indexState > 0) {
                            stop.state = addressLine2.substring(indexCity, indexState)
                                    .trim();
                            stop.zip = addressLine2.substring(indexState).trim();
                        } else {
                            stop.state = addressLine2.substring(indexCity).trim();
                        }
                    }
                    stop.stopId = "-1";
                }
            }
        }
        return stop;
    }

    /**
     * @param source
     * @return array[0]: lat; array[1]; lon; array[2]: msg addr 1; array[3]: msg
     *         addr 2. index
     */
    private static int[] getAddressDetailIndex(int source) {
        // These starting values are never returned as they are: every matched case reassigns all
        // four, and any other source returns null.
        int valIndexLat = 0;
        int valIndexLon = 1;
        int msgsIndexAddressLine1 = 0;
        int msgsIndexAddressLine2 = 1;

        switch (source) {
        case ADDRESS_FROM_JOB:
        case ADDRESS_FROM_MESSAGE:
        case ADDRESS_FROM_FORM:
            // Job, message and form nodes keep the coordinates at value positions 3 and 4 and the
            // two address lines at message positions 1 and 2.
            valIndexLat = 3;
            valIndexLon = 4;
            msgsIndexAddressLine1 = 1;
            msgsIndexAddressLine2 = 2;
            break;
        case ADDRESS_FROM_LOCATE:
            msgsIndexAddressLine1 = 1;
            msgsIndexAddressLine2 = 2;
            // Locate nodes read the coordinates from value positions 1 and 2, the same numbers as
            // their message positions.
            valIndexLat = msgsIndexAddressLine1;
            valIndexLon = msgsIndexAddressLine2;
            break;
        default:
            // Callers treat null as an unknown source: createStopFromAddressNode gives an empty
            // Stop, composeAddressString gives "" and isAnEmptyAddress gives true.
            return null;
        }
        return new int[] { valIndexLat, valIndexLon, msgsIndexAddressLine1,
                msgsIndexAddressLine2 };
    }

    /**
     * Builds the address text for display.
     * 
     * @param source
     *            ADDRESS_FROM_JOB /ADDRESS_FROM_MESSAGE / ADDRESS_FROM_FORM /
     *            ADDRESS_FROM_LOCATE
     * @param addressNode
     * @return a formatted string for address display.
     */
    public static String composeAddressString(int source, TxNode addressNode) {
        final int[] indexArray = getAddressDetailIndex(source);
        if (indexArray == null)
            return "";
        final int msgsIndexAddressLine1 = indexArray[2];
        final int msgsIndexAddressLine2 = indexArray[3];
        // Only the message count is checked here, because the coordinates are never read for
        // display.
        if (addressNode == null
                || addressNode.msgsSize() <= msgsIndexAddressLine2) {
            return "";
        }
        StringBuffer buffer = new StringBuffer();
        buffer.append(addressNode.msgAt(msgsIndexAddressLine1).trim());
        String addressLine2 = addressNode.msgAt(msgsIndexAddressLine2);
        addressLine2 = addressLine2.trim();
        // A second line that is blank or just a lone comma is dropped; for example "12 Main St"
        // with "," gives "12 Main St" with no newline.
        if (!addressLine2.equals("") && !addressLine2.equals(",")) {
            buffer.append(NEW_LINE);
            buffer.append(addressLine2);
        }
        return buffer.toString().trim();
    }

    /**
     * This method is to check whether the input addressNode is a empty Address.
     * 
     * @param source
     *            ADDRESS_FROM_JOB /ADDRESS_FROM_MESSAGE / ADDRESS_FROM_FORM /
     *            ADDRESS_FROM_LOCATE
     * @param addressNode
     * @return true: Address is null,values as empty, msgs as empty. false:
     *         otherwise.
     */
    public static boolean isAnEmptyAddress(int source, TxNode addressNode) {
        final int[] indexArray = getAddressDetailIndex(source);
        if (indexArray == null)
            return true;
        final int valIndexLat = indexArray[0];
        final int valIndexLon = indexArray[1];
        final int msgsIndexAddressLine1 = indexArray[2];
        final int msgsIndexAddressLine2 = indexArray[3];
        // A node with too few values or messages for this source counts as empty, the same as
        // null.
        if (addressNode == null
                || addressNode.getValuesCount() <= valIndexLon
                || addressNode.msgsSize() <= msgsIndexAddressLine2)
            return true;
        // Any non-zero coordinate or any non-blank line makes the address non-empty; only all four
        // empty reaches true.
        if (addressNode.valueAt(valIndexLat) != 0
                || addressNode.valueAt(valIndexLon) != 0
                || addressNode.msgAt(msgsIndexAddressLine1).trim().length() != 0
                || addressNode.msgAt(msgsIndexAddressLine2).trim().length() != 0)
            return false;
        return true;
    }

    /**
     * Wraps each line in underline tags, puts line breaks between the lines, then converts the
     * markup to a Spanned.
     */
    public static Spanned addUnderLine(String string) {
        Spanned spanned;
        // Null or blank input yields an empty Spanned instead of null.
        if (string == null || string.trim().length() == 0)
            spanned = Html.fromHtml("");
        else {
            string = string.trim();
            StringBuffer buffer = new StringBuffer(HTML_UNDERLINE_BEGIN);
            int index = string.indexOf(NEW_LINE);
            // Example: "a\nb" builds "<u>a</u><br /><u>b</u>". Each pass copies the text before
            // the newline and then continues with the remainder.
            while (index >= 0) {
                buffer.append(string.substring(0, index));
                buffer.append(HTML_UNDERLINE_END);
                buffer.append(HTML_NEW_LINE);
                buffer.append(HTML_UNDERLINE_BEGIN);
                string = string.substring(index + 1);
                index = string.indexOf(NEW_LINE);
            }
            buffer.append(string);
            buffer.append(HTML_UNDERLINE_END);
            spanned = Html.fromHtml(buffer.toString());
        }
        return spanned;
    }

    /**
     * This method will try to launch the URL in a browser
     * 
     * @param requestURL
     *            URL to be launched in a Browser
     * @param context
     *            calling context.
     */
    public static void invokeBrowser(String requestURL, Context context) {
        if (requestURL != null) {
            requestURL = requestURL.trim();
            // Only http and https URLs are opened; anything else, including an empty string, is
            // ignored without any message.
            if (requestURL.length() > 0
                    && (requestURL.startsWith("http://") || requestURL.startsWith("https://"))) {
                final Intent intent = new Intent("android.intent.action.VIEW");
                final Uri uri = Uri.parse(requestURL);
                intent.setData(uri);
                context.startActivity(intent);
            }
        }
    }

    public static boolean makePhoneCall(String phoneNumber) {
        boolean success;
        // Numbers that fail the ten-digit pattern are rejected without starting any activity.
        if (!isPhoneNumberValid(phoneNumber))
            success = false;
        else {
            // ACTION_CALL dials straight away instead of opening the dialer. Because it is started
            // from the application context, it needs FLAG_ACTIVITY_NEW_TASK.
            final Intent intent = new Intent(Intent.ACTION_CALL,
                    Uri.parse("tel:" + phoneNumber));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            TntApplication.getApp().startActivity(intent);
            success = true;
        }
        return success;
    }

    private static boolean isPhoneNumberValid(String phoneNumber) {
        // Accepts exactly ten digits grouped 3, 3 and 4, with optional parentheses around the
        // first group and an optional dash or space between groups. "(415) 555-1234",
        // "415-555-1234" and "4155551234" match; "+14155551234" does not.
        final String regex = "^\\(?(\\d{3})\\)?[- ]?(\\d{3})[- ]?(\\d{4})$";
        final Pattern pattern = Pattern.compile(regex);
        final Matcher matcher = pattern.matcher(phoneNumber);
        return matcher.matches();
    }

    /**
     * Finds the index of the child node whose value at the given place equals
     * the given value.
     * 
     * @param node
     *            The node to be looked
     * @param id
     *            Id to be searched in the node list.
     * @param place
     *            The index value to be searched on the node list.
     * @return The node index that maps with the index value on the tx node
     *         list.
     */
    public static int findChildIndex(TxNode node, long id, int place) {
        // Returns the index of the first child whose value at place equals id, or -1 when there
        // is none or node is null.
        int index = -1;
        if (node != null) {
            for (int i = 0; i < node.childrenSize(); i++) {
                TxNode n = node.childAt(i);
                if (n.valueAt(place) == id) {
                    index = i;
                    break;
                }
            }
        }
        return index;
    }

    public static byte[] bitmap2Bytes(Bitmap bm) {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 does not change the output.
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return baos.toByteArray();
    }

    public static Bitmap bytes2Bitmap(byte[] b) {
        // Null or empty input returns null without calling the decoder.
        if ((b == null) || (b.length == 0)) {
            return null;
        }
        return BitmapFactory.decodeByteArray(b, 0, b.length);
    }

    public static String getMonth(int month) {
        // The index is zero-based: 0 gives "Jan" and 11 gives "Dec", and anything outside 0 to 11
        // throws ArrayIndexOutOfBoundsException.
        String[] monthNames = { "Jan", "Feb", "Mar", "Apr", "May", "June",
                "July", "Aug", "Sept", "Oct", "Nov", "Dec" };
        return monthNames[month];

    }

    /**
     * Copy form source file to target file.
     * 
     * @param in
     *            The source file.
     * @param out
     *            The target file.
     * @throws Exception
     *             IOException happens when copy the file.
     */
    public static void copyFile(final File in, final File out) throws Exception {
        // The input stream is opened before the try, so a failure there leaves nothing to close.
        // Once it is open, the finally block closes it even if the output file cannot be created.
        final FileInputStream fis = new FileInputStream(in);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(out);
            final byte[] buf = new byte[1024];
            int i = 0;
            // Copies in 1 KB chunks until read returns -1 at end of file, and writes only the
            // bytes actually read.
            while ((i = fis.read(buf)) != -1) {
                fos.write(buf, 0, i);
            }
        } catch (final Exception e) {
            throw e;
        } finally {
            if (fis != null)
                fis.close();
            if (fos != null)
                fos.close();
        }
    }

    /**
     * Convert a file to byte[].
     * 
     * @param in
     *            the input file.
     * @return the file content.
     * @throws Exception
     */
    public static byte[] file2binary(final File in) throws Exception {
        byte[] out;
        final FileInputStream fis = new FileInputStream(in);
        try {
            // The buffer is sized from the file length taken at this moment.
            out = new byte[(int) in.length()];
            int offset = 0;
            int i = 0;
            // The loop is needed because one read may return fewer bytes than requested; it stops
            // when the buffer is full or read reports end of file.
            while (offset < out.length
                    && (i = fis.read(out, offset, out.length - offset)) != -1) {
                offset += i;
            }
        } catch (final Exception e) {
            throw e;
        } finally {
            if (fis != null)
                fis.close();
        }
        return out;
    }

    /**
     * Will hide the soft keyboard from the screen if the soft key board is
     * visible. The above Activity must has the parameter
     * windowSoftInputMode="adjustResize|stateHidden" in the manifest file
     * 
     * @param aboveActivity
     *            The activity, it's view will be used to retrieve the input
     *            method manager.
     */
    public static void hideKeySoftInput(Activity aboveActivity) {
        // A focused view supplies the window token; with no focus the call does nothing.
        if (aboveActivity.getCurrentFocus() != null) {
            final InputMethodManager imm = (InputMethodManager) aboveActivity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // HIDE_NOT_ALWAYS hides the keyboard unless it was shown with SHOW_FORCED.
            imm.hideSoftInputFromWindow(
                    aboveActivity.getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Will show the soft keyboard on the screen. The above Activity must has
     * the parameter windowSoftInputMode="adjustResize|stateHidden" in the
     * manifest file
     * 
     * @param aboveActivity
     *            The activity, it's view will be used to retrieve the input
     *            method manager.
     */

    public static void showKeySoftInput(Activity aboveActivity) {
        // Nothing happens when no view has focus, because the keyboard is requested for the
        // focused view.
        if (aboveActivity.getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) aboveActivity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(aboveActivity.getCurrentFocus(), 0);
        }
    }

    public static String replaceTag(int res, String value) {
        String string = getString(res);
        // Only the first '%' is replaced, so "% stops left" with "3" becomes "3 stops left"; a
        // string without '%' comes back unchanged.
        int index = string.indexOf('%');
        if (index != -1) {
            StringBuffer buffer = new StringBuffer(string.substring(0, index))
                    .append(value).append(string.substring(index + 1));
            string = buffer.toString();
        }
        return string;
    }

    public static String formatPhoneNumber(String plain) {
        String formatted;
        // Null or empty input yields an empty string, not null.
        if (plain == null || plain.length() < 1) {
            formatted = new String();
        } else {
            final StringBuilder b = new StringBuilder();
            for (int idx = 0; idx < plain.length(); ++idx) {
                // Example: "4155551234" becomes "(415) 555-1234". "41" stays "41" because the
                // parenthesis needs at least three characters, and "415" becomes "(415) ".
                // Characters past the sixth are appended after the dash.
                if (idx == 0 && plain.length() >= 3) {
                    b.append("(");
                }
                b.append(plain.charAt(idx));
                if (idx == 2) {
                    b.append(") ");
                }
                if (idx == 5) {
                    b.append("-");
                }
            }
            formatted = b.toString();
        }
        return formatted;
    }

    public static String getPhoneNumber() {
        String ptn;
        try {
            final TelephonyManager mTelephonyMgr = (TelephonyManager) TntApplication
                    .getApp().getSystemService(Context.TELEPHONY_SERVICE);
            ptn = mTelephonyMgr.getLine1Number();
            // Keeps the last ten characters, so "+14155551234" becomes "4155551234"; shorter
            // values and null pass through.
            if (ptn != null && ptn.length() > 10) {
                ptn = ptn.substring(ptn.length() - 10);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            ptn = null;
        }
        return ptn;
    }

    public static void openURL(final String url) {
        // Goes through launchIntent, so the URL opens from the top activity with
        // FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET added.
        launchIntent(Intent.ACTION_VIEW, url);
    }

    public static boolean isPackageAvailable(final String pkgName) {
        final PackageManager packageManager = TntApplication.getApp()
                .getPackageManager();
        // The string is used as an intent action. The result is true when at least one activity
        // with the default category resolves it.
        final List<ResolveInfo> list = packageManager.queryIntentActivities(
                new Intent(pkgName), PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    public static int getMatchStringCnt(String src, String find) {
        int c = 0;
        if (src != null && find != null) {
            // Starts at -1 because indexOf treats a negative start as 0. Moving one past each hit
            // counts overlapping matches, so "aaa" with "aa" gives 2; a null argument gives 0.
            int idx = -1;
            while ((idx = src.indexOf(find, idx)) > -1) {
                ++idx;
                ++c;
            }
        }
        return c;
    }

    public static void showAlert(final String title, final String alert,
            final DialogInterface.OnClickListener okListener,
            final DialogInterface.OnDismissListener dismissListener) {
        // The top activity is captured when the call is made. Building and showing the dialog is
        // posted to its UI thread, so callers on other threads can use this.
        final Activity activity = TntApplication.getApp().getTopActivity()
                .getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog alertDialog = new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setPositiveButton(R.string.BTN_OK, okListener)
                        .setMessage(alert).create();
                alertDialog.setOnDismissListener(dismissListener);
                alertDialog.show();
            }
        });
    }

    /**
     * The shorter showAlert overloads and showError all funnel into the four-argument version with
     * no dismiss listener.
     */
    public static void showAlert(final String title, final String alert,
            final DialogInterface.OnClickListener okListener) {
        showAlert(title, alert, okListener, null);
    }

    public static void showAlert(final String alert,
            final DialogInterface.OnClickListener okListener) {
        showAlert(null, alert, okListener);
    }

    public static void showAlert(final int resId,
            final DialogInterface.OnClickListener okListener) {
        showAlert(null, getString(resId), okListener);
    }

    public static void showError(final String alert) {
        // Uses the error title resource; with a null listener the OK button only closes the
        // dialog.
        showAlert(getString(R.string.TITLE_ERROR), alert, null);
    }

    public static void showAlert(final String alert) {
        showAlert(alert, null);
    }

    public static void showAlert(final int resId) {
        showAlert(getString(resId));
    }

    public static void showConfirmAlert(final int resId,
            final DialogInterface.OnClickListener okListener) {
        // The top activity is looked up again inside the runnable, so the dialog attaches to
        // whichever activity is on top when it runs.
        TntApplication.getApp().getTopActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FixedSizeAlertDialog .makeBuilder(resId, TntApplication.getApp().getTopActivity().getActivity())
                        .setPositiveButton(R.string.BTN_YES, okListener)
                        .setNegativeButton(R.string.BTN_NO, null).show();
            }
        });
    }

    public static void vibrate(long milliseconds) {
        ((Vibrator) ((Activity) TntApplication.getApp().getTopActivity())
                .getSystemService(Context.VIBRATOR_SERVICE)).vibrate(milliseconds);
    }

    public static int getScreenWidth() {
        WindowManager wm = (WindowManager) TntApplication.getApp()
                .getApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Display.getWidth reports the size in the current orientation, so width and height swap
        // when the device rotates.
        int width = display.getWidth();
        return width;
    }

    public static int getScreenHeight() {
        WindowManager wm = (WindowManager) TntApplication.getApp()
                .getApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int height = display.getHeight();
        return height;
    }

    public static int getPortraitWidth() {
        int wid = getScreenWidth();
        int hei = getScreenHeight();
        // Returns the smaller side, which is the width when the device is upright; 1920 by 1080
        // gives 1080 in either orientation.
        return wid <= hei ? wid : hei;
    }

    public static int getRotation() {
        WindowManager wm = (WindowManager) TntApplication.getApp()
                .getApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // The result is one of the Surface.ROTATION_* constants.
        return display.getRotation();
    }

    public static String getString(final int resId) {
        String string;
        try {
            // A missing resource yields a visible placeholder containing the id, so callers get
            // text instead of an exception.
            string = TntApplication.getApp().getString(resId);
        } catch (Throwable e) {
            string = "Error get str:" + resId;
        }
        return string;
    }

    public static int getColor(final int resId) {
        return TntApplication.getApp().getResources().getColor(resId);
    }

    @SuppressWarnings("deprecation")
    public static int getScreenDPI() {
        final DisplayMetrics outMetrics = new DisplayMetrics();
        ((WindowManager) TntApplication.getApp()
                .getApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                .getMetrics(outMetrics);
        // densityDpi is a bucket value such as 160 or 320; getScreenDensity returns the matching
        // scale, 1.0 and 2.0 for those.
        return outMetrics.densityDpi;
    }

    @SuppressWarnings("deprecation")
    public static float getScreenDensity() {
        final DisplayMetrics outMetrics = new DisplayMetrics();
        ((WindowManager) TntApplication.getApp()
                .getApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                .getMetrics(outMetrics);
        return outMetrics.density;
    }

    public static void ensureMediaVolume() {
        final AudioManager audioManager = (AudioManager) TntApplication.getApp()
                .getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            // Raises media volume to half its maximum when it is lower and never lowers it; with a
            // maximum of 15 the target is 7 by integer division. Flag 0 changes the volume without
            // showing volume UI.
            final int currentVolume = audioManager
                    .getStreamVolume(AudioManager.STREAM_MUSIC);
            final int needVolume = audioManager
                    .getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2;
            if (currentVolume < needVolume)
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                        needVolume, 0);
        }
    }

    public static void killTN() {
        final ActivityManager activityManager = (ActivityManager) TntApplication
                .getApp().getSystemService(
                        Context.ACTIVITY_SERVICE);

        // Kills every listed process whose name starts with the hard-coded prefix; a failure on
        // one is printed and the loop continues.
        final List<ActivityManager.RunningAppProcessInfo> runningProcess = activityManager
                .getRunningAppProcesses();
        for (final ActivityManager.RunningAppProcessInfo process : runningProcess) {
            if (process.processName != null
                    && process.processName.startsWith("com.fenvovel.app.android")) {
                try {
                    android.os.Process.killProcess(process.pid);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static boolean isGpsEnable() {
        LocationManager manager = (LocationManager) TntApplication.getApp()
                .getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE);

        // Checks only the GPS provider; network-based location is not considered.
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static boolean isOutOfCoverage() {
        // Starts as out of coverage. It becomes false only when an active network exists, is
        // available and is connected; a missing context or service also counts as out of coverage.
        boolean res = true;
        Context context = TntApplication.getApp().getApplicationContext();
        if (context != null) {
            final ConnectivityManager cvm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cvm != null) {
                final NetworkInfo info = cvm.getActiveNetworkInfo();
                if (info != null && info.isAvailable() && info.isConnected()) {
                    res = false;
                }
            }
        }
        return res;
    }

    /**
     * Launches the location settings panel, falling back to the general
     * settings panel if it is not available.
     * 
     * @param activity
     */
    public static void launchGpsSetting(final Activity activity) {
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            intent.setAction(android.provider.Settings.ACTION_SETTINGS);
            // If the general settings screen cannot start either, the exception is swallowed and
            // nothing opens.
            try {
                activity.startActivity(intent);
            } catch (Exception e1) {
            }
        }
    }

    public static byte[] txNode2ByteArray(TxNode node) {
        byte[] tnData;
        try {
            // Serialisation failures are printed and turned into null, so callers must check the
            // result.
            tnData = TxNode.toByteArray(node);
        } catch (Throwable e) {
            e.printStackTrace();
            tnData = null;
        }
        return tnData;
    }

    public static TxNode byteArray2TxNode(byte[] data) {
        TxNode node = null;
        try {
            // Parses from offset 0; any exception is printed and null is returned.
            node = TxNode.fromByteArray(data, 0);
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return node;
    }

    public static TxNode getTxNode(final Intent intent, final String key) {
        // Reads the extra stored under key as bytes and parses it back into a node through
        // byteArray2TxNode.
        return byteArray2TxNode(intent.getByteArrayExtra(key));
    }

    public static void startFormActivity(final Activity activity) {
        final Intent intent = new Intent(activity, FormActivity.class);
        // The request code lets the calling activity recognise the form's result in
        // onActivityResult; the form visit is logged after the launch is requested.
        activity.startActivityForResult(intent, ITntActivity.REQUESTCODE_FORM_RESULT);

        LogUtil.addFormLog(activity);
    }

    public static void addInvokeFormLog(final String from) {
        Map<String, String> info = new HashMap<String, String>();
        info.put("req_from", from);
        // Sends the caller name under req_from with the VISIT_DATATRACKER event to the Flurry
        // analytics agent.
        FlurryAgent
                .logEvent("VISIT_DATATRACKER", info);
    }

    public static String getAppVersionName() {
        // "Unknown" is returned when the package info cannot be read.
        String version = "Unknown";
        try {
            PackageInfo pinfo = TntApplication
                    .getApp()
                    .getPackageManager()
                    .getPackageInfo(Util.getPkgName(),
                            0);
            version = pinfo.versionName;
        } catch (Exception e) {

        }
        return version;
    }

    public static float getFontSize(final float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value,
                TntApplication.getApp().getResources().getDisplayMetrics());
    }

    /**
     * @return Android id, null if can't get the Android id succeed.
     */
    public static String getAndroidId() {
        String id = null;
        final Uri URI = Uri.parse("content://com.google.android.gsf.gservices");
        final String[] params = { "android_id" };
        // The one-element array is passed as selection arguments, with no projection or selection;
        // the id is expected in the second column.
        final Cursor c = getResolver().query(URI, null, null, params, null);

        // Falls back to Settings.Secure when the query returns no cursor, no rows or fewer than
        // two columns.
        if (c == null || !c.moveToFirst() || c.getColumnCount() < 2) {
            id = Settings.Secure.getString(getResolver(), "android_id");
        } else {
            try {
                // The value is parsed as a decimal long and returned in hex, so "255" gives "ff";
                // unparsable text leaves the result null.
                id = Long.toHexString(Long.parseLong(c.getString(1)));
            } catch (NumberFormatException ex) {
            }
        }
        // The cursor is closed on both paths, after the id has been read.
        if (c != null)
            c.close();
        return id;
    }

    public static int getAppVersion() {
        // 0 is returned when the version code cannot be read.
        int v = 0;
        try {
            v = TntApplication.getApp().getPackageManager()
                    .getPackageInfo(Util.getPkgName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {

        }
        return v;
    }

    public static ContentResolver getResolver() {
        return TntApplication.getApp().getContentResolver();
    }

    public static String getPkgName() {
        return TntApplication.getApp().getPackageName();
    }

    public static void launchIntent(final Intent intent) {
        if (intent != null) {
            try {
                // Starts from the current top activity, so no new-task flag is needed; a missing
                // handler is printed rather than thrown.
                final Activity activity = TntApplication.getApp().getTopActivity()
                        .getActivity();
                activity.startActivity(intent);
            } catch (final ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    public static void launchIntent(final Intent intent, final int flag) {
        if (intent != null) {
            // The flag is added to the caller's own intent object, so it stays set after the call.
            intent.addFlags(flag);
            launchIntent(intent);
        }
    }

    public static void launchIntent(final String action, final String uri) {
        final Intent intent = new Intent(action, Uri.parse(uri));
        // FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET marks the launched activity to be cleared when the
        // task is reset from the launcher.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        launchIntent(intent);
    }

    /**
     * Checks whether the input version string consists of five dot-separated
     * numeric parts.
     * 
     * @param version
     *            The input version String
     * @return <b>true</b> If the version matches <br>
     *         <b>false</b> otherwise
     */
    private static boolean isForceUpgrade(final String version) {
        final String VERSION_PATTERN = "^(\\d+)((\\.\\d+){4})$";

        final Pattern p = Pattern.compile(VERSION_PATTERN);
        final Matcher matcher = p.matcher(version);

        return matcher.matches();
    }

    /**
     * Separator placed between address lines by composeAddressString and split on by addUnderLine.
     */
    public static final char NEW_LINE = '\n';

    /**
     * Source codes for the address helpers: job, message and form share one index layout, and
     * locate has another.
     */
    public static final byte ADDRESS_FROM_JOB = 0;

    public static final byte ADDRESS_FROM_MESSAGE = 1;

    public static final byte ADDRESS_FROM_FORM = 2;

    public static final byte ADDRESS_FROM_LOCATE = 3;

    /**
     * Markup pieces that addUnderLine assembles before Html.fromHtml parses them.
     */
    private static final String HTML_UNDERLINE_BEGIN = "<u>";

    private static final String HTML_UNDERLINE_END = "</u>";

    private static final String HTML_NEW_LINE = "<br />";

    public static final String WHITE_SPACE = " ";
}
