package com.fenvovel.tnt.maitai;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

import com.fenvovel.tnt.devicelayer.Device_Android;
import com.fenvovel.tnt.framework.DeviceAbstraction;
import com.fenvovel.tnt.naventry.GoogleMapEntryActivity;
import com.fenvovel.tnt.tninvoker.TnInvoker;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Handles MaiTai requests such as Drive To and Map Display, either through
 * Google Maps or through the navigation application.
 * @see AMaiTaiAdapter
 */
public class MaiTaiAdapter extends AMaiTaiAdapter
{
    /**
     * Created eagerly. init must supply a Context before any request, because the Google path
     * dereferences context.
     */
    private static AMaiTaiAdapter instance = new MaiTaiAdapter();
    
    private Context context;


    /**
     *  static helper method which we can access this object in a by-pass single mode.
     */
    public static AMaiTaiAdapter getInstance() {
        return instance;
    }

    private MaiTaiAdapter() {
    }

    public void init(Object ctx) {
        // Throws ClassCastException if ctx is not a Context.
        this.context = (Context) ctx;
    }
    
	/**
	 * Dispatches a validated request to Google Maps when it is supported.
	 * 
	 * @param requestUri the original request uri
	 * @param map the parsed request parameters
	 */
	protected void processRequest(String requestUri, Hashtable map)
	{
		// When Google is not supported, nothing is launched and no response is sent.
		if (Device_Android.getInstance().isGoogleSupported()) {
			//com.google.android.maps package is there
			if(isGoogleMapInstalled()) {
				processGoogleRequest(map);	
			}
			else { //com.google.android.maps package is not available
				// With Maps missing, GoogleMapEntryActivity is opened instead, and the callback
				// gets no response.
				if (context != null) {
					Intent intent = new Intent(context, GoogleMapEntryActivity.class);
		            context.startActivity(intent);
				}
			}
		}
	}
	
	private boolean isGoogleMapInstalled() {
		boolean isInstalled = false;
		try {
			// getApplicationInfo throws NameNotFoundException when the package is absent; that
			// exception is the "not installed" signal.
			context.getPackageManager().getApplicationInfo(GoogleMapEntryActivity.GOOGLE_MAPS_PACKAGE_NAME, 0);
			isInstalled = true;
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		return isInstalled;
	}
	
	protected void processTNRequest(String requestUri, Hashtable map)	{
		Intent intent = new Intent();
		
		String action = (String)map.get("action");
		//embed into main app. 
		if (action != null && action.equalsIgnoreCase(TnInvoker.URI_ACTIONS[TnInvoker.ACTION_NAVIGATION])) {
			intent.setAction(Device_Android.getInstance().getNavMainIntentAction());	        		
		}
		//use maitai adapter activity android client API
		else if (DeviceAbstraction.getInstance().isMaiTaiSupported())
    	{
	        try {
	            final String MAITAI_ACTIVITY = "com.fenvovel.tnt.maitai.MaiTaiAdapterActivity";
	            // Loaded by name. If the class is missing, the intent keeps no target and start()
	            // falls back to EXIT_APP.
	            Class cls = Class.forName(MAITAI_ACTIVITY);
	            intent.setClass(context, cls);
	            intent.putExtra(MaiTaiUtil.PARAM_URI, requestUri);   
	        } catch (ClassNotFoundException e) {
	        }
    	}
		// otherwise re-assemble the request into a plugin style intent
		else  {
			// An action matching none of the branches leaves the intent action empty.
			String intentAction = "";
			String flow = "";
			if (action.equalsIgnoreCase(TnInvoker.URI_ACTIONS[TnInvoker.ACTION_DRIVE_TO])) {
				intentAction = "com.fenvovel.intent.action.DRIVE_TO";
				flow = "AC";
			}
			else if (action.equalsIgnoreCase(TnInvoker.URI_ACTIONS[TnInvoker.ACTION_MAP_IT])) {
				intentAction = "com.fenvovel.intent.action.VIEW_MAP";
				flow = "MAP";
			}
			else if (action.equalsIgnoreCase(TnInvoker.URI_ACTIONS[TnInvoker.ACTION_SEARCH])) {
				intentAction = "com.fenvovel.intent.action.BIZ_FIND";
				flow = "BIZ";
			}				
			intent.setAction(intentAction);		
			intent.addCategory("com.fenvovel.intent.category.PLUGIN_LAUNCH");
			
			String address = "";
			if (map != null) {
				address = (String)map.get("addr");
			}
			// The plugin data travels as one HashMap extra under "com.fenvovel.plugin.data".
			HashMap data = new HashMap();
			if (data != null) {
				data.put("one_box_address", address);				
				data.put("is_need_login", "true");
				data.put("selected_menu_item", flow);
				intent.putExtra("com.fenvovel.plugin.data", data);	
			}	        
		}	
		
		//launch the target; fall back to the exit-app intent
		boolean result = start(intent);
		// If the target fails to start, EXIT_APP is tried. Either launch reports
		// STATUS_LAUNCH_SUCCESS (0); if both fail, STATUS_APPLICATION_NOT_FOUND is reported.
		if(!result)
			result = start(new Intent("com.fenvovel.intent.action.EXIT_APP"));

		if(result) {
			notifyError(IMaiTaiConstants.STATUS_LAUNCH_SUCCESS);
		}
		else {
			notifyError(IMaiTaiConstants.STATUS_APPLICATION_NOT_FOUND);
		}
	}	
	
	/**
	 * Returns false when there is no context or no matching activity; other exceptions propagate.
	 */
	boolean start(Intent intent){
		if (context != null) {
			try {
			    // Call startActivity from non-Activity context, will get the exception:
				// AndroidRuntimeException: Calling startActivity() from outside of an 
				// Activity context requires the FLAG_ACTIVITY_NEW_TASK flag.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            context.startActivity(intent);
	            return true;
	        } catch (ActivityNotFoundException e) {
	        	e.printStackTrace();
	        }
		}
		return false;
	}
	
	protected void processGoogleRequest(Hashtable map)	{
		if (!isGoogleMapInstalled())
			return;
		
		String action = (String) map.get("action");			
		String address = (String) map.get("addr");
		String latS = (String) map.get("lat");
		String lonS = (String) map.get("lon");
		
		// ACTION_VIEW restricted to the Maps package by setPackage below.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		//an unresolved address falls back to the coordinates
		if (address != null && address.equals(INVALID_ADDRESS)) {
			// An unresolved address falls back to coordinates, for example "37.4,-122.1".
			address = latS + "," + lonS;
		}
		intent.setPackage(GoogleMapEntryActivity.GOOGLE_MAPS_PACKAGE_NAME);
		String uriS;
		
		// action is non-null here, because validateParams rejects any action that matches none of
		// URI_ACTIONS.
		if (action.compareToIgnoreCase("navTo") == 0 && address != null) {
			// The one-argument URLEncoder.encode uses the platform default encoding.
			uriS = "http://maps.google.com/maps?f=d&daddr=" + URLEncoder.encode(address);
		}
		else if (action.compareToIgnoreCase("map") == 0 && address != null) {
			// "map" with an address becomes a query search rather than directions.
			uriS = "http://maps.google.com/maps?f=q&q=" + URLEncoder.encode(address);
		}
		else if (latS != null && lonS != null) { 
			//set the zoom at level, otherwise, often too zoomed in at 20
			uriS = "geo:" + latS + "," + lonS+"?z=16";
		}
		else { //locate the current lat/lon
			//careful in testing; if google localization doesn't place on
			//a lat/lon, it opens empty map.
		 	
			//this will place the map at the given address
			if(address != null && address.length() > 0)
				uriS = "geo:" + 0 + "," + 0 + "?q=" + URLEncoder.encode(address);
			else {
				//use my current location's lat/lon
				uriS = "geo:0,0";
				// Reached only with neither an address nor coordinates. If no location is found,
				// uriS stays "geo:0,0".
				LocationManager locationManager = (LocationManager) context
						.getSystemService(Context.LOCATION_SERVICE);

				if (locationManager != null) {
					// With enabledOnly true, only an enabled provider is returned, or null if none
					// is enabled.
					String locationProvider = locationManager.getBestProvider(
							new Criteria(), true);
					// no enabled provider means no last known location to ask for
					if (locationProvider != null) {

						Location loc = locationManager
								.getLastKnownLocation(locationProvider);

						// A provider with no fix yet returns null, which keeps "geo:0,0".
						if (loc != null)
							uriS = "geo:" + loc.getLatitude() + ","
									+ loc.getLongitude();
					}

				}
			}
		}
		
		// This path sends no response to the callback.
		intent.setData(Uri.parse(uriS));
		
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace(); //because we checked installed, so don't need to alert
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * To encode any valid UTF-8 text value, and escaping the call-back URI.
	 * 
	 * @param value We encode the call-back URI response.
	 * **/
    protected String encode(String value, String enc) throws Exception
    {
    	// AMaiTaiAdapter passes UTF_8 as enc.
    	return URLEncoder.encode(value, enc);
    }

    protected String decode(String value, String enc) throws Exception
    {
    	return URLDecoder.decode(value, enc);
    }

    /**
     * Matched with equals, so only this exact string triggers the coordinate fallback.
     */
    private static String INVALID_ADDRESS = "No street data,No city data,No,state data";
}
