/*
 * Shows one help topic as an HTML page in a WebView. onCreate reads the topic index from the
 * intent extra keyed by HelpManager.HELP_INDEX and takes the title from that row of
 * HelpManager.RES. refreshContent then builds a new WebView, fills it through drawHtml and
 * installs it as the content view. drawHtml loads the matching asset file through read and wraps
 * it in a page whose CSS uses the theme's default text color and the device's base font size. On a
 * configuration change the content is rebuilt only when Device_Android asks for it.
 */
package com.fenvovel.tnt.help;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.fenvovel.tnt.R;
import com.fenvovel.tnt.devicelayer.Device_Android;
import com.fenvovel.tnt.framework.TntActivity;

import java.io.InputStream;

public class HelpDetailActivity extends TntActivity
{
    int indexSelected;
    WebView webview;

    /**
     * Asset base names, indexed by the same number as the HelpManager.RES rows, so entry order
     * must follow the INDEX_ constants; index 3 loads helptimecarddetail.html.
     */
    String[] help = new String[] { "helphomedetail", "helpmessagedetail", "helpalertdetail", "helptimecarddetail", "helpjobsdetail", "helpwirelessformsdetail", "helplocatedetail",
            "helpnavigationdetail", "helpupdatedetail", "helpoptiondetail", };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        FlurryAgent.logEvent("VISIT_HELP");

        // getExtras() must be non-null, so every caller has to put HELP_INDEX in the intent, as
        // HelpListActivity does.
        indexSelected = getIntent().getExtras().getInt(HelpManager.HELP_INDEX);
        String title = getString(HelpManager.RES[indexSelected][0]);
        setTitle(title);

        refreshContent();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        if (Device_Android.getInstance().isNeedResetHtmlContent())
        {
            refreshContent();
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Turns off the tap filter for this screen.
     */
    @Override
    protected boolean disableTapFilter()
    {
        return true;
    }

    private void refreshContent()
    {
        webview = new WebView(this);
        drawHtml();
        setContentView(webview);
    }

    void drawHtml()
    {
        TextView textView = new TextView(this);
        String url = help[indexSelected] + ".html";
        String html = read(url);
        // toHexString gives the ARGB value without padding, so 0xFF333333 becomes ff333333;
        // keeping the last six characters drops the alpha and leaves 333333 for the CSS color.
        String color = Integer.toHexString(textView.getCurrentTextColor());

        if (color.length() > 6)
        {
            color = color.substring(color.length() - 6);
        }
        // The body size is a percentage, applied against the WebView default font size of 12 set
        // just below.
        int baseFontSize = Device_Android.getInstance().getHtmlBaseFontSize();
        webview.getSettings().setDefaultFontSize(12);
        String s = "body {font-size:" + baseFontSize + "%; color: #" + color + "; }\n ";
        String s1 = "table {font-size:100%; color: #" + color + "; }\n ";
        String s2 = "tr {font-size:100%; color: #" + color + "; }\n ";
        String s3 = "td {font-size:100%; color: #" + color + "; }\n ";

        webview.loadDataWithBaseURL("about:blank", "<html><head><meta name=\"viewport\" content=\"target-densitydpi=device-dpi\" /><style type=\"text/css\">" + s + s1 + s2 + s3
                + "</style></head><body>" + html + "</body></html>", "text/html", "utf-8", "");

    }

    public String read(String url)
    {
        // available() is taken as the whole file size and a single read fills the buffer; on any
        // error the stack trace is printed and null is returned.
        try (InputStream is = getAssets().open(url))
        {
            int lenght = is.available();
            byte[] buffer = new byte[lenght];
            is.read(buffer);

            return new String(buffer, "utf8");
        }
        catch (Throwable throwable)
        {
            throwable.printStackTrace();
        }
        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        menu.add(0, -1, 0, R.string.BTN_ABOUT).setIcon(R.drawable.ic_menu_info_details);
        return true;
    }

    @Override
    public int getHelpId()
    {
        return HelpManager.INDEX_NONE;
    }

}
