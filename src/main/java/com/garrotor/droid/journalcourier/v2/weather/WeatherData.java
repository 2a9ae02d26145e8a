/*
 * Pairs a weather payload of any type with the time it was last updated; both values are fixed at
 * construction.
 */
package com.garrotor.droid.journalcourier.v2.weather;

import java.util.Date;

public class WeatherData {
    private Date lastUpdate;
    private Object data;

    public WeatherData(Date lastUpdate, Object data) {
        this.lastUpdate = lastUpdate;
        this.data = data;
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    public Object getData() {
        return data;
    }
}
