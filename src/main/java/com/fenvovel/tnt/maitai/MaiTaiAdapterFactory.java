package com.fenvovel.tnt.maitai;

/**
 * Central repository for MaiTai adapter
 */
public class MaiTaiAdapterFactory
{

	/**
	 * One adapter per process. getMaiTaiAdapter returns null until setMaiTaiAdapter is called.
	 */
	private static AMaiTaiAdapter instance;
	
	/** Constructor */
	private MaiTaiAdapterFactory()
	{}
	
	/**
	 * Set a MaiTaiAdapter instance in the factory class to be retrieved later
	 * @param inst
	 */
	public static void setMaiTaiAdapter(AMaiTaiAdapter inst)
	{
		instance = inst;
	}
	
	/**
	 * Returns a MaiTaiAdapter instance previously setup.
	 */
	public static AMaiTaiAdapter getMaiTaiAdapter()
	{
		return instance;
	}
	
	
	
	
}
