/*
 * Holds current conditions as plain fields set one at a time. Int fields read 0 and string fields
 * read null until set, and nothing here marks a value as missing. Surface pressure is the only
 * double.
 */
package com.garrotor.droid.journalcourier.v2.wdt.model;

public class WDTWeatherDataCurrent {
    private int temp;
    private int rh;
    private String wnd_dir;
    private int wnd_spd;
    private String wx;
    private String icon_code;
    private int apperent_temp;
    private int dewp;
    private double sfc_press;
    /**
     * Sunrise and sunset are kept as strings, not parsed times.
     */
    private String sunrise;
    private String sunset;


    public int getTemp() {
        return temp;
    }


    public void setTemp(int temp) {
        this.temp = temp;
    }


    public int getRh() {
        return rh;
    }


    public void setRh(int rh) {
        this.rh = rh;
    }


    public String getWnd_dir() {
        return wnd_dir;
    }


    public void setWnd_dir(String wnd_dir) {
        this.wnd_dir = wnd_dir;
    }


    public int getWnd_spd() {
        return wnd_spd;
    }


    public void setWnd_spd(int wnd_spd) {
        this.wnd_spd = wnd_spd;
    }


    public String getWx() {
        return wx;
    }


    public void setWx(String wx) {
        this.wx = wx;
    }


    public String getIcon_code() {
        return icon_code;
    }


    public void setIcon_code(String icon_code) {
        this.icon_code = icon_code;
    }


    /**
     * This getter reads apperent_temp, while its setter is named setApperent_temp, so the two
     * accessor names are spelled differently.
     */
    public int getApparent_temp() {
        return apperent_temp;
    }


    public void setApperent_temp(int apperent_temp) {
        this.apperent_temp = apperent_temp;
    }


    public int getDewp() {
        return dewp;
    }


    public void setDewp(int dewp) {
        this.dewp = dewp;
    }


    /**
     * Kept as a double, matching the double that WDTUnitConvertBuilder.toPressure takes.
     */
    public double getSfc_press() {
        return sfc_press;
    }


    public void setSfc_press(double sfc_press) {
        this.sfc_press = sfc_press;
    }


    public String getSunrise() {
        return sunrise;
    }


    public void setSunrise(String sunrise) {
        this.sunrise = sunrise;
    }


    public String getSunset() {
        return sunset;
    }


    public void setSunset(String sunset) {
        this.sunset = sunset;
    }

}
