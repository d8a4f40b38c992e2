/*
 * Behaves like SDK_Level_6, only logging a debug message under its tag when constructed.
 */
package com.fenvovel.tnt.sdklayer;

import com.fenvovel.tnt.log.Logger;

public class SDK_Level_7 extends SDK_Level_6 {

	private static final String TAG = "SDK_Level_7";

    public SDK_Level_7() {
    	Logger.debug("SDK_Level_7 is constructed.", TAG);
    }

}
