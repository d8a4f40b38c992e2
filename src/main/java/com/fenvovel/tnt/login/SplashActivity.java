/*
 * Shows a splash screen whose background is the logo from LogoBuilder, then after 1500 ms hands
 * off to the main app and closes itself. The timer fires on its own daemon thread and posts the
 * hand-off to the UI thread, where it registers the network callback, starts MainActivity, loads
 * login info, posts the login event, and starts tracking and the swipe listener before finishing.
 * onDestroy cancels the timer and recycles the logo bitmap, so the bitmap belongs to this activity
 * alone.
 */
package com.fenvovel.tnt.login;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import com.fenvovel.tnt.R;
import com.fenvovel.tnt.TntApplication;
import com.fenvovel.tnt.event.Event;
import com.fenvovel.tnt.event.EventHandler;
import com.fenvovel.tnt.event.EventHandlerBase;
import com.fenvovel.tnt.framework.TntActivity;
import com.fenvovel.tnt.help.HelpManager;
import com.fenvovel.tnt.telenavtrack.MainActivity;
import com.fenvovel.tnt.telenavtrack.MainNetworkHandler;

import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends TntActivity {
	private static final int SPLASH_DURATION_MS = 1500;
	
	private BitmapDrawable mLogo;
	private Timer mTimer;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A new activity instance starts with mLogo null, so the logo is decoded again on each
		// create.
		if(mLogo == null)
			mLogo = LogoBuilder.getLogo(getResources());
		
		setContentView(R.layout.splash);
		
		//assign the background
		if(mLogo != null) {
			View v = findViewById(R.id.root);
			v.setBackgroundDrawable(mLogo);
		}
		
		LoginActivity.updateCopyright(this,R.id.copyright);
		
		//Establish the timer for the end of splash
		mTimer = new Timer(true);
		mTimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				// TimerTask.run executes on the timer's thread, so starting activities and the
				// other UI work must be posted to the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						//need to set networking callback now that it is in the foreground
		                // main app is up. need to register the network status
		                // receiver so we can monitor if phone has data
		                // connection during app running
		                MainNetworkHandler mainNetworkHandler = MainNetworkHandler.getInstance();
		                mainNetworkHandler.setDefaultNetworkingCallback();

		                startActivity(new Intent(SplashActivity.this,MainActivity.class));
		                
		                LoginManager.getInstance().initLoginInfo();    
		                EventHandler.getInstance().addEvent(new Event(EventHandlerBase.EVENT_LOGIN));   
		                TntApplication.getApp().startTrackingService();
		                TntApplication.getApp().startSwipeListener();
		                
		                finish();
					}
				});
			}
		}, SPLASH_DURATION_MS);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Exits the whole process, not just this screen, so backing out of the splash ends the
		// app.
		System.exit(0);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown on the splash.
		return false;
	}

	@Override
	public int getHelpId() {
		return HelpManager.INDEX_NONE;
	}

	@Override
	protected void onDestroy() {
		// Cancelling drops the hand-off if the activity is destroyed before the 1500 ms delay has
		// passed.
		if(mTimer != null)
			mTimer.cancel();
		
		super.onDestroy();
		
		// Recycling frees the bitmap's pixels, so the drawable must not be drawn after this point.
		if(mLogo != null)
			mLogo.getBitmap().recycle();
		mLogo = null;
				
		System.gc();
	}
}
