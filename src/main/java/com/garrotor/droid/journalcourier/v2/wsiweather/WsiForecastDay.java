/*
 * Holds one day of a forecast: its date, high and low temperatures in both Fahrenheit and Celsius,
 * an icon code and a sky description, all set and read through plain accessors.
 */
package com.garrotor.droid.journalcourier.v2.wsiweather;

import java.util.Date;

public class WsiForecastDay {
	/**
	 * The Date object is stored and returned by reference, so changing it elsewhere changes this
	 * day too.
	 */
	private Date dateUtc;
	/**
	 * Temperatures default to 0, which cannot be told apart from a real zero reading.
	 */
	private int hiTempF = 0, loTempF = 0, hiTempC = 0, loTempC = 0;
	private int iconCode = 0;
	private String sky;
	
	public Date getDateUtc() {
		return dateUtc;
	}
	public int getHiTempF() {
		return hiTempF;
	}
	public int getLoTempF() {
		return loTempF;
	}
	public int getHiTempC() {
		return hiTempC;
	}
	public int getLoTempC() {
		return loTempC;
	}
	public int getIconCode() {
		return iconCode;
	}
	public String getSky() {
		return sky;
	}
	
	public void setDateUtc(Date dateUtc) {
		this.dateUtc = dateUtc;
	}
	public void setHiTempF(int hiTempF) {
		this.hiTempF = hiTempF;
	}
	public void setLoTempF(int loTempF) {
		this.loTempF = loTempF;
	}
	public void setHiTempC(int hiTempC) {
		this.hiTempC = hiTempC;
	}
	public void setLoTempC(int loTempC) {
		this.loTempC = loTempC;
	}
	public void setIconCode(int iconCode) {
		this.iconCode = iconCode;
	}
	public void setSky(String sky) {
		this.sky = sky;
	}
	
}
