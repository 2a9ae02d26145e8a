package com.garrotor.capi;

import java.util.List;

public interface LocaleListener
{
	/**
	 * This function is invoked when locales dataset retrieved.
	 * 
	 * @param locales
	 *            Array of locales
	 */
	public void onLocalesRecieved( List<Locale> locales );

	/**
	 * Invoked when the locales dataset could not be retrieved.
	 */
	public void onLocalesFailed( VerveError error );

}
