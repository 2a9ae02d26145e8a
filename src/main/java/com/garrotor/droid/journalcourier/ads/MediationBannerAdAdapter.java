package com.garrotor.droid.journalcourier.ads;

import com.garrotor.advert.AdSize;
import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;

/**
 * MediationAdView moves to the next network only through the listener's onAdFailed callbacks and
 * shows an ad only through onAdLoaded. An adapter that never calls back stops the chain.
 */
public interface MediationBannerAdAdapter {

    /**
     * Load an ad from this ad network.
     * @param listener Listener to be notified on loading state changes
     * @param adView view that hosts the ad
     * @param adSize requested ad size
     * @param displayBlock current screen module
     * @param contentItem current screen ContentItem, may be null
     * @param isListingScreen true if the user is on a listing screen
     * @param position ad position on screen
     */
    void loadBannerAd(MediationBannerAdListener listener, MediationAdView adView, AdSize adSize, DisplayBlock displayBlock, ContentItem contentItem, boolean isListingScreen, String position);

    /**
     * Method for destroying client resources in ad networks.
     */
    void destroy();

}
