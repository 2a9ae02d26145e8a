/*
 * Holds one forecast day: an observation date, a day code string, and separate daytime and
 * night-time AccuWeatherForecast objects. AccuWeatherData keeps a list of these.
 */
package com.garrotor.droid.journalcourier.v2.accuweather;

import java.util.Date;

public class AccuWeatherForecastDay 
{
	private Date obsDate;
	private String dayCode;
	
	private AccuWeatherForecast dayTimeForecast;
	private AccuWeatherForecast nightTimeForecast;
	
	public Date getObsDate() {
		return obsDate;
	}

	public String getDayCode() {
		return dayCode;
	}

	public AccuWeatherForecast getDayTimeForecast() {
		return dayTimeForecast;
	}

	public AccuWeatherForecast getNightTimeForecast() {
		return nightTimeForecast;
	}

	/**
	 * Stores the given Date reference itself, so later changes to that Date show through
	 * getObsDate.
	 */
	public void setObsDate(Date obsDate) {
		this.obsDate = obsDate;
	}

	public void setDayCode(String dayCode) {
		this.dayCode = dayCode;
	}

	public void setDayTimeForecast(AccuWeatherForecast dayTimeForecast) {
		this.dayTimeForecast = dayTimeForecast;
	}

	public void setNightTimeForecast(AccuWeatherForecast nightTimeForecast) {
		this.nightTimeForecast = nightTimeForecast;
	}

	
}
