/*
 * Screen that offers an app upgrade: it logs an analytics event, shows the installed build
 * version, vibrates, and offers two buttons. Upgrade now opens the browser at an https address
 * built from a stored value. Next time closes the screen, and the back key does nothing.
 */
package com.fenvovel.tnt.telenavtrack;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.fenvovel.tnt.R;
import com.fenvovel.tnt.framework.DeviceAbstraction;
import com.fenvovel.tnt.framework.TntActivity;
import com.fenvovel.tnt.help.HelpManager;
import com.fenvovel.tnt.util.DataManager;
import com.fenvovel.tnt.util.Util;

public class UpgradeActivity extends TntActivity {
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FlurryAgent.logEvent("UPDATE_REQUEST");
        setTitle(R.string.TITLE_UPGRADE);
        setContentView(R.layout.upgrade);

        TextView version = (TextView) findViewById(R.id.currentversion);
        // Shows the label, one space, then the build version from DeviceAbstraction.
        version.setText(new StringBuffer(getString(R.string.MSG_CURRENT_VERSION)).append(' ').append(getCurrentVersion()).toString());
        Button upgradeNow = (Button) findViewById(R.id.upgradenow);
        upgradeNow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doUpgrade();
            }
        });
        Button nextTime = (Button) findViewById(R.id.nexttimelogin);
        nextTime.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        Util.vibrate(5000L);
    }

    // Not allow to finish by hardkey
    @Override
    public void onBackPressed() {

    }

    private String getCurrentVersion() {
        return DeviceAbstraction.getInstance().getBuildVersion();
    }

    public int getHelpId() {
        return HelpManager.INDEX_UPDATE;
    }

    private void doUpgrade() {
        String url = DataManager.getString("KEY_UPGRADE");
        Util.invokeBrowser(new StringBuffer("https://").append(url).toString(), this);
    }
}
