package com.garrotor.droid.journalcourier.v2.accuweather;

import java.util.List;

/**
 * onWeatherCityFailed can receive a null exception when parsing produced no city list.
 */
public interface AccuWeatherCityListener 
{
	/**
	 * Callback for download failure.
	 * @param exception
	 */
	public void onWeatherCityFailed(Exception exception);

	/**
	 * Callback for download completion.
	 * @param cities
	 */
	public void onWeatherCityRecieved(List<AccuWeatherCity> cities);
}
