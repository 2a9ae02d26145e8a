/*
 * Wraps one Google AdView behind MediationBannerAdAdapter, and subclasses supply the ad unit id.
 * Each loadBannerAd call resolves the id, reuses the AdView when the id is unchanged or builds a
 * new one, attaches a fresh listener and sends a request. Only the first result after each call
 * reaches the caller's listener; later automatic refreshes are just logged. The adView field is
 * shared between the load call and its callbacks, and a failed first load clears it.
 */
package com.garrotor.droid.journalcourier.ads;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.garrotor.advert.AdSize;
import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.droid.journalcourier.common.EventLogger;
import com.garrotor.droid.journalcourier.v2.VerveApplication;

/**
 * Adapts a Google AdView to the {@link com.garrotor.droid.journalcourier.ads.MediationBannerAdAdapter} interface.
 */
public abstract class AbstractGoogleBannerAdAdapter implements MediationBannerAdAdapter{

  /**
   * Kept across calls so the view can be reused; null before the first load and after a failed
   * first load.
   */
  private AdView adView;
  private EventLogger eventLogger;
  protected String account_id;

  public AbstractGoogleBannerAdAdapter(String account_id) {
    super();
    this.account_id = account_id;
    eventLogger = VerveApplication.getInstance().getEventLogger();
  }

  @Override
  public void loadBannerAd(final MediationBannerAdListener listener,
                           MediationAdView containerView,
                           AdSize adSize, DisplayBlock displayBlock,
                           ContentItem contentItem,
                           boolean isListingScreen,
                           String bannerPosition) {

    String adUnitId;
    try {
      // An exception from the subclass is reported as a failed ad instead of being thrown.
      adUnitId = getAdUnitId(displayBlock, contentItem);
    } catch (Exception e) {
      eventLogger.logErrorConfig("AbstractGoogleBannerAdAdapter-loadBannerAd", "[Google ads] Failed to generate AdUnitID. exception: " + e.getMessage());
      listener.onAdFailed();
      return;
    }

    // destroy only detaches the listener, so the field is cleared here to force a new view below.
    if (adView != null && !adUnitId.equals(adView.getAdUnitId())) {
      // there is an active AdView and the ad unit ID has changed:
      // destroy the current AdView so we don't show an ad for the wrong ad unit ID
      destroy();
      // prepare to create a new AdView
      adView = null;
    }

    if (adView == null) {
      adView = new AdView(containerView.getContext());
      adView.setAdUnitId(adUnitId);
      // TABLET_BANNER maps to LEADERBOARD, and any other value, null included, maps to BANNER.
      if (adSize == AdSize.MEDIUM_RECTANGLE) {
        adView.setAdSize(com.google.android.gms.ads.AdSize.MEDIUM_RECTANGLE);
      } else if (adSize == AdSize.TABLET_BANNER) {
        adView.setAdSize(com.google.android.gms.ads.AdSize.LEADERBOARD);
      } else {
        adView.setAdSize(com.google.android.gms.ads.AdSize.BANNER);
      }
      eventLogger.logDebugAds("AbstractGoogleBannerAdAdapter-loadBannerAd", "[Google ads] create view. AdView@: " + adView.hashCode() + ", adUnitId: " + adUnitId + ", adSize: " + adView.getAdSize().toString());
    }

    // A new listener replaces the old one on every call, so its flag starts true again and the
    // next result goes to this call's listener.
    adView.setAdListener(new AdListener() {

      // This is necessary when the onAdLoaded is called after it reloads the ad upon ad rotation, instead of
      // during initial load.
      private boolean isInitialLoad = true;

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

        // Only the first failure reaches the caller; the view is then destroyed and the field
        // nulled so the next loadBannerAd builds a new AdView.
        if (isInitialLoad) {
          isInitialLoad = false;

          eventLogger.logWarningAds("AbstractGoogleBannerAdAdapter-onAdFailedToLoad", "[Google ads] Could not load ad. Error: " + error + ", AdView@: " + adView.hashCode());
          listener.onAdFailed();
          // cleanup
          eventLogger.logDebugAds("AbstractGoogleBannerAdAdapter-onAdFailedToLoad", "[Google ads] destroy view. AdView@: " + adView.hashCode());
          adView.removeAllViews();
          adView.destroy();
          adView = null;
        } else {
          eventLogger.logWarningAds("AbstractGoogleBannerAdAdapter-onAdFailedToLoad", "[Google ads] Could not refresh ad. Error code. Error: " + error + ", AdView@: " + adView.hashCode());
        }
      }

      @Override
      public void onAdLoaded() {
        // Later loads come from the view's own refresh and are not passed on, because the caller
        // already holds this view.
        if (isInitialLoad) {
          // the ad is handed to the listener only once it has loaded
          isInitialLoad = false;
          eventLogger.logDebugAds("AbstractGoogleBannerAdAdapter-onAdLoaded", "[Google ads] Ad loaded successfully. AdView@: " + adView.hashCode());
          listener.onAdLoaded(adView);
        } else {
          eventLogger.logDebugAds("AbstractGoogleBannerAdAdapter-onAdLoaded", "[Google ads] Ad refreshed successfully. AdView@: " + adView.hashCode());
        }
      }
    });

    AdRequest adRequest = new AdRequest.Builder().build();
    try {
      // A synchronous failure is reported, but the view stays in the field and is reused on the
      // next call with the same id.
      adView.loadAd(adRequest);
    } catch (Exception exception) {
      eventLogger.logWarningAds("AbstractGoogleBannerAdAdapter-onAdFailedToLoad", "\"[Google ads] Ad contains errors, AdView@: " + adView.hashCode());
      listener.onAdFailed();

      eventLogger.logDebugAds("AbstractGoogleBannerAdAdapter-onAdFailedToLoad", "[Google ads] destroy view. AdView@: " + adView.hashCode());
    }
  }

  @Override
  public void destroy() {
    if (adView != null) {
      adView.setAdListener(null);
    }
  }

  protected abstract String getAdUnitId(DisplayBlock displayBlock, ContentItem contentItem);
}
