/*
 * Callback contract for the outcome of resolving a short URL.
 */
package com.garrotor.droid.journalcourier.data;

public interface ShortUrlListener {
	public void onResolved(String url);
	public void onFailed(Exception ex);
}
