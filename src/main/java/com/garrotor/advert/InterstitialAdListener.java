package com.garrotor.advert;

/**
 * Receives interstitial events; it is called only while one is registered.
 */
public interface InterstitialAdListener {
    /**
     * Notify that interstitial has been loaded and is ready to be displayed
     */
    void onAdReady();

    /**
     * Notify that interstitial has been closed
     */
    void onAdClosed();

    /**
     * Notify that ad has failed to load
     */
    void onAdFailed(AdError adError);

    /**
     * Notify that no ad was returned
     */
    void onNoAdReturned();
}
