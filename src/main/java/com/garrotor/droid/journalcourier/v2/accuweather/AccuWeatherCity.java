/*
 * Holds one city match: city name, administrative area, country code and name, and a location id.
 * AccuWeatherDownloader delivers lists of these to an AccuWeatherCityListener.
 */
package com.garrotor.droid.journalcourier.v2.accuweather;

public class AccuWeatherCity 
{
	private String city;
	private String adminArea;
	private String countryCode;
	private String country;
	/**
	 * Nothing validates the fields, so each stays null until its setter is called.
	 */
	private String locationId;
	
	public String getCity() {
		return city;
	}
	public String getAdminArea() {
		return adminArea;
	}
	public String getCountryCode() {
		return countryCode;
	}
	public String getCountry() {
		return country;
	}
	public String getLocationId() {
		return locationId;
	}

	public void setCity(String city) {
		this.city = city;
	}
	public void setAdminArea(String adminArea) {
		this.adminArea = adminArea;
	}
	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}
	public void setCountry(String country) {
		this.country = country;
	}
	public void setLocationId(String locationId) {
		this.locationId = locationId;
	}
	
	
}
