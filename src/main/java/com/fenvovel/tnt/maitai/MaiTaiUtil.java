/*
 * Parses a MaiTai request URI into a map holding "scheme", "action" and the URL-decoded query
 * pairs. PARAM_URI is the intent extra key that carries the raw URI from MaiTaiAdapter to
 * MaiTaiAdapterActivity and on to the target.
 */
package com.fenvovel.tnt.maitai;

import java.net.URLDecoder;
import java.util.HashMap;

/**
 * <p>
 * MaiTai request constants and uri parsing.
 * </p>
 */
class MaiTaiUtil 
{
	public static final String PARAM_URI = "REQUEST_URI";
	
	public static HashMap<String, String> parseRequestUri(String requestUri)
	{
		HashMap<String, String> map = new HashMap<String, String>();
		
		//parse scheme
		int schemeIndex = requestUri.indexOf("://");
		// Without "://" the returned map is empty; without '?' it holds only the scheme.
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
				// The loop stops once fewer than two characters remain after the last '&'.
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
					// A pair without '=' is skipped, and a decode failure drops only that pair.
					if (i != -1)
					{
						try
						{
							String key = pair.substring(0, i).trim();
							key = URLDecoder.decode(key, "UTF-8");
							String val = pair.substring(i + 1).trim();
							val = URLDecoder.decode(val, "UTF-8");
	
							// If a key repeats, the later value replaces the earlier one.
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
	}

}
