package com.fenvovel.tnt.maitai;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.fenvovel.tnt.util.Util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Send adapter request and get adapter response.
 * We open another activity to handle this request and get the final result from response then notify the caller(request client).
 * <p>
 *  it would be better to make this activity used by MaiTai lib in the future.
 * <p>
 */
public class MaiTaiAdapterActivity extends Activity {

	/**
	 * When this package is installed, the request goes straight to its MaiTaiListenerActivity.
	 */
	static final String ATT_PKG_NAME = "com.fenvovel.app.android.cingular";	
    
    /**
     * onActivityResult does not check this code.
     */
    private static final int REQUEST_CODE = 1000;

    private AMaiTaiAdapter adapter;
    
    @Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//exit the navigation app if necessary
		exitFenvoVel();
		
		//get the MaiTai adapter instance
		adapter = MaiTaiAdapterFactory.getMaiTaiAdapter();
		
		// An empty view is shown while the request is handed to another activity.
		View view = new View(this);
		setContentView(view);
		
		//get input uri parameter
		Bundle bundle = getIntent().getExtras();
		// The caller must put PARAM_URI in the extras; started without extras, bundle is null
		// here. processTNRequest always supplies it.
		String uri = bundle.getString(MaiTaiUtil.PARAM_URI);
		
		
		Intent intent = new Intent();
				
		//Here are some situations:
		//1> if the carrier package is installed, send the same intent from the client side.
		//   we don't have to predict the intent action and category.
		if (Util.isPackageAvailable(ATT_PKG_NAME)) {
	    	// The target class name is this package name plus ".MaiTaiListenerActivity".
	    	intent.setClassName(ATT_PKG_NAME, ATT_PKG_NAME+".MaiTaiListenerActivity");
	    }
		//2> open default intent handler to handler maitai
		else {
			intent.setAction("com.fenvovel.intent.action.maitai");
			intent.addCategory("com.fenvovel.intent.category.MaiTai");
		}		
		intent.putExtra(MaiTaiUtil.PARAM_URI, uri);
		try
		{
			// The adapter comes from MaiTaiAdapterFactory, so it must be set before this activity
			// starts for the error path to work.
			startActivityForResult(intent, REQUEST_CODE);
		}
		catch (ActivityNotFoundException e)
		{
			System.out.println("activity not found");
			adapter.notifyError(IMaiTaiConstants.STATUS_APPLICATION_NOT_FOUND);
			finish();
		}
	}
    
    //ask the navigation app to exit if it is running before the MaiTai request is
    //handled by another activity
    private void exitFenvoVel()
    {
    	Intent exitFenvoVel = new Intent();
		exitFenvoVel.setAction("com.fenvovel.intent.action.EXIT_APP");
		exitFenvoVel.putExtra("forceExitQuickly", true);
		this.sendBroadcast(exitFenvoVel);
		
		//wait for the app to exit
		try{
			// This runs on the main thread inside onCreate, so the screen stays blank for the full
			// 1500 ms.
			Thread.sleep(1500);
		}
		catch(Exception e){}
    }
    
    //if user only does backing, will get this method 
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		//get response
        HashMap<String, String> map;
        // resultCode is ignored. A result without extras or without the response, or no result at
        // all, is reported as STATUS_SUCCESS (2000).
        if (data != null) {
        	Bundle bundle = data.getExtras();
        	if (bundle != null && bundle.get("com.fenvovel.maitai.response") != null) {
	            // The responder is expected to return a HashMap<String, String> under this key.
	            map = (HashMap<String, String>)data.getExtras().get("com.fenvovel.maitai.response");
        	}
        	else {
        		map = new HashMap<String, String>();
        		map.put("status", IMaiTaiConstants.STATUS_SUCCESS + "");
        	}
        	notifyResponse(map);
        } else { // data == null, user hit Back btn to exit, but it is still ok
        	map = new HashMap<String, String>();
        	map.put("status", IMaiTaiConstants.STATUS_SUCCESS + "");

        	notifyResponse(map);
        }

        
        //we must call finish
        this.finish();
    }

    
    void notifyResponse(HashMap map) {
        StringBuffer query = new StringBuffer();
        // Pairs are joined with "&" in HashMap order, which is unspecified. {status=2000} gives
        // "status=2000" before sendResponse encodes it again.
        Set<Map.Entry<String, String>> set = map.entrySet();
        Iterator<Map.Entry<String, String>> i = set.iterator();
        while (i.hasNext()) {
            Map.Entry<String, String> me = i.next();
            try {
                String key = me.getKey();
                key = adapter.encode(key);
                String val = me.getValue();
                val = adapter.encode(val);
                String pair = key + "=" + val;
                query.append(pair);
                if (i.hasNext()) {
                    query.append("&");
                }
            } catch (Exception e) {
            	e.printStackTrace();
            }
        }

        // Sent even when the map is empty, as an empty string.
        adapter.sendResponse(query.toString());
    }
}
