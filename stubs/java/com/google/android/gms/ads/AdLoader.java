/*
 * Stand-in for the load step Google Mobile Ads' AdView and InterstitialAd share: no ad network is reached; a request
 * with an ad unit id is answered with a plain ad on the main thread, one without is an invalid request.
 */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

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
                if (TextUtils.isEmpty(adUnitId)) {
                    if (current != null) {
                        current.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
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
