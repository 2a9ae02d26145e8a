/*
 * Creates, loads, shows and disposes of one interstitial ad on behalf of the mediation layer.
 * loadInterstitialAd builds an InterstitialAd and routes its callbacks to the mediation listener.
 * It fills an AdRequest from the display block, the settings and the admin options, and logs a
 * one-line summary of those parameters. It then requests the ad either through InvokeHelper, in
 * admin or preview mode, or directly. The ad is kept in a field that showInterstitialAd and
 * destroy also use, so a load must come before a show, and destroy releases the ad.
 */
package com.garrotor.droid.journalcourier.ads;

import android.app.Activity;
import android.location.Location;

import com.garrotor.advert.AdError;
import com.garrotor.advert.AdRequest;
import com.garrotor.advert.Category;
import com.garrotor.advert.FullscreenAdSize;
import com.garrotor.advert.InterstitialAd;
import com.garrotor.advert.InterstitialAdListener;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.common.EventLogger;
import com.garrotor.droid.journalcourier.common.Logger;
import com.garrotor.droid.journalcourier.managers.SettingsManager;
import com.garrotor.droid.journalcourier.v2.InvokeHelper;
import com.garrotor.droid.journalcourier.v2.VerveApplication;
import com.garrotor.droid.journalcourier.v2.VerveUtils;

public class VerveInterstitialAdAdapter implements MediationInterstitialAdAdapter {

    /**
     * Replaced on every load and set to null by destroy; while it is null, showInterstitialAd
     * throws.
     */
    private InterstitialAd interstitialAd;

    @Override
    public void loadInterstitialAd(final MediationInterstitialAdListener listener,
                                   final Activity activity,
                                   final FullscreenAdSize adSize,
                                   final DisplayBlock displayBlock) {
        // Captured as a final local so the anonymous listener below can use it.
        final EventLogger eventLogger = VerveApplication.getInstance().getEventLogger();

        // loading ad
        interstitialAd = new InterstitialAd(activity, VerveApplication.getInstance().getCAPI().getAdApi());
        interstitialAd.setInterstitialAdSize(adSize);
        // A ready ad hands this adapter to the listener so the caller can later call
        // showInterstitialAd; both failure and no-fill report onAdFailed.
        interstitialAd.setInterstitialAdListener(new InterstitialAdListener() {
            @Override
            public void onAdReady() {
                eventLogger.logDebugAds("VerveInterstitialAdAdapter-loadInterstitialAd-onAdReady", "[Verve ads] Interstitial ad loaded successfully.");
                listener.onAdReady(VerveInterstitialAdAdapter.this);
            }

            @Override
            public void onAdFailed(AdError adError) {
                eventLogger.logWarningAds("VerveInterstitialAdAdapter-loadInterstitialAd-onAdFailed", "[Verve ads] Could not load interstitial ad.");
                // Unlike the no-fill and exception paths, this passes the error's tracking
                // parameters to the listener.
                listener.onAdFailed(adError.getAdTrackParams());
            }

            @Override
            public void onNoAdReturned() {
                Logger.logWarning("[Verve ads] Interstitial ad No Fill.");
                eventLogger.logDebugAds("VerveInterstitialAdAdapter-loadInterstitialAd-onNoAdReturned", "[Verve ads] Interstitial ad No Fill.");
                listener.onAdFailed();
            }

            // Closing is only logged; the mediation listener is not told.
            @Override
            public void onAdClosed() {
                eventLogger.logDebugAds("VerveInterstitialAdAdapter-loadInterstitialAd-onAdClosed", "[Verve ads] Interstitial ad closed.");
            }
        });

        // Collects every request parameter into one debug line, e.g. "adSize: PHONE,
        // displayBlockId: ..., locationMode: ...".
        final StringBuilder logEventBulder = new StringBuilder();
        logEventBulder.append("adSize: ").append(adSize.name());

        // setting parameters
        final AdRequest request = new AdRequest();
        request.setDisplayBlockId(displayBlock.getId());
        // These lines run outside the try block further down, so any exception thrown here reaches
        // the caller instead of listener.onAdFailed.
        request.setCategory(Category.valueOf(displayBlock.getAdCategoryId()));
        request.setPartnerModuleId(String.valueOf(displayBlock.getPartnerModuleId()));

        logEventBulder.append(", displayBlockId: ").append(displayBlock.getId())
                .append(", categoryId: ").append(displayBlock.getAdCategoryId())
                .append(", partnerModuleId: ").append(displayBlock.getPartnerModuleId())
                .append(", locationMode: ").append(SettingsManager.getInstance().getLocationMode());
        // location mode 1: postal code
        if (SettingsManager.getInstance().getLocationMode() == 1) {
            // A postal code is sent only in location mode 1; other modes add no location here.
            request.setPostal(SettingsManager.getInstance().getLastPostal());
            logEventBulder.append(", postal: ").append(SettingsManager.getInstance().getLastPostal());
        }

        // Stays false for non-admin users and is read only on the InvokeHelper path.
        boolean showFeedback = false;
        // check if user is admin
        if (SettingsManager.getInstance().isAdmin()) {
            logEventBulder.append(", admin: true");
            final Location adminAdLocation = SettingsManager.getInstance().getAdminAdLocation();
            // The admin location override is applied only when one is stored; otherwise the
            // request carries no location from this step.
            if (adminAdLocation != null) {
                request.setLocation(adminAdLocation);
            }

            showFeedback = SettingsManager.getInstance().getAdminAdFeedback();
            // With no admin location, the null is appended as the text "null".
            logEventBulder.append(", admin location: ").append(adminAdLocation != null ? adminAdLocation.toString() : adminAdLocation)
                    .append(", showFeedback: ").append(showFeedback);
        }

        // Unit name and size come from the device type, not from the adSize argument: a tablet
        // gives "tinter" with the TABLET value, anything else gives "inter" with the PHONE value.
        final String adUnit = VerveUtils.isTablet() ? "tinter" : "inter";
        final String adUnitSize = VerveUtils.isTablet() ? FullscreenAdSize.TABLET.getAdRequestValue() : FullscreenAdSize.PHONE.getAdRequestValue();
        // The preview handling receives the ad, the request, the app's deep-link scheme string and
        // the unit values chosen above.
        VerveAdUtils.handlePreviewParameters(interstitialAd, request,
                activity.getString(R.string.deep_link_schema), adUnit, adUnitSize);
        logEventBulder.append(", adUnit: ").append(adUnit);

        // logging ad event
        eventLogger.logDebugAds("VerveInterstitialAdAdapter-loadInterstitialAd", logEventBulder.toString());

        // if admin or preview mode
        final boolean shouldUseDisplayInvoke = SettingsManager.getInstance().isAdmin() || SettingsManager.getInstance().isAdPreviewEnabled();
        // Admin users and preview mode load through InvokeHelper, and any exception there becomes
        // a failure without parameters; the regular path has no catch.
        if (shouldUseDisplayInvoke) {
            // load through InvokeHelper
            try {
                InvokeHelper.requestAd(interstitialAd, request, showFeedback, true);
            } catch (final Exception e) {
                eventLogger.logWarningAds("VerveInterstitialAdAdapter-loadInterstitialAd",
                        String.format("[Verve ads] Ad contains errors: %s", e.getMessage()));
                // Reported the same way as a no-fill, with no tracking parameters.
                listener.onAdFailed();
            }
        } else {
            // load regular ad
            interstitialAd.requestAd(request);
        }
    }

    @Override
    public void showInterstitialAd() {
        // Throws when nothing is loaded, when the ad is not ready yet, or after destroy.
        if (interstitialAd != null && interstitialAd.isAdReady()) {
            interstitialAd.display();
        } else {
            throw new IllegalStateException("Interstitial ad is not ready.");
        }
    }

    @Override
    public void destroy() {
        if (interstitialAd != null) {
            // The callbacks are detached before cleanUp; nulling the field turns a repeated
            // destroy into a no-op and makes a later show throw.
            interstitialAd.setInterstitialAdListener(null);
            interstitialAd.cleanUp();
            interstitialAd = null;
        }
    }
}
