/*
 * Adds nothing to Device_Motorola_I1x, so it behaves exactly like that class.
 */
package com.fenvovel.tnt.devicelayer;

public class Device_Motorola_Rubicon extends Device_Motorola_I1x
{}
