/*
 * Declares a callback that receives the notifying Observable and an argument.
 */
package com.fenvovel.tnt.util;

public interface Observer {

	public abstract void update(Observable o, Object arg);

}
