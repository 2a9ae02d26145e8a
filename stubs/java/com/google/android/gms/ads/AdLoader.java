/*
 * Stand-in for the load step Google Mobile Ads' AdView and InterstitialAd share: no ad network is reached; a request
 * with an ad unit id is answered with a plain ad on the main thread, one without is an invalid request; the network
 * has no ad (no fill) for the ad units the setting gms.ads.unfilled lists (comma separated; a test may set it).
 */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.Arrays;

final class AdLoader {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private AdLoader() {
    }

    static void load(final String adUnitId, final AdRequest request, final Runnable loaded, final AdListenerRef listener) {
        if (request == null) {
            throw new IllegalArgumentException("AdRequest is null");
        }
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                AdListener current = listener.get();
                boolean unfilled = Arrays.asList(System.getProperty("gms.ads.unfilled", "").split(",")).contains(adUnitId);
                if (TextUtils.isEmpty(adUnitId) || unfilled) {
                    if (current != null) {
                        current.onAdFailedToLoad(unfilled ? AdRequest.ERROR_CODE_NO_FILL : AdRequest.ERROR_CODE_INVALID_REQUEST);
                    }
                    return;
                }
                loaded.run();
                if (current != null) {
                    current.onAdLoaded();
                }
            }
        });
    }

    /** The listener as set when the answer arrives. */
    interface AdListenerRef {
        AdListener get();
    }
}
