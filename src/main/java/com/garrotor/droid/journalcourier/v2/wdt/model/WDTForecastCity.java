/*
 * Holds one forecast city: name, display name, state abbreviation and coordinates, all null until
 * set.
 */
package com.garrotor.droid.journalcourier.v2.wdt.model;

import com.google.android.gms.maps.model.LatLng;

public class WDTForecastCity {

    private String cityName;
    private String displayName;
    private String stateAbbr;
    /**
     * Stays null until setLatLng is called. That method builds a new LatLng from two doubles on
     * each call rather than taking a LatLng.
     */
    private LatLng location;


    public WDTForecastCity() {
    }


    public String getCityName() {
        return cityName;
    }


    public String getDisplayName() {
        return displayName;
    }


    public String getStateAbbr() {
        return stateAbbr;
    }


    public LatLng getLatLng() {
        return location;
    }


    public void setCityName(String cityName) {
        this.cityName = cityName;
    }


    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }


    public void setStateAbbr(String stateAbbr) {
        this.stateAbbr = stateAbbr;
    }


    public void setLatLng(double lat, double lng) {
        this.location = new LatLng(lat, lng);
    }
}
