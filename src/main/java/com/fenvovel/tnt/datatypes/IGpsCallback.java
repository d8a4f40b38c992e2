/*
 * Receives the fixes for a getInstantFix request as one Vector.
 */
package com.fenvovel.tnt.datatypes;

import java.util.Vector;

public interface IGpsCallback {

    public void handleGpsFix(Vector fixes);

}
