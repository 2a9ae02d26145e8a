package com.garrotor.capi;

/**
 * Receives either the retrieved live streaming item or the error.
 */
public interface LiveStreamingItemListener
{
	/**
	 * This function is invoked when LiveStreamingItem retrieved.
	 * 
	 * @param item
	 *            LiveStreamingItem object retrieved
	 */
	public void onLiveStreamingItemRecieved( LiveStreamingItem item );

	/**
	 * This function is invoked when failed to retrieve item
	 * 
	 * @param error
	 *            Occurred error
	 */
	public void onLiveStreamingItemFailed( Exception error );
}
