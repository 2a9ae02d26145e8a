package com.garrotor.droid.journalcourier.v2.accuweather;

/**
 * onWeatherDataFailed can receive a null exception when the parser returned no data.
 */
public interface AccuWeatherDataListener 
{
    /**
     * Callback for download failure.
     * @param exception
     */
    public void onWeatherDataFailed(Exception exception);

    /**
     * Callback for download completion.
     * @param accuWeatherData
     */
    public void onWeatherDataRecieved(AccuWeatherData accuWeatherData);
}
