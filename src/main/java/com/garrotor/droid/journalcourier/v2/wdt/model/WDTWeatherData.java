/*
 * Collects one weather result: ordered daily and hourly forecast lists, current conditions, a
 * location and a units string. Both lists are created in the constructor, so they are never null.
 * The list getters return the lists themselves. The static isEmpty overloads test values against
 * the missing-value markers declared in WDTWeatherParser.
 */
package com.garrotor.droid.journalcourier.v2.wdt.model;

import com.garrotor.droid.journalcourier.v2.wdt.parse.WDTWeatherParser;

import java.util.ArrayList;
import java.util.List;

public class WDTWeatherData {

    private List<WDTWeatherDataDaily> wdtDailyForecast;
    private List<WDTWeatherDataHourly> wdtHourlyForecast;
    private WDTWeatherDataCurrent wdtCurrentForecast;
    private WDTWeatherLocation location;
    private String units;


    public WDTWeatherData() {

        wdtHourlyForecast = new ArrayList<WDTWeatherDataHourly>();
        wdtDailyForecast = new ArrayList<WDTWeatherDataDaily>();
    }


    public void addHourlyForecast(WDTWeatherDataHourly wdtWeatherDataHourly) {
        wdtHourlyForecast.add(wdtWeatherDataHourly);
    }


    public void addDailyForecast(WDTWeatherDataDaily wdtWeatherDataDaily) {
        wdtDailyForecast.add(wdtWeatherDataDaily);
    }


    public int getHourlyForecastSize() {
        return wdtHourlyForecast.size();
    }


    public int getDailyForecastSize() {
        return wdtDailyForecast.size();
    }


    /**
     * Returns null instead of throwing for a negative or too-large position, so with three items,
     * position 3 gives null.
     */
    public WDTWeatherDataHourly getHourlyForecastItem(int position) {
        return position >= 0 &&  position < wdtHourlyForecast.size() ? wdtHourlyForecast.get(position) : null;
    }


    public WDTWeatherDataDaily getDailyForecastItem(int position) {
        return position >= 0 && position < wdtDailyForecast.size() ? wdtDailyForecast.get(position) : null;
    }


    /**
     * Returns the stored list itself, not a copy, so changes made through it change this object.
     */
    public List<WDTWeatherDataDaily> getDailyForecast() {
        return wdtDailyForecast;
    }


    public List<WDTWeatherDataHourly> getHourlyForecast() {
        return wdtHourlyForecast;
    }


    public String getUnits() {
        return units;
    }


    public void setUnits(String units) {
        this.units = units;
    }


    public WDTWeatherLocation getLocation() {
        return location;
    }


    public void setLocation(WDTWeatherLocation location) {
        this.location = location;
    }


    public WDTWeatherDataCurrent getWdtCurrentForecast() {
        return wdtCurrentForecast;
    }


    public void setWdtCurrentForecast(WDTWeatherDataCurrent wdtCurrentForecast) {
        this.wdtCurrentForecast = wdtCurrentForecast;
    }


    /**
     * A string counts as empty when it is null, has zero length, equals the string marker, or
     * equals the decimal text of the int marker.
     */
    public static boolean isEmpty(String item) {
        return item == null
                || item.isEmpty()
                || item.equals(WDTWeatherParser.NULL_ITEM_STRING)
                || item.equals(String.valueOf(WDTWeatherParser.NULL_ITEM_INT));
    }


    public static boolean isEmpty(int value) {
        return value == WDTWeatherParser.NULL_ITEM_INT;
    }


    /**
     * The int marker is widened to double, so a value matching either marker counts as empty.
     */
    public static boolean isEmpty(double value) {
        return value == WDTWeatherParser.NULL_ITEM_DOUBLE || value == WDTWeatherParser.NULL_ITEM_INT;
    }
}
