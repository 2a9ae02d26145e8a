/*
 * Callback that signals whether a weather data load succeeded or failed.
 */
package com.garrotor.droid.journalcourier.v2.weather;

public interface WeatherDataListener {
    void onWeatherDataReady();

    void onWeatherDataFailed(Exception ex);
}
