package com.garrotor.droid.journalcourier.ads;

import com.garrotor.advert.AdError;
import com.garrotor.advert.AdListener;
import com.garrotor.advert.AdRequest;
import com.garrotor.advert.AdResponse;
import com.garrotor.advert.AdSize;
import com.garrotor.advert.AdView;
import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.common.EventLogger;
import com.garrotor.droid.journalcourier.managers.SettingsManager;
import com.garrotor.droid.journalcourier.v2.InvokeHelper;
import com.garrotor.droid.journalcourier.v2.VerveApplication;

/**
 * Adapts the Verve ad SDK's {@link AdView} to the {@link MediationBannerAdAdapter} interface.
 */
public class VerveBannerAdAdapter implements MediationBannerAdAdapter {

    private static final String AD_UNIT = "banner";

    private AdView adView;

    @Override
    public void loadBannerAd(final MediationBannerAdListener listener, MediationAdView containerView, AdSize adSize,
                             DisplayBlock displayBlock, ContentItem contentItem, boolean isListingScreen,
                             String position) {
        final EventLogger eventLogger = VerveApplication.getInstance().getEventLogger();
        final AdView view = new AdView(containerView.getContext(), VerveApplication.getInstance().getCAPI().getAdApi());
        view.setAdSize(adSize);
        view.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded(AdResponse ad) {
                eventLogger.logDebugAds("VerveBannerAdAdapter-onAdLoaded", "[Verve ads] Ad loaded successfully. AdView@: " + view.hashCode());
                listener.onAdLoaded(view);
            }

            @Override
            public void onAdPageFinished() {
                eventLogger.logDebugAds("VerveBannerAdAdapter-onAdPageFinished", "[Verve ads] Ad page finished. AdView@: " + view.hashCode());
            }

            @Override
            public void onNoAdReturned(AdResponse errorInfo) {
                eventLogger.logDebugAds("VerveBannerAdAdapter-onNoAdReturned", "[Verve ads] No fill.");
                listener.onAdFailed(errorInfo == null ? null : errorInfo.getAdTrackParams());
            }

            @Override
            public void onAdError(AdError errorInfo) {
                eventLogger.logWarningAds("VerveBannerAdAdapter-onAdError", "[Verve ads] Could not load ad: " + errorInfo);
                listener.onAdFailed(errorInfo == null ? null : errorInfo.getAdTrackParams());
            }
        });
        adView = view;

        AdRequest request = VerveAdUtils.createAdRequest(displayBlock);
        request.setAdSize(adSize);
        request.setPosition(position);
        VerveAdUtils.handlePreviewParameters(view, request, containerView.getContext().getString(R.string.deep_link_schema),
                AD_UNIT, adSize.getAdRequestValue());
        eventLogger.logDebugAds("VerveBannerAdAdapter-loadBannerAd", "adSize: " + adSize.name() + ", displayBlockId: "
                + displayBlock.getId() + ", position: " + position + ", listing: " + isListingScreen);

        SettingsManager settings = SettingsManager.getInstance();
        if (settings.isAdmin() || settings.isAdPreviewEnabled()) {
            try {
                InvokeHelper.requestAd(view, request, settings.isAdmin() && settings.getAdminAdFeedback(), true);
            } catch (Exception e) {
                eventLogger.logWarningAds("VerveBannerAdAdapter-loadBannerAd", "[Verve ads] Ad contains errors: " + e.getMessage());
                listener.onAdFailed();
            }
        } else {
            view.requestAd(request);
        }
    }

    @Override
    public void destroy() {
        if (adView != null) {
            adView.setAdListener(null);
            adView.cancelAdRequest();
            adView = null;
        }
    }
}
