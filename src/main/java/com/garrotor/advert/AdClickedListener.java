package com.garrotor.advert;

import android.net.Uri;

/**
 * Listener for ad click events.
 *
 */
public interface AdClickedListener
{

	/**
	 * Notifies the application that the ad was clicked.
	 * @param ad the ad that was clicked.
	 * @param clickthroughUri the clickthough obtained from the ad server.
	 * @return {@code true} if you have successfully handled the event, 
	 * {@code false} if the SDK should do the processing.
	 */
	boolean onAdClicked(Ad ad, Uri clickthroughUri);
}
