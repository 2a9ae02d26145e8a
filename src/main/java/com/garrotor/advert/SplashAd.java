package com.garrotor.advert;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.garrotor.advert.internal.Activities;

import java.lang.ref.WeakReference;

/**
 * A splash ad shown over the app when it comes back to the foreground: requested in the background, shown
 * fullscreen if it is ready within the timeout, and closed after the duration (or by the user).
 */
public class SplashAd {

    /** The splash ad view the splash activity shows. */
    static WeakReference<SplashAdView> lastAdView = new WeakReference<SplashAdView>(null);

    private final Activity activity;
    private final SplashAdView adView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int timeoutMs = 3000;
    private int durationMs = 5000;
    private boolean timedOut;

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            timedOut = true;
            AdSdkLogger.logInfo("Splash ad not ready within " + timeoutMs + " ms");
            adView.cancelAdRequest();
        }
    };

    public SplashAd(Activity activity, VerveAdApi api) {
        this.activity = activity;
        adView = new SplashAdView(activity, api);
        adView.setSplashAdSize(api.isTablet() ? FullscreenAdSize.TABLET : FullscreenAdSize.PHONE);
        adView.setSplashAdListener(new SplashAdListener() {
            @Override
            public void onAdReady() {
                handler.removeCallbacks(timeout);
                if (!timedOut && !SplashAd.this.activity.isFinishing()) {
                    show();
                }
            }

            @Override
            public void onAdFailed() {
                handler.removeCallbacks(timeout);
            }
        });
    }

    /** How long (ms) the ad may take to be ready; a later ad is not shown. */
    public void setTimeout(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    /** How long (ms) the ad stays on screen. */
    public void setDuration(int durationMs) {
        this.durationMs = durationMs;
    }

    int getDuration() {
        return durationMs;
    }

    private void requestAd(AdRequest request, boolean showFeedbackButton, boolean adminMode) throws Exception {
        timedOut = false;
        handler.postDelayed(timeout, timeoutMs);
        java.lang.reflect.Method method = AdView.class.getDeclaredMethod("requestAd", AdRequest.class, boolean.class, boolean.class);
        method.setAccessible(true);
        method.invoke(adView, request, showFeedbackButton, adminMode);
    }

    private void show() {
        lastAdView = new WeakReference<SplashAdView>(adView);
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean("SplashAdActivity.PausedForSplashAd", true).apply();
        Intent intent = AdActivity.createIntent(activity, Activities.SPLASH_AD_ACTIVITY, this, false);
        activity.startActivity(intent);
    }
}
