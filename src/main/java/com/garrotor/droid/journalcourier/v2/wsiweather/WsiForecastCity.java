/*
 * Describes one selectable forecast location by city id, name, state abbreviation and ZIP code,
 * plus a flag marking it as the default location.
 */
package com.garrotor.droid.journalcourier.v2.wsiweather;

public class WsiForecastCity {
	private String cityId, cityName, stateAbbr, zipCode;
	/**
	 * Starts true, so every new instance counts as the default location until
	 * setIsDefaultLocation(false) is called.
	 */
	private boolean isDefaultLocation = true;
	
	public String getCityId() {
		return cityId;
	}
	public String getCityName() {
		return cityName;
	}
	public String getStateAbbr() {
		return stateAbbr;
	}
	public String getZipCode() {
		return zipCode;
	}
	public boolean isDefaultLocation() {
		return isDefaultLocation;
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
	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}
	public void setIsDefaultLocation(boolean isDefault) {
		this.isDefaultLocation = isDefault;
	}
	
}
