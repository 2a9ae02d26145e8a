/*
 * Receives a parsed forecast on success or a WDTException on failure.
 */
package com.garrotor.droid.journalcourier.v2.wdt;

import com.garrotor.droid.journalcourier.v2.wdt.model.WDTWeatherData;

public interface WDTWeatherDataListener {

    void onFailed(WDTException ex);

    void onSuccess(WDTWeatherData forecast);
}
