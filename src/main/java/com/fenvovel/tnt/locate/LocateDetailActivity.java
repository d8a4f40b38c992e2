/*
 * Shows one located member's name, address and last-contact text, taken from the intent extras
 * that LocateListActivity.result puts in. It also rebuilds the raw locate result node from a byte
 * array in those extras. When navigation is enabled, three buttons each call enterNavMode with a
 * different TnInvoker action. enterNavMode hands that action and the node to
 * LocateManager.enterNavMode, which starts navigation from the located address.
 */
package com.fenvovel.tnt.locate;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.fenvovel.tnt.R;
import com.fenvovel.tnt.datatypes.TxNode;
import com.fenvovel.tnt.framework.TntActivity;
import com.fenvovel.tnt.help.HelpManager;
import com.fenvovel.tnt.naventry.NavEntryMaiTaiHandler;
import com.fenvovel.tnt.properties.UserPropertiesManager;
import com.fenvovel.tnt.tninvoker.TnInvoker;
import com.fenvovel.tnt.util.Util;

public class LocateDetailActivity extends TntActivity
{
	TxNode locateResult;
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		FlurryAgent.logEvent("LOCATE_ACTION");
		
		setTitle(R.string.TITLE_LOCATE_DETAIL);
		setContentView(R.layout.locatedetail);
		
		Bundle b = getIntent().getExtras();
		((TextView)findViewById(R.id.locatename)).setText(b.getString(LocateManager.KEY_MEMBER_NAME));
		((TextView)findViewById(R.id.locatedetail)).setText(b.getString(LocateManager.KEY_ADDRESS));
		((TextView)findViewById(R.id.locatelastcontact)).setText(b.getString(LocateManager.KEY_LAST_CONTACT));
		
		Button mapItButton = (Button)findViewById(R.id.locatemapit);
		Button driveToButton = (Button)findViewById(R.id.locatedriveto);
		Button searchByButton = (Button)findViewById(R.id.locatesearch);

		// The result arrives as bytes because a Bundle cannot hold a TxNode; LocateListActivity
		// serializes it with Util.txNode2ByteArray, and this line reverses that so the buttons can
		// pass it on.
		locateResult = Util.byteArray2TxNode(b.getByteArray(LocateManager.KEY_LOCATE_RESULT));
		
		// With navigation disabled, the buttons are hidden and get no listeners, so locateResult
		// is decoded but never used.
		if(!UserPropertiesManager.getInstance().isEnableNavigation()){
			mapItButton.setVisibility(View.GONE);
			driveToButton.setVisibility(View.GONE);
			searchByButton.setVisibility(View.GONE);
		}else{
			mapItButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{	
					enterNavMode(TnInvoker.ACTION_MAP_IT);
				}
			});

			driveToButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					enterNavMode(TnInvoker.ACTION_DRIVE_TO);
				}
			});

			searchByButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					enterNavMode(TnInvoker.ACTION_SEARCH);
				}
			});
			
			// The request type is set only on the enabled path, before any button can be pressed,
			// so the navigation handler already knows the entry came from this screen.
			NavEntryMaiTaiHandler.getInstance().setRequestType("Locate");
		}
	}

	/**
	 * Every button goes through here, so each navigation start uses the node decoded in onCreate.
	 */
	void enterNavMode(byte action)
	{		
		LocateManager.getInstance().enterNavMode(action, locateResult, this);
	}
	
	public int getHelpId()
	{
		return HelpManager.INDEX_LOCATE;
	}
}
