package com.garrotor.capi;

/**
 * Receives the result of one IsMediaSavedTask check.
 */
public interface IsMediaSavedListener
{
	/**
	 * This function is invoked when finished checking whether a single media is
	 * already saved
	 * 
	 * @param isSaved
	 *            true if the media is saved
	 */
	public void isMediaSaved( boolean isSaved );
}
