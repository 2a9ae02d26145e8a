/*
 * Network names used in the mediation chain preference and in ad tracking; NO_FILL marks an
 * unfilled request.
 */
package com.garrotor.droid.journalcourier.ads;

public interface MediationNetwork {
	public static final String VERVE = "verve";
	public static final String DFP = "dfp";
	public static final String ADX = "adx";
	public static final String NO_FILL = "none";
}
