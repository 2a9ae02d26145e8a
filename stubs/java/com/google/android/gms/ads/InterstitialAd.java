/* Stand-in for Google Mobile Ads' InterstitialAd: loads a plain ad; showing it uses it up. */
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {

    private String adUnitId;
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context is null");
        }
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        loaded = false;
        AdLoader.load(adUnitId, request, new Runnable() {
            @Override
            public void run() {
                loaded = true;
            }
        }, new AdLoader.AdListenerRef() {
            @Override
            public AdListener get() {
                return adListener;
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) {
            throw new IllegalStateException("The interstitial has not loaded.");
        }
        loaded = false;
    }
}
