/*
 * Gives the app one shared access point to the stored Preference. init must run before any getter
 * or setter, because parms is only assigned there and every accessor dereferences it. Setters
 * change the in-memory values only; nothing is written until save() is called, which serializes
 * parms through the inherited Persistence save.
 */
package com.fenvovel.tnt.preference;

import com.fenvovel.tnt.framework.IDataManager;
import com.fenvovel.tnt.framework.Persistence;

public class PreferenceManager extends Persistence {
    static PreferenceManager          instance = new PreferenceManager();

    public static PreferenceManager   getInstance() {
        return instance;
    }

    private PreferenceManager() {}

    Preference       parms;

    @Override
    public void init(IDataManager dman, String key) {
        super.init(dman, key);
        
        // load() supplies the stored node, which the Preference constructor decodes, falling back
        // to its defaults for missing parts.
        parms = new Preference(load());
    }

    public void save() {
    	// Skips saving when init has not run, so there is no Preference to serialize.
    	if(parms!=null) {
    		save(parms.toTxNode());
    	}
    }

    public int getAudibleSettingPos() {
        return parms.audioPos;
    }

    public boolean isEnableAudible() {
        // Only position 1 means disabled; the default 0 and any other value count as enabled.
        return (parms.audioPos!=1); 
    }

    public void setAudibleSettingPos(int val) {
        parms.audioPos = val;
    }

    public String getBarcodeDeviceAddr() {
        return parms.barcodeDeviceAddr;
    }

    public void setBarcodeDeviceAddr(String val) {
        parms.barcodeDeviceAddr = val;
    }

    public byte getBarcodeType() {
        return parms.barcodeType;
    }

    public void setBarcodeType(byte val) {
        parms.barcodeType = val;
    }

    public String getBarcodeDeviceName() {
        return parms.barcodeDeviceName;
    }

    public void setBarcodeDeviceName(String val) {
        parms.barcodeDeviceName = val;
    }

    public int getAlertExpirePos() {
        return parms.alertExpirePos;
    }

    public void setAlertExpirePos(int val) {
        parms.alertExpirePos = val;
    }

    public int getMsgExpirePos() {
        return parms.msgExpirePos;
    }

    public void setMsgExpirePos(int val) {
        parms.msgExpirePos = val;
    }
}
