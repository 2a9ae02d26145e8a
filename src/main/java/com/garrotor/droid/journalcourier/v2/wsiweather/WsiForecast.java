/*
 * Holds one location's current weather readings, in both Fahrenheit and Celsius, together with a
 * list of WsiForecastDay entries for its daily forecast. Values are filled through setters and
 * read back through getters, and apart from the day/night flags no value is derived from another.
 */
package com.garrotor.droid.journalcourier.v2.wsiweather;

import java.util.ArrayList;
import java.util.List;

public class WsiForecast {
	private String cityId, cityName, stateAbbr;
	/**
	 * Numeric readings start at 0, so a reading that was never set looks the same as a real
	 * reading of zero; tempF and tempC are set separately and nothing keeps them consistent.
	 */
	private int tempF = 0, tempC = 0, feelsLikeF = 0, feelsLikeC = 0, humidity = 0, wndSpdMph = 0;
	private String wndDirCardinal, precip;
	private int iconCode = 0;
	private String sky, dayNight;
	/**
	 * Starts as an empty list rather than null, so getDailyForecast can be iterated before any
	 * days are set, unless setDailyForecast later stores null.
	 */
	private List<WsiForecastDay> dailyForecast = new ArrayList<WsiForecastDay>();
	
	public String getCityId() {
		return cityId;
	}
	public String getCityName() {
		return cityName;
	}
	public String getStateAbbr() {
		return stateAbbr;
	}
	public int getTempF() {
		return tempF;
	}
	public int getTempC() {
		return tempC;
	}
	public int getFeelsLikeF() {
		return feelsLikeF;
	}
	public int getFeelsLikeC() {
		return feelsLikeC;
	}
	public int getHumidity() {
		return humidity;
	}
	public int getWndSpdMph() {
		return wndSpdMph;
	}
	public String getWndDirCardinal() {
		return wndDirCardinal;
	}
	public String getPrecip() {
		return precip;
	}
	public int getIconCode() {
		return iconCode;
	}
	public String getSky() {
		return sky;
	}
	public boolean isDay() {
		// Any dayNight value other than "N", including null before setDayNight is called, counts
		// as day.
		return !isNight();
	}
	public boolean isNight() {
		// Calling equals on the literal means a null dayNight yields false instead of throwing.
		return "N".equals(dayNight);
	}
	public List<WsiForecastDay> getDailyForecast() {
		// Returns the stored list itself, so a caller can add days to it directly.
		return dailyForecast;
	}
	
	public void setCityId(String cityId) {
		this.cityId = cityId;
	}
	public void setCityName(String cityName) {
		this.cityName = cityName;
	}
	public void setStateAbbr(String stateAbbr) {
		this.stateAbbr = stateAbbr;
	}
	public void setTempF(int tempF) {
		this.tempF = tempF;
	}
	public void setTempC(int tempC) {
		this.tempC = tempC;
	}
	public void setFeelsLikeF(int feelsLikeF) {
		this.feelsLikeF = feelsLikeF;
	}
	public void setFeelsLikeC(int feelsLikeC) {
		this.feelsLikeC = feelsLikeC;
	}
	public void setHumidity(int humidity) {
		this.humidity = humidity;
	}
	public void setWndSpdMph(int wndSpdMph) {
		this.wndSpdMph = wndSpdMph;
	}
	public void setWndDirCardinal(String wndDirCardinal) {
		this.wndDirCardinal = wndDirCardinal;
	}
	public void setPrecip(String precip) {
		this.precip = precip;
	}
	public void setIconCode(int iconCode) {
		this.iconCode = iconCode;
	}
	public void setSky(String sky) {
		this.sky = sky;
	}
	public void setDayNight(String dayNight) {
		this.dayNight = dayNight;
	}
	public void setDailyForecast(List<WsiForecastDay> dailyForecast) {
		// Keeps the caller's list reference, so later changes the caller makes to that list are
		// visible here.
		this.dailyForecast = dailyForecast;
	}
	
}
