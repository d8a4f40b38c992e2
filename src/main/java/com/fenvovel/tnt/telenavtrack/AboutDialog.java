/*
 * Builds the About text from string resources, the current calendar year and the phone number held
 * by the server proxy, then shows it in an alert on the UI thread.
 */
package com.fenvovel.tnt.telenavtrack;

import android.app.Activity;

import com.fenvovel.tnt.R;
import com.fenvovel.tnt.tntserverproxy.Proxy;
import com.fenvovel.tnt.util.Util;

import java.util.Calendar;

public class AboutDialog {

  /**
   * Returns true at once; the text is built and shown inside the posted runnable, which
   * runOnUiThread runs immediately if already on the UI thread.
   */
  public static boolean show(Activity activity) {
    activity.runOnUiThread(new Runnable() {

      public void run() {
        StringBuffer buf = new StringBuffer();
        buf.append(Util.getString(R.string.MSG_ABOUT_SUBHEADING));
        buf.append('\n');
        buf.append(Util.replaceTag(R.string.MSG_ABOUT_COPYRIGHT, Integer.toString(Calendar
            .getInstance().get(Calendar.YEAR))));
        buf.append('\n');
        buf.append(Util.getString(R.string.MSG_ABOUT_VERSION_LABEL)).append(" ");
        buf.append(Util.getString(R.string.MSG_ABOUT_VERSION)).append(" ");
        buf.append(Util.getString(R.string.MSG_ABOUT_BUILD_LABEL)).append(" ");
        buf.append(Util.getString(R.string.MSG_ABOUT_BUILD));
        buf.append('\n');
        buf.append(Util.getString(R.string.MSG_ABOUT_PHONE));
        buf.append(" ").append(Proxy.getInstance().getMin());
        Util.showAlert(Util.getString(R.string.MSG_ABOUT_HEADING), buf.toString(), null);
      }
    });
    return true;
  }
}
