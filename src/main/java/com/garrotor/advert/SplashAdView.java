package com.garrotor.advert;

import android.app.Activity;

/**
 * An ad view for a splash ad: a fullscreen ad the app shows while it starts. Its listener hears when the ad's page
 * has loaded (ready to show) or that no ad could be had.
 */
public class SplashAdView extends AdView {

    private SplashAdListener splashAdListener;
    private boolean adReady;

    public SplashAdView(Activity activity, VerveAdApi api) {
        super(activity, api);
        isSplashAdView = true;
    }

    public void setSplashAdSize(FullscreenAdSize size) {
        fullscreenAdSize = size;
    }

    public void setSplashAdListener(SplashAdListener listener) {
        splashAdListener = listener;
    }

    /** Whether the ad's page has loaded and can be shown. */
    public boolean isAdReady() {
        return adReady;
    }

    @Override
    protected void adPageFinished() {
        super.adPageFinished();
        if (!adReady) {
            adReady = true;
            if (splashAdListener != null) {
                splashAdListener.onAdReady();
            }
        }
    }

    @Override
    protected void adFailed(AdError error) {
        super.adFailed(error);
        if (splashAdListener != null) {
            splashAdListener.onAdFailed();
        }
    }

    @Override
    protected void adEmpty(AdResponse adResponse) {
        super.adEmpty(adResponse);
        if (splashAdListener != null) {
            splashAdListener.onAdFailed();
        }
    }
}
