package com.garrotor.droid.journalcourier.v2.wdt.model;

/** The place a WDT forecast is for, as the service names it. */
public class WDTWeatherLocation {
    private String city;
    private String timezone;
    private String region;
    private String country;
    private double lat;
    private double lon;
    private double utc_offset;


    public String getCity() {
        return city;
    }


    public void setCity(String city) {
        this.city = city;
    }


    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }


    public String getRegion() {
        return region;
    }


    public void setRegion(String region) {
        this.region = region;
    }


    public String getCountry() {
        return country;
    }


    public void setCountry(String country) {
        this.country = country;
    }


    public double getLat() {
        return lat;
    }


    public void setLat(double lat) {
        this.lat = lat;
    }


    public double getLon() {
        return lon;
    }


    public void setLon(double lon) {
        this.lon = lon;
    }


    public double getUtc_offset() {
        return utc_offset;
    }


    public void setUtc_offset(double utc_offset) {
        this.utc_offset = utc_offset;
    }
}
