/*
 * Wraps a Google InterstitialAd behind MediationInterstitialAdAdapter, and subclasses supply the
 * ad unit id. loadInterstitialAd resolves the id, reuses the existing ad if the id matches or
 * creates a new one, and passes every load result to the caller's listener. showInterstitialAd
 * works only once the ad has loaded. destroy detaches the listener and drops the ad, so the next
 * load starts fresh.
 */
package com.garrotor.droid.journalcourier.ads;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.garrotor.advert.FullscreenAdSize;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.droid.journalcourier.common.EventLogger;
import com.garrotor.droid.journalcourier.v2.VerveApplication;

/**
 * Adapts a Google InterstitialAd to the {@link MediationInterstitialAdAdapter} interface.
 */
public abstract class AbstractGoogleInterstitialAdAdapter implements MediationInterstitialAdAdapter {
  /**
   * Null until the first load and after destroy; replaced whenever the ad unit id changes.
   */
  private InterstitialAd interstitialAd;
  private EventLogger eventLogger;
  protected String account_id;

  public AbstractGoogleInterstitialAdAdapter(String account_id) {
    super();
    this.account_id = account_id;
    eventLogger = VerveApplication.getInstance().getEventLogger();
  }

  @Override
  public void loadInterstitialAd(final MediationInterstitialAdListener listener,
                                 Activity activity,
                                 FullscreenAdSize adSize,
                                 DisplayBlock displayBlock) {
    String adUnitId;
    try {
      // An exception from the subclass becomes a failed-ad callback.
      adUnitId = getAdUnitId(displayBlock);
    } catch (Exception e) {
      eventLogger.logErrorConfig("AbstractGoogleInterstitialAdAdapter-loadInterstitialAd", "[Google ads] Failed to generate AdUnitID. exception: " + e.getMessage());
      listener.onAdFailed();
      return;
    }

    // destroy nulls the field, so the block below creates a new ad for the new id.
    if (interstitialAd != null && !adUnitId.equals(interstitialAd.getAdUnitId())) {
      // there is an active InterstitialAd and the ad unit ID has changed:
      // destroy the current InterstitialAd so we don't show an ad for the wrong ad unit ID
      destroy();
    }

    if (interstitialAd == null) {
      interstitialAd = new InterstitialAd(activity);
      interstitialAd.setAdUnitId(adUnitId);
    }

    // Every success or failure is forwarded, with no first-load tracking as in the banner adapter.
    interstitialAd.setAdListener(new AdListener() {
      @Override
      public void onAdLoaded() {
        eventLogger.logDebugAds("AbstractGoogleInterstitialAdAdapter-onAdLoaded", "[Google ads] Interstitial ad loaded successfully.");
        // Passes this adapter so the listener can call showInterstitialAd on it.
        listener.onAdReady(AbstractGoogleInterstitialAdAdapter.this);
      }

      @Override
      public void onAdFailedToLoad(int errorCode) {
        String error;
        switch (errorCode) {
          case AdRequest.ERROR_CODE_INTERNAL_ERROR:
            error = "ERROR_CODE_INTERNAL_ERROR";
            break;
          case AdRequest.ERROR_CODE_INVALID_REQUEST:
            error = "ERROR_CODE_INVALID_REQUEST";
            break;
          case AdRequest.ERROR_CODE_NETWORK_ERROR:
            error = "ERROR_CODE_NETWORK_ERROR";
            break;
          case AdRequest.ERROR_CODE_NO_FILL:
            error = "ERROR_CODE_NO_FILL";
            break;
          default:
            error = "unknown";
        }

        eventLogger.logWarningAds("AbstractGoogleInterstitialAdAdapter-onAdFailedToLoad", "Google ads] Could not load interstitial ad. error: " + error);
        listener.onAdFailed();
      }
    });

    AdRequest adRequest = new AdRequest.Builder().build();
    try {
      interstitialAd.loadAd(adRequest);
    } catch (Exception e) {
      eventLogger.logWarningAds("AbstractGoogleInterstitialAdAdapter-loadInterstitialAd", "[Google ads] Ad contains errors: " + e.getMessage());
      listener.onAdFailed();
    }
  }

  @Override
  public void showInterstitialAd() {
    // Calling before onAdReady throws IllegalStateException.
    if (interstitialAd == null || !interstitialAd.isLoaded()) {
      throw new IllegalStateException("Interstitial ad is not ready.");
    }

    interstitialAd.show();
  }

  @Override
  public void destroy() {
    // Clearing the listener keeps callbacks from reaching an earlier caller.
    if (interstitialAd != null) {
      interstitialAd.setAdListener(null);
      interstitialAd = null;
    }
  }

  protected abstract String getAdUnitId(DisplayBlock displayBlock);
}
