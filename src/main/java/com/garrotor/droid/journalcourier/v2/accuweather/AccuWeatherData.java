/*
 * Mutable record of one weather response, grouped into units, location, current conditions and a
 * list of forecast days. AccuWeatherDownloader hands the object returned by its parser to an
 * AccuWeatherDataListener on the handler's thread. Fields are written only through setters and
 * read through getters, with no validation or cross-field checks. Numeric fields read as 0 and
 * strings as null when never set, so a missing value cannot always be told apart from a reported
 * one.
 */
package com.garrotor.droid.journalcourier.v2.accuweather;

import java.util.ArrayList;
import java.util.List;

public class AccuWeatherData {

	// UNIT information section
	private String unitsTemp;
	private String unitsDist;
	private String unitsSpeed;
	private String unitsPres;
	private String unitsPrec;

	/**
	 * The units are kept as plain strings, so any value passed to a setter is accepted as is.
	 */
	public String getUnitsTemp() {
		return unitsTemp;
	}

	public String getUnitsDist() {
		return unitsDist;
	}

	public String getUnitsSpeed() {
		return unitsSpeed;
	}

	public String getUnitsPres() {
		return unitsPres;
	}

	public String getUnitsPrec() {
		return unitsPrec;
	}

	// LOCAL information section
	private String localCityId;
	private String localCity;
	private String localAdminArea;
	private String localCountryCode;
	private String localCountry;
	private String localPostalCode;
	/**
	 * Latitude and longitude start at 0.0, which is also a real coordinate, so an unset position
	 * looks the same as one at 0,0.
	 */
	private float localLat = 0.0f;
	private float localLon = 0.0f;

	public String getLocalCityId() {
		return localCityId;
	}

	public String getLocalCity() {
		return localCity;
	}

	public String getLocalAdminArea() {
		return localAdminArea;
	}

	public String getLocalCountryCode() {
		return localCountryCode;
	}

	public String getLocalCountry() {
		return localCountry;
	}

	public String getLocalPostalCode() {
		return localPostalCode;
	}

	public float getLocalLat() {
		return localLat;
	}

	public float getLocalLon() {
		return localLon;
	}

	// Current Condition
	private boolean currentCondDaylight;
	/**
	 * Temperature, real-feel, icon and wind speed default to 0, so a value that was never set
	 * reads the same as a reported 0.
	 */
	private int currentCondTemperature = 0;
	private int currentCondRealFeel = 0;
	private String currentCondHumidity;
	private String currentCondWeatherText;
	private int currentCondWeatherIcon = 0;
	private int currentCondWindSpeed = 0;
	private String currentCondWindDirection;

	/**
	 * Reads false when the daylight flag was never set.
	 */
	public boolean isCurrentCondDaylight() {
		return currentCondDaylight;
	}

	public int getCurrentCondTemperature() {
		return currentCondTemperature;
	}

	public int getCurrentCondRealFeel() {
		return currentCondRealFeel;
	}

	public String getCurrentCondHumidity() {
		return currentCondHumidity;
	}

	public String getCurrentCondWeatherText() {
		return currentCondWeatherText;
	}

	public int getCurrentCondWeatherIcon() {
		return currentCondWeatherIcon;
	}

	public int getCurrentCondWindSpeed() {
		return currentCondWindSpeed;
	}

	public String getCurrentCondWindDirection() {
		return currentCondWindDirection;
	}

	// Forecast
	private List<AccuWeatherForecastDay> forecastDays = new ArrayList<AccuWeatherForecastDay>();

	/**
	 * Returns the live list, not a copy, so a caller that adds to it changes this object. The list
	 * starts as an empty ArrayList, so it is non-null unless setForecastDays(null) was called.
	 */
	public List<AccuWeatherForecastDay> getForecastDays() {
		return forecastDays;
	}

	/*Set*/

	public void setUnitsTemp(String unitsTemp) {
		this.unitsTemp = unitsTemp;
	}

	public void setUnitsDist(String unitsDist) {
		this.unitsDist = unitsDist;
	}

	public void setUnitsSpeed(String unitsSpeed) {
		this.unitsSpeed = unitsSpeed;
	}

	public void setUnitsPres(String unitsPres) {
		this.unitsPres = unitsPres;
	}

	public void setUnitsPrec(String unitsPrec) {
		this.unitsPrec = unitsPrec;
	}

	public void setLocalCityId(String localCityId) {
		this.localCityId = localCityId;
	}

	public void setLocalCity(String localCity) {
		this.localCity = localCity;
	}

	public void setLocalAdminArea(String localAdminArea) {
		this.localAdminArea = localAdminArea;
	}

	public void setLocalCountryCode(String localCountryCode) {
		this.localCountryCode = localCountryCode;
	}

	public void setLocalCountry(String localCountry) {
		this.localCountry = localCountry;
	}

	public void setLocalPostalCode(String localPostalCode) {
		this.localPostalCode = localPostalCode;
	}

	public void setLocalLat(float localLat) {
		this.localLat = localLat;
	}

	public void setLocalLon(float localLon) {
		this.localLon = localLon;
	}

	public void setCurrentCondDaylight(boolean currentCondDaylight) {
		this.currentCondDaylight = currentCondDaylight;
	}

	public void setCurrentCondTemperature(int currentCondTemperature) {
		this.currentCondTemperature = currentCondTemperature;
	}

	public void setCurrentCondRealFeel(int currentCondRealFeel) {
		this.currentCondRealFeel = currentCondRealFeel;
	}

	public void setCurrentCondHumidity(String currentCondHumidity) {
		this.currentCondHumidity = currentCondHumidity;
	}

	public void setCurrentCondWeatherText(String currentCondWeatherText) {
		this.currentCondWeatherText = currentCondWeatherText;
	}

	public void setCurrentCondWeatherIcon(int currentCondWeatherIcon) {
		this.currentCondWeatherIcon = currentCondWeatherIcon;
	}

	public void setCurrentCondWindSpeed(int currentCondWindSpeed) {
		this.currentCondWindSpeed = currentCondWindSpeed;
	}

	public void setCurrentCondWindDirection(String currentCondWindDirection) {
		this.currentCondWindDirection = currentCondWindDirection;
	}

	/**
	 * Replaces the list reference itself without copying; null is accepted, and getForecastDays
	 * then returns null.
	 */
	public void setForecastDays(List<AccuWeatherForecastDay> forecastDays) {
		this.forecastDays = forecastDays;
	}


	
}
