/*
 * Sends the login request for LoginActivity and turns the server's reply into LoginListener calls.
 * request sets Proxy's credentials, resets the track id and sends a single update-check event.
 * success reads only the first child event, and failed maps network error codes to messages.
 * bLoginSucceed keeps the login-success path from running more than once per handler.
 */
package com.fenvovel.tnt.login;

import com.fenvovel.tnt.R;
import com.fenvovel.tnt.TntApplication;
import com.fenvovel.tnt.datatypes.TxNode;
import com.fenvovel.tnt.log.Logger;
import com.fenvovel.tnt.serverproxy.NetworkHandler;
import com.fenvovel.tnt.serverproxy.ResponseHandler;
import com.fenvovel.tnt.tntserverproxy.NetworkingCallback;
import com.fenvovel.tnt.tntserverproxy.Proxy;
import com.fenvovel.tnt.tntserverproxy.RequestManager;
import com.fenvovel.tnt.util.Util;

public class LoginNetworkHandler extends NetworkHandler
{
	private static final String TAG = "LoginActivity";
	
	
	public interface LoginListener
	{
		public void loginSuccessed();

		public void showMsg(String msg);

		public boolean isInExitProcess();
	}

	LoginListener listener;
	
	private boolean bLoginSucceed = false;
	
	public LoginNetworkHandler(LoginListener listener)
	{
		// The constructor also makes this handler the target of RequestManager's default
		// networking callback.
		RequestManager.getInstance().setDefaultNetworkingCallback(new NetworkingCallback(this, new ResponseHandler()));
		this.listener = listener;
		bLoginSucceed = false;
	}

	public void request(String ptn, String pin)
	{
		Proxy.getInstance().setMin(ptn);
		Proxy.getInstance().setPin(pin);
		// With -1 stored, LoginManager.isLogined stays false until a positive track id is set.
		Proxy.getInstance().setTrackID(-1);

		NetworkingCallback callback = new NetworkingCallback(this, new ResponseHandler());

		TxNode txnode = new TxNode();
		// upgrade query event
		txnode.addValue(Proxy.MSG_CHECK_FOR_UPDATE);
		Proxy.getInstance().sendData(System.currentTimeMillis(), callback, txnode, true);
	}


	/**
	 * The first value of the first child selects the event: 1 shows its update message, 3 starts
	 * the tracking service and notifies the listener once, and any other value shows the
	 * unknown-event error. A null or childless node produces no call.
	 */
	public void success(TxNode txNode)
	{
		String msg = null;
		if (txNode != null && txNode.childrenSize() > 0) {
			// only the first event is handled
			TxNode node = txNode.childAt(0);
			long type = node.valueAt(0);

			if (type == 1L) {
				// upgrade result
				msg = node.msgAt(0);
			} else if (type == 3L) {
				// login result
				if (bLoginSucceed) {
					Logger.debug("bLoginSucceed = true", TAG);
				}
				else {
					bLoginSucceed = true;
					// A failure to start tracking is printed, and login still proceeds to
					// loginSuccessed.
					try {
						TntApplication.getApp().startTrackingService();
					} catch (Exception e) {
						e.printStackTrace();
					}
					listener.loginSuccessed();
				}
			}  else {
				msg = Util.getString(R.string.MSG_UNKNOWN_EVENT_ERROR);
			}
		}

		if (msg != null) {
			listener.showMsg(msg);
		}
	}

	/**
	 * on network error
	 */
	public void failed(int error)
	{
		// Unlisted error codes leave msg null, which LoginActivity.showMsg drops.
		String msg = null;
		switch (error) {
		case EVENT_NETWORK_ERROR:
			msg = Util.getString(R.string.MSG_CONNECT_ERROR);
			break;
		case EVENT_TIME_OUT:
			msg = Util.getString(R.string.MSG_TIMEOUT_ERROR);
			break;
		case EVENT_STATUS_ERROR:
			msg = Util.getString(R.string.MSG_RESPONSE_ERROR);
			break;
		default:
			break;
		}
		listener.showMsg(msg);
	}
}
