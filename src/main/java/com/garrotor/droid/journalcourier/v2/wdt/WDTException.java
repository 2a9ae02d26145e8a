/*
 * Checked exception that carries, beside its message, the last weather data and a long timestamp,
 * both returned as given by its getters; the only constructor always sets the timestamp.
 */
package com.garrotor.droid.journalcourier.v2.wdt;

import com.garrotor.droid.journalcourier.v2.wdt.model.WDTWeatherData;

public class WDTException extends Exception {
    private WDTWeatherData lastWeatherData;
    private long timestamp = 0;

    public WDTException(String message, WDTWeatherData lastWeatherData, long timestamp) {
        super(message);
        this.lastWeatherData = lastWeatherData;
        this.timestamp = timestamp;
    }

    public WDTWeatherData getLastWeatherData() {
        return lastWeatherData;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
