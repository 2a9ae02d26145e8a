/*
 * Adds a banner load for the middle ad slot of a content item, walking the inherited adapter chain
 * until one network fills. loadBannerAdWithCallback gives up early when no adapters exist, when
 * the item's AdCel annotation asks for no banner, when a web item may not show one, or when a
 * tablet screen is narrower than the tablet banner. It then starts at the first network that
 * passes the QA-preview check, and each failure moves to the next network that passes it. After
 * the last failure it calls the view's onAdFailed(false). On success the view becomes visible,
 * then the optional resize and load callbacks run.
 */
package com.garrotor.droid.journalcourier.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.garrotor.advert.AdSize;
import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.capi.JsObject;
import com.garrotor.droid.journalcourier.v2.VerveUtils;

import java.lang.ref.WeakReference;
import java.util.Map;

public class MiddleMediationAdView extends MediationAdView {

	public MiddleMediationAdView(Context context) {
		super(context);
	}
	
	public MiddleMediationAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public MiddleMediationAdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void loadBannerAdWithCallback(final DisplayBlock displayBlock, final ContentItem contentItem,
			MiddleAdLoadCallback middleAdLoadCallback, ResizeMiddleAdPlaceCallback resizeMiddleAdPlaceCallback, View contentView) {

		// The content view is held only weakly; a null argument keeps any reference set earlier.
		if (contentView != null) {
			this.viewWeakReference = new WeakReference<View>(contentView);
		}
		
		if (adapters.size() == 0) {
			eventLogger.logWarningConfig("MiddleMediationAdView-constructor", "NO ADS - ad network adapters are not configured.");
			return;
		}
		
		// A null contentItem gives no annotation, which skips the AdCel check.
		JsObject adCelAnnotateObject = contentItem == null ? null : contentItem.getAdCelAnnotateObject();
	    if (adCelAnnotateObject != null && VerveAdUtils.checkAdCelAnnotate(adCelAnnotateObject, "bannerdisplay", "vervebannernone")) {
	    	eventLogger.logDebugConfig("MiddleMediationAdView-constructor","bannerdisplay-vervebannernone-NO ADS");
	        return;
	    }

		boolean showAdOnWebItem = VerveAdUtils.showBannerOnWebItem(adCelAnnotateObject);		
		// NOTE: AdCel overrides showing link ads so check this after we check if AdCel overrides
		if (contentItem != null && contentItem.isWeb() && !showAdOnWebItem) {
			eventLogger.logDebugConfig("MiddleMediationAdView-constructor","NO ADS - article is link item");
			return;
		}

		// The cast needs the view to be created with an Activity context; any other Context throws
		// ClassCastException here.
		int width = VerveUtils.getScreenWidth((Activity) getContext());
		// Only the tablet banner size is width-checked; phone sizes always go on to the request.
		if (adSize == AdSize.TABLET_BANNER && width < AdSize.TABLET_BANNER.getWidthInPixels(getContext())) {
			eventLogger.logDebugAds("MiddleMediationAdView-constructor","NO ADS - tablet is not wide enough to show 728x90 ad");
			return;
		}
		
		final int requestIndex = getQAPreviewRequestIndex();
		
		MediationBannerAdListener listener = new MediationBannerAdListener() {

			// Chain position of the adapter currently loading, advanced on each failure.
			private int index = requestIndex;
			
			@Override
			public void onAdLoaded(View adView) {
				// Non-Verve fills are tracked here with any stored parameters, which are then
				// cleared; this listener does not track Verve fills.
				if(!(adapters.get(index) instanceof VerveBannerAdAdapter)) {
					VerveAdUtils.trackAdRequest(trackURL, displayBlock, contentItem, false, "bottom", adSize, adTrackParams, null);
					adTrackParams = null;
				}
				
				// Only INVISIBLE is switched to VISIBLE; a GONE view stays GONE.
				if(getVisibility() == View.INVISIBLE) setVisibility(View.VISIBLE);
				
				MiddleMediationAdView.this.onAdLoaded(adView);
				if (resizeMiddleAdPlaceCallback != null) {
					resizeMiddleAdPlaceCallback.onResizePlace();
				}
				
				// On API level 16 the load callback runs one second later through a Handler on the
				// current thread's Looper; on other levels it runs at once.
				if (Build.VERSION.SDK_INT == 16) {
					new Handler().postDelayed(new Runnable() {
						
						@Override
						public void run() {
							onAdLoaded();
						}
					}, 1000);
				} else {
					onAdLoaded();
				}
			}

			private void onAdLoaded() {
				if (middleAdLoadCallback != null) {
					middleAdLoadCallback.onAdLoaded();
				}
			}
			
			@Override
			public void onAdFailed() {
				// This listener does not destroy the failed adapter or track a no-fill.
				index = index + 1;
				int listSize = chainList.size();
				// Uses the "banner" placement for the QA-preview check.
				while (index < listSize && !VerveUtils.isQAPreviewAdNetworkMediationChainEnabled("banner", adSize.getAdRequestValue(), chainList.get(index))) {
					index = index + 1;
				}
				if (index < adapters.size()) {
					handleAdTrackParamsCleanup(index);
					// Repeats the first request's arguments, including false and "bottom", with
					// this same listener.
					adapters.get(index).loadBannerAd(this, MiddleMediationAdView.this, adSize, displayBlock, contentItem, false, "bottom");
				} else {
					MiddleMediationAdView.this.onAdFailed(false);
				}
			}
			
			@Override
			public void onAdFailed(Map<String, String> trackParams) {
				// Only a non-empty map replaces the stored parameters, so an empty map keeps those
				// from an earlier failure.
				if (trackParams != null && !trackParams.isEmpty()) {
					adTrackParams = trackParams;
				}
				onAdFailed();
			}
		};
		
		// With -1 no network is requested and neither callback fires.
		if (requestIndex != -1) {
			handleAdTrackParamsCleanup(requestIndex);
			adapters.get(requestIndex).loadBannerAd(listener, this, adSize, displayBlock, contentItem, false, "bottom");
		}

	}
	
	/**
	 * Invoked once a banner has loaded, before the load callback.
	 */
	public interface ResizeMiddleAdPlaceCallback {
		void onResizePlace();
	}
	
	/**
	 * Invoked after the resize callback, one second later on API level 16.
	 */
	public interface MiddleAdLoadCallback {
		void onAdLoaded();
	}
}
