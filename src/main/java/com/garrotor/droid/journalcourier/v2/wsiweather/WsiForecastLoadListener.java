/*
 * Load callback contract: a finished forecast, a retrieved city list, or a failure.
 */
package com.garrotor.droid.journalcourier.v2.wsiweather;

import java.util.List;

public interface WsiForecastLoadListener {
	public void finished(WsiForecast result);
	public void retrievedCities(List<WsiForecastCity> cities);
	
	public void failed(Exception e);
}
