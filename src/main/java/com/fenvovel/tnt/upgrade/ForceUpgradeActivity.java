/*
 * Upgrade screen that shows the running version and an upgrade button. The button opens the market
 * page for this package, then calls FenvoVelTrack shutdown. Back takes the same shutdown path
 * after logging a cancel event, so both exits end there.
 */
package com.fenvovel.tnt.upgrade;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.fenvovel.tnt.R;
import com.fenvovel.tnt.help.HelpManager;
import com.fenvovel.tnt.telenavtrack.FenvoVelTrack;
import com.fenvovel.tnt.util.Util;

public class ForceUpgradeActivity extends Activity {
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FlurryAgent.logEvent("FORCE_UPGRADE_REQUEST");
        
        setTitle(R.string.TITLE_UPGRADE);
        setContentView(R.layout.forceupgrade);
        
        TextView version = (TextView)findViewById(R.id.currentversion);
        
        // Shows the current-version label, a space, then the version name from Util.
        version.setText(new StringBuffer(getString(R.string.MSG_CURRENT_VERSION)).append(' ').append(Util.getAppVersionName()).toString());
        
        Button upgradeNow = (Button)findViewById(R.id.upgradenow);
        upgradeNow.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View view) {
        		doUpgrade();
        	}
        });
    }
    
    public int getHelpId() {
    	return HelpManager.INDEX_UPDATE;
    }
    
    private void doUpgrade() {
		UpgradeManager.doUpgrade();
    	FenvoVelTrack.getInstance().shutdown();
    }
    
    /**
     * super.onBackPressed is not called, so Back does not simply finish this screen.
     */
    public void onBackPressed() {
    	FlurryAgent.logEvent("FORCE_UPGRADE_CANCEL");
    	FenvoVelTrack.getInstance().shutdown();
    }
}
