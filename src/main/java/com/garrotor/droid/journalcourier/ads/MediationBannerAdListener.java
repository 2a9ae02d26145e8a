package com.garrotor.droid.journalcourier.ads;

import android.view.View;

import java.util.Map;

/**
 * In MediationAdView both failure callbacks advance the chain. The map variant first stores the
 * parameters if they are non-empty.
 */
public interface MediationBannerAdListener {

    /**
     * Called when ad loading was successful.
     * @param view  The View containing the ad.
     */
    void onAdLoaded(View view);

    /**
     * Called when an ad request failed.
     */
    void onAdFailed();

    /**
     * Called when an ad request failed, with tracking parameters to report.
     */
    void onAdFailed(Map<String, String> adTrackParams);

}
