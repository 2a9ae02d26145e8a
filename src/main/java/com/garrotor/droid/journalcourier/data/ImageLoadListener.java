package com.garrotor.droid.journalcourier.data;

import android.graphics.drawable.Drawable;

/**
 * <p>
 * Callback for image load events.
 * </p>
 * 
 */
public interface ImageLoadListener {

	/**
	 * <p>
	 * Image with given url has successfully loaded in drawable.
	 * </p>
	 */
	void onImageLoaded(String url, Drawable drawable);

	/**
	 * <p>
	 * Image failed to load for some reason. Exception is passed with error.
	 * </p>
	 */
	void onImageLoadFailed(String url, Throwable e);

}
