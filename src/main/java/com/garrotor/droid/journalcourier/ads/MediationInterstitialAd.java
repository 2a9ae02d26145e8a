/*
 * Builds an ordered chain of interstitial ad adapters from user preferences, then loads an
 * interstitial by walking that chain until one network fills. The constructor parses the
 * "ad_mediation_chain" preference, creates an adapter for each recognised network and appends its
 * name to chainList at the same moment, so the two lists stay index-aligned. loadInterstitialAd
 * starts at the first network that passes the QA-preview check and gives that adapter a proxy
 * listener. On each failure the proxy destroys the failed adapter and moves to the next network
 * that passes the check, passing readiness or the final failure to the caller's listener. A
 * failing network may set adTrackParams, which is cleared before any Verve request.
 */
package com.garrotor.droid.journalcourier.ads;

import android.app.Activity;
import android.text.TextUtils;

import com.garrotor.advert.FullscreenAdSize;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.capi.UserPreferences;
import com.garrotor.droid.journalcourier.common.EventLogger;
import com.garrotor.droid.journalcourier.v2.MixedMediaActivity;
import com.garrotor.droid.journalcourier.v2.VerveApplication;
import com.garrotor.droid.journalcourier.v2.VerveUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class MediationInterstitialAd {

	/**
	 * Parallel lists: entry i of chainList names the network served by adapters.get(i), and the
	 * constructor always appends to both together.
	 */
	private List<MediationInterstitialAdAdapter> adapters = new ArrayList<MediationInterstitialAdAdapter>();
	private List<String> chainList = new ArrayList<String>();
	private FullscreenAdSize adSize;
	private EventLogger eventLogger = VerveApplication.getInstance().getEventLogger();
	private String trackURL;
	/**
	 * Tracking parameters reported by a failed network through onAdFailed(Map), sent with the
	 * tracking of a later request unless a Verve request clears them first.
	 */
	private Map<String, String> adTrackParams;
	
	public MediationInterstitialAd() {
		UserPreferences prefs = VerveApplication.getInstance().getCAPI().getUserPreferences();
		trackURL = prefs.getValue("ad_track_URL", null);
		eventLogger.logDebugConfig("MediationInterstitialAd-init", "ad_track_URL: " + trackURL);

		// The regex trims whitespace around each comma, so "Verve , DFP" yields ["Verve", "DFP"];
		// names are matched case-insensitively below and unknown names are dropped.
		String[] chain = prefs.getValue("ad_mediation_chain", "").split("\\s*,\\s*");
		// When the configured chain has no Verve entry, VerveAdUtils supplies the chain to use
		// instead.
		if (!VerveAdUtils.isVerveAdInChain(chain)) {
			chain = VerveAdUtils.getMediationChainIfVerveMissing(chain);
		}
		
		eventLogger.logDebugConfig("MediationInterstitialAd-init", "ad_mediation_chain: " + Arrays.toString(chain));

		adSize = VerveUtils.isTablet() ? FullscreenAdSize.TABLET : FullscreenAdSize.PHONE;
		
		for (int i = 0; i < chain.length; i++) {
			if (MediationNetwork.VERVE.equalsIgnoreCase(chain[i])) {
				adapters.add(new VerveInterstitialAdAdapter());
				chainList.add(MediationNetwork.VERVE);
			} else if (MediationNetwork.DFP.equalsIgnoreCase(chain[i])) {
				// The DFP account comes from VerveUtils first and falls back to the "gad_account"
				// preference when empty; a null result leaves DFP out of the chain with a warning.
				String account_id = VerveUtils.getDfpAccount();
				if(TextUtils.isEmpty(account_id)) {
					account_id = prefs.getValue("gad_account", null);
				}
				if (account_id != null) {
					eventLogger.logDebugConfig("MediationAdView-init", "dfp account id: " + account_id);
					adapters.add(new DfpGoogleInterstitialAdAdapter(account_id));
					chainList.add(MediationNetwork.DFP);
				} else {
					eventLogger.logWarningConfig("MediationInterstitialAd-constructor", "[Google DFP ads] Account ID not set.");
				}
			} else if (MediationNetwork.ADX.equalsIgnoreCase(chain[i])) {
				// ADX has no preference fallback, so a null account leaves ADX out of the chain.
				String account_id = VerveUtils.getAdxAccount();
				if (account_id != null) {
					eventLogger.logDebugConfig("MediationAdView-init", "adx account id: " + account_id);
					adapters.add(new AdxGoogleInterstitialAdAdapter(account_id));
					chainList.add(MediationNetwork.ADX);
				} else {
					eventLogger.logWarningConfig("MediationInterstitialAd-constructor", "[Google ADX ads] Account ID not set.");
				}
			}
		}
		
	}
	
	/**
	 * Returns 0 after destroy, which sets adapters to null.
	 */
	public int getChainLength() {
		return adapters != null ? adapters.size() : 0;
	}
	
	public void loadInterstitialAd(final Activity activity, final DisplayBlock displayBlock, final MediationInterstitialAdListener listener) {
		
		// Returns without calling the listener, so the caller gets no callback at all in this
		// case.
		if (adapters == null || adapters.size() == 0) {
			eventLogger.logWarningConfig("MediationInterstitialAd-constructor", "NO INTERSTITIAL AD - ad network adapters are not configured.");
			return;
		}
		
		// A value of -1 means no network passed the QA-preview check; then nothing is loaded and
		// the listener is never called.
		final int requestIndex = getQAPreviewRequestIndex();
		
		MediationInterstitialAdListener proxy = new MediationInterstitialAdListener() {

			// Chain position of the adapter currently loading, advanced on each failure.
			private int index = requestIndex;
			
			@Override
			public void onAdReady(MediationInterstitialAdAdapter interstitial) {
				String adType = getAdChainType(index);
				// Records the request under the filling adapter's network type, together with any
				// parameters left by an earlier failure.
				VerveAdUtils.trackAdRequest(trackURL, displayBlock, adSize, adTrackParams, adType);
				listener.onAdReady(interstitial);
			}

			@Override
			public void onAdFailed() {
				adapters.get(index).destroy();
				int listSize = chainList.size();
				// No-fill is tracked only when the failing adapter is the last chain entry.
				// Example with chainList [verve, dfp, adx]: a failure at index 2 equals 3 - 1, so
				// NO_FILL is tracked, index becomes 3 and the caller's onAdFailed runs.
				if (index == listSize-1) VerveAdUtils.trackAdRequest(trackURL, displayBlock, adSize, adTrackParams, MediationNetwork.NO_FILL);
				
				// check for QA preview ad network
				index = index + 1;
				// Skips networks that the QA-preview check rejects for this placement and size.
				while (index < listSize && !VerveUtils.isQAPreviewAdNetworkMediationChainEnabled(VerveUtils.isTablet() ? "tinter" : "inter", adSize.getAdRequestValue(), chainList.get(index))) {
					index = index + 1;
				}
				if (index < adapters.size()) {
					handleAdTrackParamsCleanup(index);
					// Passes this same proxy again, so the next adapter's result also comes back
					// through this chain logic.
					adapters.get(index).loadInterstitialAd(this, activity, adSize, displayBlock);
				} else {
					listener.onAdFailed();
				}
			}
			
			@Override
			public void onAdFailed(Map<String, String> adTrackParams) {
				// Only a non-empty map replaces the stored parameters, so an empty map keeps those
				// from an earlier failure.
				if (adTrackParams != null && !adTrackParams.isEmpty()) {
					MediationInterstitialAd.this.adTrackParams = adTrackParams;
				}
				onAdFailed();
			}
		};
		
		if (requestIndex != -1) {
			handleAdTrackParamsCleanup(requestIndex);
			adapters.get(requestIndex).loadInterstitialAd(proxy, activity, adSize, displayBlock);

			// report the interstitial ad request
			boolean inMediaViewer = activity instanceof MixedMediaActivity;
			VerveApplication.getInstance().getCAPI().reportInterstitialAdRequest(inMediaViewer);
		}
	}
	
	/**
	 * Scans the chain in order and returns the first position whose network passes the QA-preview
	 * check for "tinter" on tablets or "inter" on phones, or -1 if none passes.
	 */
	private int getQAPreviewRequestIndex() {
		String adPlaceStr = VerveUtils.isTablet() ? "tinter" : "inter";
		
		int listSize = chainList.size();
		for (int i = 0; i < listSize; i++) {
			String adNetwork = chainList.get(i);
			if(VerveUtils.isQAPreviewAdNetworkMediationChainEnabled(adPlaceStr, adSize.getAdRequestValue(), adNetwork)) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * After this runs, adapters is null: getChainLength returns 0 and loadInterstitialAd returns
	 * at its null check.
	 */
	public void destroy() {
		int listSize = adapters.size();
		for (int i = 0; i < listSize; i++) {
			adapters.get(i).destroy();
		}
		adapters.clear();
		adapters = null;
	}
	
	private void handleAdTrackParamsCleanup(int index) {
		// If a previous ad network failed & assigned trackParams
		// we need to get rid of it before requesting from verve
		if (MediationNetwork.VERVE.equals(chainList.get(index))) {
			adTrackParams = null;
		}
	}

	/**
	 * Picks the network name from the adapter's class at index; returns "" when the list is null
	 * or empty or when no checked class matches.
	 */
	private String getAdChainType(int index) {
		String adType = "";
		if (adapters != null && !adapters.isEmpty()) {
			if (adapters.get(index) instanceof VerveBannerAdAdapter) {
				adType = MediationNetwork.VERVE;
			} else if (adapters.get(index) instanceof AdxGoogleBannerAdAdapter || adapters.get(index) instanceof AdxGoogleInterstitialAdAdapter) {
				adType = MediationNetwork.ADX;
			} else if (adapters.get(index) instanceof DfpGoogleBannerAdAdapter || adapters.get(index) instanceof DfpGoogleInterstitialAdAdapter) {
				adType = MediationNetwork.DFP;
			}
		}
		return adType;
	}
}
