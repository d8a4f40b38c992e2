/*
 * Opens TntMain after the device finishes booting, but only when the user's auto-start property is
 * set. Any exception is logged and swallowed so the receiver returns normally.
 */
package com.fenvovel.tnt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.fenvovel.tnt.properties.UserPropertiesManager;

/**
 * A broadcast receiver that listens for the boot completed notification (after Phone device boots up).
 */
public class BootCompletedReceiver extends BroadcastReceiver {
    
    public static final String TAG = BootCompletedReceiver.class.getName();

    /**
     * {@inheritDoc}
     */
	@Override
	public void onReceive(Context context, Intent intent) {
        Log.d("BootCompletedReceiver", "onReceive()");
	    
    	try{
	        if (UserPropertiesManager.getInstance().isAutoStart()){
	            Log.d(TAG, "onReceive() - isAutoStart() set, starting TntMain");
	            
	            // Passing null makes startApp build a plain TntMain intent with no startFromAlarm
	            // extra, so TntMain takes the login or splash route.
	            TntApplication.startApp(context, null);
	        }
	        else{
	            Log.d(TAG, "onReceive() - isAutoStart() not set");
	        }
    	}
    	catch(Exception e){
    		Log.d(TAG, "onReceive() - caught exception " + e.toString());
    		    		
    		e.printStackTrace();
    	}
	}
}
