/*
 * Holds app-wide run state in an eagerly created singleton: a launch timestamp, a running flag,
 * and a panic alert throttle that queues a panic event through the event handler. Two helpers hand
 * requests to the proxy, and one of them builds a default networking callback around a controller.
 * shutdown stops the tracking service, waits a second and stops the alarm clock. It then either
 * ends the process from MainActivity or restarts MainActivity with CLEAR_TOP, so that
 * MainActivity's onResume finishes the exit through stopApp.
 */
package com.fenvovel.tnt.telenavtrack;

import android.app.Activity;
import android.content.Intent;

import com.fenvovel.tnt.TntApplication;
import com.fenvovel.tnt.datatypes.TxNode;
import com.fenvovel.tnt.event.Event;
import com.fenvovel.tnt.event.EventHandler;
import com.fenvovel.tnt.event.EventHandlerBase;
import com.fenvovel.tnt.serverproxy.INetworkController;
import com.fenvovel.tnt.serverproxy.ResponseHandler;
import com.fenvovel.tnt.tntserverproxy.NetworkingCallback;
import com.fenvovel.tnt.tntserverproxy.Proxy;
import com.fenvovel.tnt.util.RecordStoreManager;
import com.fenvovel.tnt.util.TimeUtil;

public class FenvoVelTrack
{
	private static FenvoVelTrack instance = null;
	boolean isAppRunning = false;
	public static FenvoVelTrack getInstance()
	{
		return instance;
	}

	/**
	 * The instance is built when the class loads, so getInstance returns it without null checks or
	 * locking.
	 */
	static
	{
		instance = new FenvoVelTrack();
	}
	
	long launchTime ;
	
	public void initLaunchTime()
	{
		launchTime = System.currentTimeMillis();
	}
	
	public long getLaunchTime()
	{
		return launchTime;
	}
	/**
	 * Starts at zero, so the first panic request passes the time check.
	 */
	long lastPanicTriggeredTime;
	public void sendData(TxNode request, INetworkController inc)
	{
		// Stamps the request with the synchronized time and wraps the controller in a new callback
		// with a fresh ResponseHandler.
		Proxy.getInstance().sendData(TimeUtil.getSyncTime(), new NetworkingCallback(inc, new ResponseHandler()), request);
	}

	public void sendData(long time, TxNode request, NetworkingCallback networkingCallback)
	{
		Proxy.getInstance().sendData(time, networkingCallback, request);
	}


	public void sendPanicAlert()
	{
		// at most one panic alert every 30 seconds
		if (System.currentTimeMillis() - lastPanicTriggeredTime > 30 * 1000)
		{
			lastPanicTriggeredTime = System.currentTimeMillis();
			Event event = new Event();
			event.setEventType(EventHandlerBase.EVENT_PANIC_BUTTON);
			EventHandler.getInstance().addEvent(event);
		}
	}

	public void shutdown()
	{
		TntApplication.getApp().stopTrackingService();
		try
		{
			Thread.sleep(1000);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		TntApplication.getApp().stopAlarmClock();
		Activity activity = TntApplication.getApp().getTopActivity().getActivity();
		if (activity instanceof MainActivity)
		{
			stopApp();
			activity.finish();
			System.exit(0);
		}
		else
		{
			Intent mainActivity = new Intent(activity, MainActivity.class);
			mainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			activity.startActivity(mainActivity);
		}
	}
	
	public boolean isRunning()
	{
		return isAppRunning;
	}
	
	public void startApp()
	{
		isAppRunning = true;
	}
	
	public void stopApp()
	{
		isAppRunning = false;
		RecordStoreManager.closeAllDatabase();
        TntApplication.getApp().exit();
	}
}
