/*
 * Contract for an interstitial network adapter: load with a result listener, show the loaded ad,
 * and release its resources.
 */
package com.garrotor.droid.journalcourier.ads;

import android.app.Activity;

import com.garrotor.advert.FullscreenAdSize;
import com.garrotor.capi.DisplayBlock;

public interface MediationInterstitialAdAdapter {
	public void loadInterstitialAd(MediationInterstitialAdListener listener, Activity activity, FullscreenAdSize adSize, DisplayBlock displayBlock);
	public void showInterstitialAd();
	public void destroy();
}
