package com.fenvovel.tnt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.fenvovel.tnt.event.Event;
import com.fenvovel.tnt.event.EventHandler;
import com.fenvovel.tnt.event.EventHandlerBase;

/**
 * The Class BatteryChangedReceiver.
 */
public class BatteryChangedReceiver extends BroadcastReceiver {
	
	private static final String TAG = "BatteryChangedReceiver";
	
	/** the singleton instance */
	private static BatteryChangedReceiver instance = new BatteryChangedReceiver();
	
	/** low battery percent constant */
	private static final int LOW_BATTERY_PERCENT = 20;
	
	/** recharged battery percent constant */
	private static final int RECHARGED_BATTERY_PERCENT = 40;
	
	/** battery changed receiver related intent extra contant: level */
	private static final String EXTRA_LEVEL = "level";
	
	/** battery changed receiver related intent extra contant: scale */
	private static final String EXTRA_SCALE = "scale";
    
    /** The app level constant */
    private static final int DEFAULT_LEVEL = 100;

    /** The app scale constant */
    private static final int DEFAULT_SCALE = 100;
    
    private static final int DEFAULT_PERCENT = 100;  
    
    /** flag that marks whether the low battery event was sent */
    private boolean mSentLowBatteryEvent = false; 
    
    /**
     * Instantiates a new battery changed receiver.
     */
    private BatteryChangedReceiver() {
        // empty constructor - prevents instantiation
    }

    /**
     * Singleton instance getter function.
     * 
     * @return the concrete instance
     */
    public static BatteryChangedReceiver getInstance() {
        return instance;
    }
    
    /**
     * Reset.
     */
    public void reset(){
    	// Clears the low-battery marker so the next registration can raise a low event again.
    	this.mSentLowBatteryEvent = false;
    }

    /**
     * {@inheritDoc}
     */
	@Override
	public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive()");
        
        int batteryLevel = 100;
        
        try{
        	// Missing extras default to 100 of 100, which reads as full and raises no event.
        	batteryLevel = intent.getIntExtra(EXTRA_LEVEL, DEFAULT_LEVEL);
        	int batteryScale = intent.getIntExtra(EXTRA_SCALE, DEFAULT_SCALE);        	
        	int batteryPercent = computeLevelPercent(batteryLevel, batteryScale);
        	
        	Log.d(TAG, "battery percent: " + batteryPercent);
        	
        	// Hysteresis: the low event is sent once when the level drops below 20, and the
        	// recharged event only after it rises above 40. Readings from 20 to 40 change nothing,
        	// so the two events always alternate and never repeat.
        	if(batteryPercent < LOW_BATTERY_PERCENT){
        		if(!this.mSentLowBatteryEvent){
        			Log.d(TAG, "creating low battery event");
        			
        			EventHandler.getInstance().addEvent(new Event(EventHandlerBase.EVENT_LOW_BATT));        			
        			this.mSentLowBatteryEvent = true;
        		}
        	}
        	else{
        		if(this.mSentLowBatteryEvent){
        			if(batteryPercent > RECHARGED_BATTERY_PERCENT){
                        Log.d(TAG, "creating recharged battery event");
                        
	        			EventHandler.getInstance().addEvent(new Event(EventHandlerBase.EVENT_RECHARGED_BATT));
	        			this.mSentLowBatteryEvent = false;
        			}
        		}
        	}        	
        }
        catch(Exception e){
        	Log.d(TAG, "onReceive() - caught exception " + e.toString());
        	
        	e.printStackTrace();
        }
    }
	
	/**
	 * Gets the intent extra data recieved associated with passed in key.
	 * 
	 * Handles case when scale value is 0 -> return default value
	 *
	 * @param value the value
	 * @param scale the scale
	 * @return the int
	 */
	private int computeLevelPercent(int value, int scale) {		
        if(scale > 0){
            // Integer division truncates. Level 15 of scale 100 gives 15, level 3 of scale 5 gives
            // 60, and 19.9% reads as 19.
            return (value * 100) / scale;
        }
        else{
        	// A zero or negative scale reads as full. This avoids division by zero and cannot
        	// trigger a low-battery event.
        	return DEFAULT_PERCENT;
        }
    }
}
