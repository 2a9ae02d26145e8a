package com.garrotor.droid.journalcourier.v2.accuweather;

/** The daytime or nighttime part of one AccuWeather forecast day. */
public class AccuWeatherForecast
{
	private String textShort;
	private String textLong;
	private int weatherIcon;
	private int highTemperature;
	private int lowTemperature;
	private int realFeelHigh;
	private int realFeelLow;
	private int windSpeed;
	private String windDirection;

	public String getTextShort() {
		return textShort;
	}

	public int getWeatherIcon() {
		return weatherIcon;
	}

	public int getHighTemperature() {
		return highTemperature;
	}

	public int getLowTemperature() {
		return lowTemperature;
	}

	public int getWindSpeed() {
		return windSpeed;
	}

	public String getWindDirection() {
		return windDirection;
	}

	public void setTextShort(String textShort) {
		this.textShort = textShort;
	}

	public void setTextLong(String textLong) {
		this.textLong = textLong;
	}

	public void setWeatherIcon(int weatherIcon) {
		this.weatherIcon = weatherIcon;
	}

	public void setHighTemperature(int highTemperature) {
		this.highTemperature = highTemperature;
	}

	public void setLowTemperature(int lowTemperature) {
		this.lowTemperature = lowTemperature;
	}

	public void setRealFeelHigh(int realFeelHigh) {
		this.realFeelHigh = realFeelHigh;
	}

	public void setRealFeelLow(int realFeelLow) {
		this.realFeelLow = realFeelLow;
	}

	public void setWindSpeed(int windSpeed) {
		this.windSpeed = windSpeed;
	}

	public void setWindDirection(String windDirection) {
		this.windDirection = windDirection;
	}
}
