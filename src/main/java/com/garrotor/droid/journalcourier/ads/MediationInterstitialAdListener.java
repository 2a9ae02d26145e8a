/*
 * Callbacks an adapter uses to report a ready interstitial, or a failure with optional tracking
 * parameters.
 */
package com.garrotor.droid.journalcourier.ads;

import java.util.Map;

public interface MediationInterstitialAdListener {
	public void onAdReady(MediationInterstitialAdAdapter interstitial);
	public void onAdFailed();
	public void onAdFailed(Map<String, String> trackParams);
}
