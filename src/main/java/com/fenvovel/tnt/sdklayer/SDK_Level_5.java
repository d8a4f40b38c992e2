/*
 * Behaves exactly like SDK_Level_4, adding nothing.
 */
package com.fenvovel.tnt.sdklayer;

public class SDK_Level_5 extends SDK_Level_4 {

}
