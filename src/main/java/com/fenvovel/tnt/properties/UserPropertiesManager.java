/*
 * Single shared store for the account properties, exposing them as feature checks. init decodes
 * the persisted node into up. saveData persists a new node, rebuilds up from it, and notifies
 * observers of the separate observable with a Boolean telling whether the plan type changed. Every
 * getter reads up, so init must have run first. Feature gates derive from planType: messaging for
 * any plan except basic, jobs and forms for enhanced or premium, and navigation for premium only
 * when the device also supports it.
 */
package com.fenvovel.tnt.properties;

import com.fenvovel.tnt.datatypes.TxNode;
import com.fenvovel.tnt.devicelayer.Device_Android;
import com.fenvovel.tnt.framework.DeviceAbstraction;
import com.fenvovel.tnt.framework.IDataManager;
import com.fenvovel.tnt.framework.Persistence;
import com.fenvovel.tnt.util.Observable;

public class UserPropertiesManager extends Persistence {    

    /**
     * Plan codes stored in UserProperties.planType; a node without values gives plan 0, which
     * matches none of these but still passes isEnableMessage.
     */
    public static final int					PLAN_BASIC = 1;
    public static final int					PLAN_PLUS = 2;
    public static final int					PLAN_PREMIUM = 3;
    public static final int					PLAN_ENHANCED = 4;

    static UserPropertiesManager    instance = new UserPropertiesManager();

    public static UserPropertiesManager  getInstance() {
        return instance;
    }

    private UserPropertiesManager() {}

    UserProperties           up = null;

    /**
     * Observers register here through getObservable, not on UserProperties, whose own Observable
     * base is not notified in this code.
     */
    Observable				 observable = new Observable();

    @Override
    public void init(IDataManager dman, String key) {
        super.init(dman, key);
        
        up = new UserProperties(load());
    }

    public void saveData(final TxNode in_node) {

        // The raw node is persisted before parsing, so if the UserProperties constructor throws,
        // storage already holds the new node while up keeps the old values.
        save(in_node);

        UserProperties myUp = new UserProperties(in_node);

        // Compared before up is replaced; for example, a stored plan 1 and an incoming plan 3 give
        // TRUE, and equal plans give FALSE.
        Boolean plansChanged = new Boolean(up.planType != myUp.planType);

        up = myUp;

        observable.setChanged();
        observable.notifyObservers(plansChanged);
    }

    public Observable getObservable() {
        return observable;
    }
    
    
    //Fleet Settings
    public boolean isAutoStart() {
    	return up.isAutoStart;
    }

    public int getMsgExpireTime() {
    	return up.msgExpire;
    }
    
    public int getMaxCount() {
    	return up.maxCount;
    }    
    
    public boolean isMandatoryLogin() {
    	// Only the value 2 makes login mandatory; the default 0 and any other value do not.
    	return up.mandatoryLogin==2;
    }

    public boolean isAllowMultipleJob() {
    	return up.isAllowMultipleJob;
    }

    public boolean isEnableNavigation() {
    	return up.planType == PLAN_PREMIUM && Device_Android.getInstance().isNavSupported();
    }

    public boolean isEnableMessage() {
    	return up.planType != PLAN_BASIC;    	
    }

    public int getPlanType() {
    	return up.planType;
    }

    public boolean isDisableTracking() {
    	return up.isDisableTracking;
    }

    public boolean isDisableGPSBreak() {
    	return up.isDisableGPSBreak;
    }

    public boolean isDisableGPSClockOut() {
    	return up.isDisableGPSClockOut;
    }

    public boolean isEnableJob() {
    	return (up.planType == PLAN_ENHANCED || up.planType == PLAN_PREMIUM);
    }

    public boolean isEnableForm() {
    	return (up.planType == PLAN_ENHANCED || up.planType == PLAN_PREMIUM);
    }

    public int getRecordingInterval() {
    	return up.recordingInterval;
    }

    public int getSendingInterval() {
    	return up.sendingInterval;
    }

    public boolean isEnableMileage() {
    	return up.isEnableMileage;
    }
    
    public int getMotionBasedThreshold() {
    	return up.motionBasedThreshold;
    }

    public int getMaxMotionTimeThreshold() {
    	return up.maxMotionTimeThreshold;
    }

    public int getMinMotionTimeThreshold() {
    	return up.minMotionTimeThreshold;
    }


    public boolean isExitDisabled() {
        // Only 1 disables exit; the fallback -1 and the no-values 0 both leave exit allowed.
        return (up.disableExit==1); 
    }

    public boolean isEnableCellSite() {
        boolean isEnableCellSite = false;
        // Device support is checked first; enableCellSite must then be exactly 1, so the default
        // -1 yields false.
        if(DeviceAbstraction.getInstance().getIsCellSiteSupported()) {
        	isEnableCellSite = up.enableCellSite == 1;
        }
        return isEnableCellSite;
    }

    /**
     * Returns -1 when no values were stored, otherwise whatever value index 11 held.
     */
    public int getAutoShutdownTime() {
        return up.autoShutdownTime;
    }

}
