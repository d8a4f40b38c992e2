/*
 * Holds one lazily created TnInvokerImpl behind a synchronized accessor and declares the constants
 * that make up a request URI, the action codes, and the calls the implementation fills in: init,
 * invokeTN, saving and clearing the invoke data, and the match flags.
 */
package com.fenvovel.tnt.tninvoker;

import com.fenvovel.tnt.datatypes.Stop;

/**
 * invoke TN using m_tn URI
 * 
 */
public abstract class TnInvoker {

    private static TnInvoker instance;

    /**
     * get instance of TnInvoker
     * @return the instance of TnInvoker
     */
    public static synchronized TnInvoker getInstance() {
        // Created on the first call; because the method is synchronized, concurrent first calls
        // share a single instance.
        if (instance == null) {
            instance = new TnInvokerImpl();
        }
        return instance;

    }

    public abstract boolean isTnRunningViaTNT();

    // composed request URI
    protected static final String VERSION = "1.0";

    protected static final String COPYRIGHT = "&c=cn";

    protected static final String MAITAI_API_KEY = "YOUR_MAITAI_API_KEY";

    protected static final String SCHEME = "fenvovel://";

    protected static final String CALLBACK_URI = "FenvoVelTrack";

    public final static byte ACTION_NAVIGATION = 0;

    public final static byte ACTION_DRIVE_TO = 1;

    public final static byte ACTION_MAP_IT = 2;

    public final static byte ACTION_SEARCH = 3;

    /**
     * Indexed by the ACTION_ bytes, so each code from 0 to 3 must match its position here; a new
     * action needs both a code and an entry.
     */
    public final static String[] URI_ACTIONS =
        new String[] { "home", "navTo", "map", "search" };

    public abstract void exitTN();

    public abstract void init(byte action, Stop address);

    public abstract void invokeTN();

    public abstract void saveTnInvokeInfor(byte action, Stop address);

    public abstract void clearTnInvokeInfor();

    public abstract boolean isTnMatched();

    public abstract void setIsTnMatched(boolean isTnMatched);
}
