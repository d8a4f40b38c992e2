/*
 * Decodes the account settings sent in a TxNode. Numeric settings come from the node's values by
 * fixed index, and a few flags come from its msgs. Defaults are set first; when the node has no
 * values at all, they are kept and every other field stays 0 or false. Trailing values are read
 * only when the node is long enough to hold them, so shorter nodes keep the fallback values.
 */
package com.fenvovel.tnt.properties;

import com.fenvovel.tnt.datatypes.TxNode;
import com.fenvovel.tnt.util.Observable;

class UserProperties extends Observable {    

    int         planType;        //1- Basic plan, 2- Plus plan, 3- Premium plan, 4- Enhanced plan
    int         lang;
    boolean     isKeepGPSHot;
    int         enableCellSite;  //1- Enable
    boolean     isDisableGPSBreak;
    boolean     isDisableGPSClockOut;    
    boolean     isAllowMultipleJob;
    int         recordingInterval;
    int         sendingInterval;

    int         autoShutdownTime;
    boolean     isEnableMileage;
    
    int         motionBasedThreshold;
    int         minMotionTimeThreshold; 
    int         maxMotionTimeThreshold;

    int         alertExpire;    
    int         msgExpire;
    int         maxCount;

    int         mandatoryLogin;      
    int         disableExit;

    //Fleet Settings
    int			fleetUser;    
    boolean		isDisableTracking;
    boolean 	isAutoStart;

    /**
     * Index positions into node.valueAt; they are not in field order, for example cell site at 4
     * comes before keep-GPS-hot at 5.
     */
    private final static byte POS_PLAN = 1;
    private final static byte POS_LANG = 2;
    private final static byte POS_KEEPGPSHOT = 5;
    private final static byte POS_CELLSITE = 4;
    private final static byte POS_DISABLEGPSBREAK = 6;
    private final static byte POS_DISABLEGPSCLOCKOUT = 7;    
    private final static byte POS_ALLOWMULTIJOB = 8;
    private final static byte POS_RECORDINGINTERVAL = 9;
    private final static byte POS_SENDINGINTERVAL = 10;
    private final static byte POS_WORKINGDAYMINS = 11;
    private final static byte POS_MILEAGE = 12;
    private final static byte POS_MOTIONBASEDTHRESHOLD = 13;
    private final static byte POS_MOTIONTIMETHRESHOLD_MIN = 14;
    private final static byte POS_MOTIONTIMETHRESHOLD_MAX = 15;

    private final static byte POS_ALERT_EXPIRE_TIME = 25;
    private final static byte POS_MSG_EXPIRE_TIME = 24;
    private final static byte POS_MAX_COUNT = 26;    
    private final static byte POS_ALLOW_EXIT = 29;

    private final static byte FLEET_USER = 30;

    private final static String ENABLE = "1";

    /**
     * These three indices refer to node msgs, not values, so POS_DISABLE_TRACKING 1 does not clash
     * with POS_PLAN 1.
     */
    private final static byte POS_DISABLE_TRACKING = 1;
    private final static byte POS_MANDATORY_LOGIN = 3;
    private final static byte POS_AUTO_START = 2;
   

    public UserProperties(final TxNode node) {

        //Set default values...
        planType = 0;
        autoShutdownTime = -1;
        enableCellSite = -1;
        // 86400000 is 24 * 60 * 60 * 1000.
        msgExpire = 86400000;        //one day in milliseconds
        maxCount = 50;
        mandatoryLogin = 0;   //set as not login necessary

        // With no values, alertExpire, disableExit and fleetUser stay 0 rather than the -1 used
        // below, and mandatoryLogin stays 0.
        if(node.getValuesCount()>0) {

            planType = (int)node.valueAt(POS_PLAN);
            lang = (int)node.valueAt(POS_LANG);

            // Each boolean flag is true only when its value is exactly 1; the (int) casts narrow
            // whatever valueAt returns.
            isKeepGPSHot = node.valueAt(POS_KEEPGPSHOT) == 1;
            enableCellSite = (int)node.valueAt(POS_CELLSITE);    
            isDisableGPSBreak = node.valueAt(POS_DISABLEGPSBREAK) == 1;
            isDisableGPSClockOut = node.valueAt(POS_DISABLEGPSCLOCKOUT) == 1;                
            isAllowMultipleJob = node.valueAt(POS_ALLOWMULTIJOB) == 1;

            recordingInterval = (int)node.valueAt(POS_RECORDINGINTERVAL);
            sendingInterval = (int)node.valueAt(POS_SENDINGINTERVAL);

            autoShutdownTime = (int)node.valueAt(POS_WORKINGDAYMINS);
            isEnableMileage = (node.valueAt(POS_MILEAGE) == 1);

            motionBasedThreshold = (int)node.valueAt(POS_MOTIONBASEDTHRESHOLD);
            minMotionTimeThreshold = (int)node.valueAt(POS_MOTIONTIMETHRESHOLD_MIN);
            maxMotionTimeThreshold = (int)node.valueAt(POS_MOTIONTIMETHRESHOLD_MAX);

            // handle incompatible version
            alertExpire = -1;
            msgExpire = 86400000;
            maxCount = 50;
            disableExit = -1;
            fleetUser = -1;

            // check values count
            if(node.getValuesCount() > POS_ALERT_EXPIRE_TIME) alertExpire = (int)node.valueAt(POS_ALERT_EXPIRE_TIME); //milliseconds;
            if(node.getValuesCount() > POS_MSG_EXPIRE_TIME) msgExpire = (int)node.valueAt(POS_MSG_EXPIRE_TIME); //milliseconds;
            if(node.getValuesCount() > POS_MAX_COUNT) maxCount = (int)node.valueAt(POS_MAX_COUNT);
            if(node.getValuesCount() > POS_ALLOW_EXIT) disableExit = (int)node.valueAt(POS_ALLOW_EXIT);
            if(node.getValuesCount() > FLEET_USER) fleetUser = (int)node.valueAt(FLEET_USER);

            // Parsed from msg 3 whenever values exist; Integer.parseInt throws
            // NumberFormatException on non-numeric text.
            mandatoryLogin = Integer.parseInt(node.msgAt(POS_MANDATORY_LOGIN));

            //Fleet Settings            
            if(node.msgsSize()>POS_DISABLE_TRACKING) {
                isDisableTracking = node.msgAt(POS_DISABLE_TRACKING).equals(ENABLE);
            }

            
	        if(node.msgsSize()>POS_AUTO_START) {
	            isAutoStart = node.msgAt(POS_AUTO_START).equals(ENABLE);
	        }
        }
    }

    
}
