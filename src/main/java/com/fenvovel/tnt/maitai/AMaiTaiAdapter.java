package com.fenvovel.tnt.maitai;

import com.fenvovel.tnt.tninvoker.TnInvoker;

import java.util.Hashtable;

/**
 * Base MaiTai adapter: parses and validates request URIs and sends
 * responses back to the registered callback.
 */
public abstract class AMaiTaiAdapter implements IMaiTaiAdapter
{
	protected static final String UTF_8 = "UTF-8";
	/**
	 * Compared case-insensitively with the parsed scheme in validateParams.
	 */
	protected static String SCHEME = "fenvovel";
	public static String NAV_URI_SCHEME = "nav://";
	public static String FENVOVEL_URI_SCHEME = "fenvovel://";
	/**
	 * Only versions listed here pass the "v" check, and a request without "v" fails it.
	 */
	protected static final String[] SUPPORTED_VERSIONS = { "1.0" };
	

	/**
	 * cb holds the callback URI of the last validated request; notifyError reuses it as the reply
	 * prefix.
	 */
	protected IMaiTaiAdapterCallback callback;
	protected String cb;
	
	/**
	 * statusId and statusMsg record why the last validation failed; only validateParams sets them.
	 */
	protected int statusId = -1;
	protected String statusMsg;
	protected boolean isRunning;
	
	public AMaiTaiAdapter()
	{
	}

	public void setCallback(IMaiTaiAdapterCallback callback)
	{
		this.callback = callback;
	}


	public void request(String requestUri)
	{
		// A NAV_URI_SCHEME request is rewritten to FENVOVEL_URI_SCHEME before parsing, so it can
		// pass the scheme check.
		if (requestUri.startsWith(NAV_URI_SCHEME))
		{
			requestUri = FENVOVEL_URI_SCHEME + requestUri.substring(NAV_URI_SCHEME.length());
		}
		Hashtable map = parseRequestUri(requestUri);


		// Validation runs before the isRunning check, so an invalid request still gets its error
		// reply while another request is running.
		if (!validateParams(map))
		{
			String uri = cb + "&status=" + statusId;
			if (statusMsg != null)
			{
				uri+= "&status_msg=" + statusMsg;
			}

			//send response (error response) back to the callback client
			sendResponse(uri);
		}
		else if (isRunning)
		{
			// This reply carries no cb prefix.
			String query = "status=" + IMaiTaiConstants.STATUS_REQUEST_IN_PROGRESS;
			sendResponse(query);
		}
		else
		{
			processRequest(requestUri, map);
		}
	}
	

	

	//target uri syntax
	//<schema>://host[:<port>][/<path>]?param1=value1&pamra2=value2...&paramN=valueN
	protected Hashtable parseRequestUri(String requestUri)
	{
		Hashtable map = new Hashtable();
		
		//parse scheme
		int schemeIndex = requestUri.indexOf("://");
		if (schemeIndex != -1)
		{
			String scheme = requestUri.substring(0, schemeIndex);
			map.put("scheme", scheme);
					
			//parse pairs separated by &
			int actionIndex = requestUri.indexOf('?', schemeIndex);
			if (actionIndex != -1)
			{
				String action = requestUri.substring(schemeIndex + 3, actionIndex);
				map.put("action", action);
				
				String query = requestUri.substring(actionIndex + 1);
							
				int index = 0;
				// The loop stops once fewer than two characters remain.
				while(index != -1 && index < query.length() -1)
				{
					int i = query.indexOf('&', index);
					String pair;
					if (i == -1)
					{
						pair = query.substring(index);
						index = query.length();
					}
					else
					{
						pair = query.substring(index, i);
						index = i + 1;
					}				
					
					i = pair.indexOf('=');
					// Pairs without '=' are dropped, and a repeated key keeps its last value.
					// decode returns null on failure and Hashtable rejects null values, so the put
					// throws and the catch drops that pair.
					if (i != -1)
					{
						try
						{
							String key = pair.substring(0, i).trim();
							key = decode(key);
							String val = pair.substring(i + 1).trim();
							val = decode(val);
							
							map.put(key, val);
						}
						//catch IndexOutOfBoundsException decode
						catch(Exception ex)
						{
							
						}
					}
				}//end while			
			}//end if
		}//end if
		
		return map;
	}//end parseRequestUri


	/**
	 * Returns null when encoding fails.
	 */
	public String encode(String s)
	{
		String str = null;
		try
		{
			str = encode(s, UTF_8);
		}
		catch(Exception ex) {}
		return str;	
	}

	public String decode(String s)
	{
		String str = null;
		try
		{
			str = decode(s, UTF_8);
		}
		catch(Exception ex) {}
		return str;
	}

	protected abstract String encode(String s, String enc)
		throws Exception;
	protected abstract String decode(String s, String enc)
		throws Exception;
	
	
	
	/**
	 * -validate params map contains the required keys:
	 * 	scheme and its value	
	 * **/
	protected boolean validateParams(Hashtable map)
	{
		// Checks run in order: cb, scheme, version, key, action. The first failure sets the
		// status. Because cb is checked first, every later failure has a callback to report to.
		cb = (String)map.get("cb");
		if (cb == null || cb.equals(""))
		{
			statusId = IMaiTaiConstants.STATUS_BAD_REQUEST;
			statusMsg = "Required Parameter callback missing";
			return false;
		}
		String scheme = (String)map.get("scheme");
		if (!SCHEME.equalsIgnoreCase(scheme))
		{
			statusId = IMaiTaiConstants.STATUS_BAD_REQUEST;
			statusMsg = "Invalid scheme. Should be " + SCHEME;
			return false;
		}
		
		String version = (String)map.get("v");
		boolean found = false;
		for (int i = 0; i < SUPPORTED_VERSIONS.length; i++)
		{
			if (SUPPORTED_VERSIONS[i].equals(version))
			{
				found = true; 
				break;
			}
		}
		if (!found)
		{
			statusId = IMaiTaiConstants.STATUS_VERSION_UNSUPPORTED;
			statusMsg = "Unsupported Version: " + version;
			return false;
		}
		
		String key = (String)map.get("k");
		if (key == null || key.equals(""))
		{
			statusId = IMaiTaiConstants.STATUS_BAD_REQUEST;
			statusMsg = "Required Parameter developer key missing";
			return false;
		}
		
		String action = (String)map.get("action");
		// URI_ACTIONS[1] requires addr. [2] requires addr or a valid lat/lon. [0] and [3] need
		// nothing more. Any other action, including none, is rejected.
		if (TnInvoker.URI_ACTIONS[TnInvoker.ACTION_DRIVE_TO].equalsIgnoreCase(action))
		{
			String addr = (String)map.get("addr");
			if (addr == null || addr.equals(""))
			{
				statusId = IMaiTaiConstants.STATUS_BAD_REQUEST;
				statusMsg = "Required Parameter address missing";
				return false;
			}
		}
		else if (TnInvoker.URI_ACTIONS[TnInvoker.ACTION_MAP_IT].equalsIgnoreCase(action))
		{
			String addr = (String)map.get("addr");
			if (addr == null || addr.equals(""))
			{
				if (!validateLatLong(map))
				{
					statusId = IMaiTaiConstants.STATUS_BAD_REQUEST;
					statusMsg = "Map request requires addr or valid (lat,lon,err) parameters";
					return false;
				}
			}
		}
		else if (!TnInvoker.URI_ACTIONS[TnInvoker.ACTION_SEARCH].equalsIgnoreCase(action) 
				&& !TnInvoker.URI_ACTIONS[TnInvoker.ACTION_NAVIGATION].equalsIgnoreCase(action))
		{
			statusId = IMaiTaiConstants.STATUS_BAD_REQUEST;
			statusMsg = "Invalid request type: " + action;
			return false;
		}
		
		return true;
	}

	protected boolean validateLatLong(Hashtable map)
	{
		boolean valid = false;
		// Valid when lat and lon both parse as floats, with or without "err". Ranges are not
		// checked.
		if (map.get("lat") != null && map.get("lon") != null)
		{
			valid = false;
			try
			{
				Float.parseFloat((String)map.get("lat"));
				Float.parseFloat((String)map.get("lon"));
				valid = true;
			}
			catch(NumberFormatException nfe)
			{
				
			}
			//catch the null pointer exception
			catch(Exception e)
			{
				
			} 
		}
		return valid;
	}

	/**
	 * notify the MaiTaiHelper client from the error internal status
	 * 
	 * @param status the error status id with callback uri.
	 * **/
	public void notifyError(int status)
	{
		// Without cb, the reply is just "status=N".
		StringBuffer uriBuffer = new StringBuffer();
		if(cb != null)
		{
			if(cb.length() > 0)
			{
				uriBuffer.append(cb);
				uriBuffer.append('&');
			}
		}
		uriBuffer.append("status=");
		uriBuffer.append(status);
		
		sendResponse(uriBuffer.toString());
	}


	/**
	 * To encode any valid UTF-8 text value, and escaping the call-back URI.
	 * 
	 * @param value We encode the call-back URI response.
	 * **/
	public void sendResponse(String value)
	{
		// With no callback registered, the response is dropped. Each reply runs on its own thread,
		// so two replies may arrive in either order. The whole string is URL-encoded, so "&"
		// arrives as "%26".
		if (callback != null)
		{
			final String responseUri = value;
			//send via a new thread
			new Thread()
			{
				public void run()
				{
					callback.maitaiResponse(encode(responseUri));
				}
			}.start();
		}
	}


	/**
	 * Called only for requests that passed validateParams while isRunning was false.
	 */
	abstract protected void processRequest(String requestUri, Hashtable map);
	
	public String queryResponse()
	{ 
		return null;
	}
	

	public void setServerTnModules(String[] modules)
	{

	}

}
