/*
 * Single-method callback whose doTask takes an int index and may throw.
 */
package com.fenvovel.tnt.util;

public  interface Task {
	public void doTask( int index) throws Exception ;
}
