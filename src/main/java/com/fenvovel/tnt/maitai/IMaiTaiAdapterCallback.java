package com.fenvovel.tnt.maitai;

/**
 * After the MaiTai adapter receives request.
 * The platform dependent tier will handle it, then callback via this interface.
 */
public interface IMaiTaiAdapterCallback
{
	/**
	 * Receives the response URL-encoded as a whole, on a thread other than the requester's.
	 */
	public void maitaiResponse(String response);
}
