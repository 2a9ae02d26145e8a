package com.garrotor.advert.internal;

import com.garrotor.advert.InterstitialAdActivity;
import com.garrotor.advert.SplashAdActivity;

/**
 * The delegates {@link com.garrotor.advert.AdActivity} can run, by class name.
 */
public final class Activities {

    public static final String EXPANDED_AD_ACTIVITY = ExpandedAdActivity.class.getName();
    public static final String INTERSTITIAL_AD_ACTIVITY = InterstitialAdActivity.class.getName();
    public static final String SPLASH_AD_ACTIVITY = SplashAdActivity.class.getName();

    private Activities() {
    }
}
