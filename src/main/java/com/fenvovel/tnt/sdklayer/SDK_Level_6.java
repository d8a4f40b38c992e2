/*
 * Behaves exactly like SDK_Level_5, and therefore like SDK_Level_4.
 */
package com.fenvovel.tnt.sdklayer;

public class SDK_Level_6 extends SDK_Level_5 {
}
