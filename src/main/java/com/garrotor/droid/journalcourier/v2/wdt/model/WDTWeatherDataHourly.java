/*
 * Holds one hourly forecast entry: a display time string, temperature, wind speed and direction,
 * an icon code and an epoch time, with field-by-field equality.
 */
package com.garrotor.droid.journalcourier.v2.wdt.model;

public class WDTWeatherDataHourly {
    private String shorttime;
    private int temp;
    private int wnd_spd;
    private String wnd_dir;
    private String icon_code;
    /**
     * Included in equals, so two entries with the same shorttime but different epochUTC are
     * unequal.
     */
    private long epochUTC;


    public String getShorttime() {
        return shorttime;
    }


    public void setShorttime(String shorttime) {
        this.shorttime = shorttime;
    }


    public int getTemp() {
        return temp;
    }


    public void setTemp(int temp) {
        this.temp = temp;
    }


    public int getWnd_spd() {
        return wnd_spd;
    }


    public void setWnd_spd(int wnd_spd) {
        this.wnd_spd = wnd_spd;
    }


    public String getWnd_dir() {
        return wnd_dir;
    }


    public void setWnd_dir(String wnd_dir) {
        this.wnd_dir = wnd_dir;
    }


    public String getIcon_code() {
        return icon_code;
    }


    public void setIcon_code(String icon_code) {
        this.icon_code = icon_code;
    }


    public long getEpochUTC() {
        return epochUTC;
    }


    public void setEpochUTC(long epochUTC) {
        this.epochUTC = epochUTC;
    }


    /**
     * Compares all six fields. The string comparisons are null-safe, so two null wind directions
     * match, and isAssignableFrom also accepts subclass instances.
     */
    @Override
    public boolean equals(Object o) {

        if (o == null || !WDTWeatherDataHourly.class.isAssignableFrom(o.getClass())) {
            return false;
        }
        final WDTWeatherDataHourly other = (WDTWeatherDataHourly) o;

        return (shorttime == null ? other.shorttime == null : shorttime.equals(other.shorttime))
                && (icon_code == null ? other.icon_code == null : icon_code.equals(other.icon_code))
                && (wnd_dir == null ? other.wnd_dir == null : wnd_dir.equals(other.wnd_dir))
                && temp == other.temp
                && wnd_spd == other.wnd_spd
                && epochUTC == other.epochUTC;
    }
}
