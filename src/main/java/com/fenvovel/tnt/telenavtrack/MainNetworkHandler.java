package com.fenvovel.tnt.telenavtrack;

import com.fenvovel.tnt.TntApplication;
import com.fenvovel.tnt.datatypes.TxNode;
import com.fenvovel.tnt.event.Event;
import com.fenvovel.tnt.event.EventHandler;
import com.fenvovel.tnt.event.EventHandlerBase;
import com.fenvovel.tnt.log.Logger;
import com.fenvovel.tnt.login.LoginManager;
import com.fenvovel.tnt.serverproxy.NetworkHandler;
import com.fenvovel.tnt.serverproxy.ResponseHandler;
import com.fenvovel.tnt.tntserverproxy.NetworkingCallback;
import com.fenvovel.tnt.tntserverproxy.Proxy;
import com.fenvovel.tnt.tntserverproxy.RequestManager;
import com.fenvovel.tnt.util.TimeUtil;

public class MainNetworkHandler extends NetworkHandler implements Runnable
{
	static MainNetworkHandler mainHandler = new MainNetworkHandler();

	private MainListener mainListener;

	public static MainNetworkHandler getInstance()
	{
		return mainHandler;
	}

	boolean bWaitExitBack = false;
	// Set by the response that wakes the exit thread, so one that comes before the wait is not missed.
	boolean bExitBack = false;

	public void setMainListener(MainListener l)
	{
		mainListener = l;
	}

	/**
	 * Starts the alarm clock, battery watching and launch time, then checks for upgrade
	 * information.
	 */
	public void init()
	{
		setDefaultNetworkingCallback();
		TntApplication.getApp().startAlarmClock();
		TntApplication.getApp().startWatchBatteryChanged();
		FenvoVelTrack.getInstance().initLaunchTime();
		checkUpgradeInfo();
	}

	public void setDefaultNetworkingCallback()
	{
		RequestManager.getInstance().setDefaultNetworkingCallback(
				new NetworkingCallback(this, new ResponseHandler()));
	}

	public void waitForSendData()
	{
		new Thread(this).start();
	}

	public void networkFinished(int transID, TxNode root)
	{
		// while exiting, the response only wakes up the waiting exit thread
		if (bWaitExitBack)
		{
			synchronized (this)
			{
				bExitBack = true;
				this.notify();
			}
		}
		else
		{
			// Exceptions from normal response handling are printed and swallowed.
			try
			{
				super.networkFinished(transID, root);

			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

	}

	public void success(TxNode root)
	{
		synchronized (this)
		{
			// The listener stays null until MainActivity registers itself, so counters cannot be
			// refreshed before then.
			if (mainListener != null)
				mainListener.updateCounters();
		}
	}

	public interface MainListener
	{
		public void updateCounters();
	}

	/**
	 * Runs on the thread started by waitForSendData.
	 */
	public void run()
	{

		Logger.shutdown();
		EventHandler.getInstance().addEvent(new Event(EventHandlerBase.EVENT_EXIT));

		if (LoginManager.getInstance().isLogined())
		{
			// The flag is set before sending, so the response for this send wakes the waiter
			// instead of going through normal handling.
			bWaitExitBack = true;
			Proxy.getInstance().sendData(TimeUtil.getSyncTime(), new NetworkingCallback(this, new ResponseHandler()),
					null, true);
		}

		// wait for the last data to be sent, at most 20 seconds; nothing to wait for when nothing
		// was sent or its response already came
		synchronized (this)
		{
			try
			{
				if (bWaitExitBack && !bExitBack)
					this.wait(20000);
			}
			catch (Exception ex)
			{

			}
		}
		FenvoVelTrack.getInstance().shutdown();
	}

}
