package com.fenvovel.tnt.comm;

/**
 * the plugin is for customer program to add their logic before and after networking. 
 *
 */
public interface NetworkingPlugin {

	/**
	 * the function which will be invoked before networking. 
	 */
	public void preNetworking();

	/**
	 * the function which will be invoked after networking. 
	 */
	public void postNetworking();
	
}
