package com.garrotor.advert;

/**
 * Listener pentru evenimentele suferite de ad.
 *
 */
public interface AdListener {
	/**
	 * Notifies the application that the advertisement was loaded successfully.
	 *
	 * @param ad the advertisement that was loaded
	 */
	void onAdLoaded(AdResponse ad);

	/**
	 * Notifies the application that the advertisement has finished loading.
	 */
	void onAdPageFinished();

	/**
	 * Notifies the application that there were no ads that matched the request. This is not
	 * an error by itself.
	 *
	 * @param errorInfo the description of the "error".
	 */
	void onNoAdReturned(AdResponse errorInfo);

	/**
	 * Notifies the application that an error has occurred while obtaining ad. See
	 * {@link AdError} for details.
	 * @param errorInfo the description of the error.
	 */
	void onAdError(AdError errorInfo);
}
