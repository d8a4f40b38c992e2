/*
 * Checks, at most once a day, whether the market lists a build the installed app must be forced to
 * take. startCheck stamps the check time in shared preferences and starts GetAppVersionTask. The
 * task's background step logs into a market session and returns the text of the first app found
 * for this package. onPostExecute parses version and versionCode out of that text and compares
 * them with the installed build through TntVersion.canForceUpgradeTo. When an upgrade is due, it
 * hands ActivityCallback a callback that shows ForceUpgradeDialog; the dialog's button, like
 * ForceUpgradeActivity, uses doUpgrade to open the market details page.
 */
package com.fenvovel.tnt.upgrade;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;

import com.flurry.android.FlurryAgent;
import com.gc.android.market.api.MarketSession;
import com.gc.android.market.api.model.Market;
import com.fenvovel.tnt.R;
import com.fenvovel.tnt.TntApplication;
import com.fenvovel.tnt.framework.ActivityCallback;
import com.fenvovel.tnt.telenavtrack.FenvoVelTrack;
import com.fenvovel.tnt.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UpgradeManager {
    public static final String TV_MARKET_LIST_URI = "market://search?q=pname:";

    public static final String TV_MARKET_DETIAL_URI = "market://details?id=";

    /**
     * Created once at class load and returned by getInstance.
     */
    private static UpgradeManager upgradeManager = new UpgradeManager();

    private final String UPGRADE_REMIND_SHARE = "REMIND_TIME_SHARE";
    private final String KEY_NO_REMIND = "KEY_NO_REMIND";
    private final String KEY_LATER_TIME = "KEY_LATER_TIME";
    private final String EMAIL = "market-account@example.com";
    private final String PAWD = "PASSWORD_PLACEHOLDER";

    public static UpgradeManager getInstance() {
        return upgradeManager;
    }

    /**
     * The time is stored before the task runs, so a failed lookup also waits a full day. On first
     * run the stored default of 0 makes the gap large enough to check. 1000*60*60*24 is 86,400,000
     * ms, which fits in an int.
     */
    public void startCheck() {
        long lasUpgTime = TntApplication.getApp().getSharedPreferences(UPGRADE_REMIND_SHARE, 0)
                .getLong(KEY_LATER_TIME, 0);
        long nowTime = System.currentTimeMillis();
        if (nowTime - lasUpgTime >= 1000 * 60 * 60 * 24) {// Remind again after one day
            TntApplication.getApp().getSharedPreferences(UPGRADE_REMIND_SHARE, 0).edit()
                    .putLong(KEY_LATER_TIME, nowTime).commit();
            new GetAppVersionTask().execute();
        }
    }

    /**
     * Returns the first result's text, or "" when no app is found or any step throws. It performs
     * a network login, so it runs only from doInBackground.
     */
    private String checkAppInfo(String username, String password) {
        String ret = "";

        try {
            final boolean debug = false;
            final MarketSession session = new MarketSession(debug);
            List<Object> apps = new ArrayList<Object>();

            System.out.println("Login...");
            session.login(username, password, Util.getAndroidId());
            System.out.println("Login done");

            // Asks for up to 10 free apps from index 0 without extended info; only the first is
            // used.
            final Market.AppsRequest appsRequest = Market.AppsRequest.newBuilder()
                    .setQuery("pname:" + Util.getPkgName()) // We use package name as a search token
                    .setStartIndex(0).setEntriesCount(10).setWithExtendedInfo(false)
                    .setViewType(Market.AppsRequest.ViewType.FREE).build();

            apps.addAll(session.queryApp(appsRequest));

            if (apps.size() > 0) {
                ret = apps.get(0).toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    private static final String VERSION_CODE_FLAG = "versionCode";
    private static final String VERSION_FLAG = "version";

    /**
     * Returns null when the text has no version line. The text must be non-null because
     * parseKeyValuePair calls indexOf on it.
     */
    public static String getVersion(String info) {
        HashMap<String, String> map = parseKeyValuePair(info);
        if (map == null || map.size() == 0 || map.get(VERSION_FLAG) == null) {
            return null;
        } else {
            return map.get(VERSION_FLAG);
        }
    }

    /**
     * Same lookup for versionCode. The value comes back as text and is parsed later by the caller.
     */
    public static String getVersionCode(String info) {
        HashMap<String, String> map = parseKeyValuePair(info);
        if (map == null || map.size() == 0 || map.get(VERSION_CODE_FLAG) == null) {
            return null;
        } else {
            return map.get(VERSION_CODE_FLAG);
        }
    }

    // Collects "key: value" pairs from the lines after the first line break
    public static HashMap<String, String> parseKeyValuePair(String str) {
        HashMap<String, String> map = new HashMap<String, String>();
        String sub = "";
        // Each slice runs from one newline to the next. Splitting on ":" keeps only lines with
        // exactly one colon, and trimming strips the newline and spaces. So "App\nversion:
        // 1.2\nversionCode: 7" yields version=1.2 and versionCode=7, while "url: a:b" is dropped.
        int start_index = str.indexOf('\n');
        while (start_index != -1) {
            int end_index = str.indexOf('\n', start_index + 1);
            if (end_index != -1) {
                sub = str.substring(start_index, end_index);
            } else {
                sub = str.substring(start_index);
            }
            String[] keyvalue = sub.split(":");
            if (keyvalue != null && keyvalue.length == 2) {
                map.put(keyvalue[0].trim(), keyvalue[1].trim());
            }
            // The next search starts at the end of the current slice, which is the next newline.
            // After the last slice it starts at str.length(), returns -1 and ends the loop.
            start_index = str.indexOf('\n', start_index + sub.length());
        }
        return map;
    }

    class GetAppVersionTask extends AsyncTask<Void, Void, String> {
        @Override
        public String doInBackground(Void... params) {
            return checkAppInfo(EMAIL, PAWD);
        }

        @Override
        public void onPostExecute(String result) {
            // The empty string from checkAppInfo stops here, so a failed lookup shows nothing.
            if (result == null || result.length() == 0) {
                return;
            }
            try {
                HashMap<String, String> map = parseKeyValuePair(result);
                if (map.get(VERSION_CODE_FLAG) == null || map.get(VERSION_FLAG) == null) {
                    return;
                }
                final String local_version = Util.getAppVersionName();
                final String latest_version = map.get(VERSION_FLAG);

                final int local_version_code = Util.getAppVersion();
                // parseInt throws on a non-numeric code; the catch below absorbs it and no dialog
                // appears.
                final int latest_version_code = Integer.parseInt(map.get(VERSION_CODE_FLAG));

                String temp_latestVersion = latest_version;
                // Strips one pair of surrounding double quotes, so both TntVersion's pattern and
                // the dialog text see the bare name. Values of two characters or fewer are left as
                // they are.
                if (temp_latestVersion != null && temp_latestVersion.length() > 2
                        && temp_latestVersion.startsWith("\"") && temp_latestVersion.endsWith("\"")) {
                    temp_latestVersion = temp_latestVersion.substring(1,
                            temp_latestVersion.length() - 1);
                }
                final String shown_latestVersion = temp_latestVersion;
                TntVersion local = new TntVersion(local_version_code, local_version);
                final TntVersion latest = new TntVersion(latest_version_code, temp_latestVersion);
                // Only a target that TntVersion treats as a forced upgrade gets past this point.
                if (!local.canForceUpgradeTo(latest)) {
                    return;
                }

                // Same steps as ForceUpgradeActivity's button: log the request, open the market
                // page, shut down the tracker.
                final View.OnClickListener upgradeListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FlurryAgent.logEvent("FORCE_UPGRADE_REQUEST");
                        UpgradeManager.doUpgrade();
                        FenvoVelTrack.getInstance().shutdown();
                    }
                };

                // Nothing is shown yet; ActivityCallback holds this callback. When onCall runs, it
                // builds the dialog on whichever activity is on top at that moment.
                ActivityCallback.getInstance().setCallback(new ActivityCallback.IActivityCallback() {
                    public void onCall() {
                        Activity context = TntApplication.getApp().getTopActivity().getActivity();
                        final ForceUpgradeDialog dialog = new ForceUpgradeDialog(context);
                        dialog.setTitle(R.string.TITLE_UPGRADE);
                        StringBuffer sb = new StringBuffer();
                        // The message holds, one per line: the upgrade text, the current-version
                        // label, the installed name, the latest-version label and the unquoted
                        // latest name.
                        sb.append(context.getString(R.string.MSG_UPGRADE_CONTEXT)).append("\n")
                                .append(context.getString(R.string.MSG_CURRENT_VERSION))
                                .append("\n").append(Util.getAppVersionName())
                                .append("\n")
                                .append(context.getString(R.string.latest_version_prompt))
                                .append("\n").append(shown_latestVersion);
                        dialog.setText(sb.toString());
                        dialog.setButton(R.string.upgrade_now, upgradeListener);
                        // Declining, including Back through the key listener, logs a cancel event
                        // and takes the same shutdown path as upgrading.
                        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                FlurryAgent.logEvent("FORCE_UPGRADE_CANCEL");
                                FenvoVelTrack.getInstance().shutdown();
                            }
                        });
                        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode,
                                    KeyEvent event) {
                                // Back calls cancel so the cancel listener runs, and returns true
                                // to consume the key. Other keys return false and get default
                                // handling.
                                boolean ret = false;
                                if (keyCode == KeyEvent.KEYCODE_BACK) {
                                    dialog.cancel();
                                    ret = true;
                                }
                                return ret;
                            }
                        });
                        dialog.show();
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a market details URI from the package name and launches it with
     * FLAG_ACTIVITY_NEW_TASK.
     */
    public static void doUpgrade() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(TV_MARKET_DETIAL_URI
                + Util.getPkgName()));
        Util.launchIntent(intent, Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
