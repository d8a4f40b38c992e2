package com.fenvovel.tnt.maitai;

/**
 * MaiTai is an App-to-App launch mechanism and data delivery channel
 * between client applications and the navigation application.
 * We support both request and response actions.
 *         1) Request:
 *                  The client application initiates the request to launch a 3rd party application.
 *         2) Response:
 *                  The 3rd party application returns response information
 */
public interface IMaiTaiAdapter
{
	
	/**
	 * Takes Object to stay platform-neutral; MaiTaiAdapter casts it to an Android Context.
	 */
	public void init(Object context);
	public void setCallback(IMaiTaiAdapterCallback callback);
	public void request(String requestUri);
	public void setServerTnModules(String[] modules);
	public String queryResponse();
}
