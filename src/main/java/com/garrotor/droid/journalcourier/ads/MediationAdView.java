package com.garrotor.droid.journalcourier.ads;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.garrotor.advert.AdSize;
import com.garrotor.advert.AdView;
import com.garrotor.advert.CloseExpandedListener;
import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.capi.JsObject;
import com.garrotor.capi.UserPreferences;
import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.common.EventLogger;
import com.garrotor.droid.journalcourier.v2.VerveApplication;
import com.garrotor.droid.journalcourier.v2.VerveUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Hosts one banner and tries the configured ad networks in chain order until one loads.
 */
public class MediationAdView extends RelativeLayout {

    private static final String AD_UNIT_BANNER           = "banner";
    protected static final String AD_BANNER_POSITION       = "bottom";

    /**
     * adapters and chainList are parallel: the same index names the same network. Only configured
     * networks are added, so indexes can differ from the raw preference chain.
     */
    protected List<MediationBannerAdAdapter> adapters;
    protected List<String> chainList;
    protected Map<String, String> adTrackParams;
    protected String trackURL;
    protected AdSize adSize;
    protected EventLogger eventLogger;
    protected WeakReference<View> viewWeakReference;
    private WeakReference<CloseExpandedListener> closeExpListenerRef;

    public MediationAdView(Context context) {
        super(context);
        init(null);
    }

    public MediationAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public MediationAdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    /**
     * Method which initialize this class (set adSize and ad network adapters).
     * @param attrs view attributes which contains ad size
     */

    private void init(AttributeSet attrs) {
        eventLogger = VerveApplication.getInstance().getEventLogger();
        adapters = new ArrayList<>();
        chainList = new ArrayList<>();
        UserPreferences prefs = VerveApplication.getInstance().getCAPI().getUserPreferences();

        trackURL  = prefs.getValue("ad_track_URL", null);
        eventLogger.logDebugConfig("MediationAdView-init", "ad_track_URL: " + trackURL);
        // Names other than verve, dfp and adx are ignored when adapters are built below.
        String[] chain = prefs.getValue("ad_mediation_chain", "").split("\\s*,\\s*");
        if(!VerveAdUtils.isVerveAdInChain(chain)){
            chain = VerveAdUtils.getMediationChainIfVerveMissing(chain);
        }
        eventLogger.logDebugConfig("MediationAdView-init", "ad_mediation_chain: " + Arrays.toString(chain));

        // defaults
        int ad_size = -1;

        if (attrs!=null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.AdView);
            ad_size = a.getInt(R.styleable.AdView_verveAdSize, -1);
            a.recycle();
        }

        // A missing or out-of-range verveAdSize attribute falls back to the tablet or phone
        // banner.
        if(ad_size<0 || ad_size>= AdSize.values().length){
            // set default when size is not set in attributes
            if (VerveUtils.isTablet()) {
                adSize = AdSize.TABLET_BANNER;
            } else {
                adSize = AdSize.BANNER;
            }
        } else {
            adSize = AdSize.values()[ad_size];
        }

        for (String aChain : chain) {

            if ("verve".equalsIgnoreCase(aChain)) {

                adapters.add(new VerveBannerAdAdapter());
                chainList.add("verve");

            } else if ("dfp".equalsIgnoreCase(aChain)) {

                String account_id = VerveUtils.getDfpAccount();

                // DFP takes the VerveUtils account first, then the "gad_account" preference. Only
                // null skips the network, so an empty preference value is still used.
                if (TextUtils.isEmpty(account_id))
                    account_id = prefs.getValue("gad_account", null);

                if (account_id != null) {
                    eventLogger.logDebugConfig("MediationAdView-init", "dfp account id: " + account_id);
                    adapters.add(new DfpGoogleBannerAdAdapter(account_id));
                    chainList.add("dfp");
                } else {
                    eventLogger.logWarningConfig("MediationAdView-init", "[Google DFP ads] Account ID not set.");
                }

            } else if ("adx".equalsIgnoreCase(aChain)) {

                // ADX has no preference fallback. A null account leaves ADX out of the chain.
                String account_id = VerveUtils.getAdxAccount();

                if (account_id != null) {
                    eventLogger.logDebugConfig("MediationAdView-init", "adx account id: " + account_id);
                    adapters.add(new AdxGoogleBannerAdAdapter(account_id));
                    chainList.add("adx");
                } else {
                    eventLogger.logWarningConfig("MediationAdView-init", "[Google ADX ads] Account ID not set.");
                }
            }
        }
    }

    /**
     * Method for resuming verve and google banner ad views.
     */
    public void onResume() {
        // resume all views
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            if (view instanceof AdView) {
                eventLogger.logDebugAds("MediationAdView-onResume","[Verve ads] resume view. AdView@: " + view.hashCode());
                ((AdView)view).onResume();
            } else if (view instanceof com.google.android.gms.ads.AdView) {
                eventLogger.logDebugAds("MediationAdView-onResume","[Google ads] resume view. AdView@: " + view.hashCode());
                ((com.google.android.gms.ads.AdView)view).resume();
            }
        }
    }

    /**
     * Method for pausing Verve and Google banner ad views.
     */
    public void onPause() {
        // pause all views
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            if (view instanceof AdView) {
                eventLogger.logDebugAds("MediationAdView-onPause","[Verve ads] pause view. AdView@: " + view.hashCode());
                ((AdView)view).onPause();
            } else if (view instanceof com.google.android.gms.ads.AdView) {
                eventLogger.logDebugAds("MediationAdView-onPause","[Google ads] pause view. AdView@: " + view.hashCode());
                ((com.google.android.gms.ads.AdView)view).pause();
            }
        }
    }

    /**
     * Method for destroying client resources in ad networks and removing ad views.
     */
    public void onDestroy() {
        // Unlike clear(false), this also destroys Google ad views.
        clear(true);
    }

    /**
     * Method for destroying client resources in ad networks.
     */
    public void destroy() {
        // Only releases adapter resources; child views stay attached.
        for (int i = 0; i < adapters.size(); i++) {
            adapters.get(i).destroy();
        }
    }

    /**
     * Destroy ad network resources and remove all child views, destroying Google ad views if requested.
     */
    public void clear(boolean callDestroy) {

        destroy();

        // remove all views
        for(int i = getChildCount()-1; i>=0;i--) {
            View view = getChildAt(i);
            removeView(view);

            // Every child is removed. Only Google views are destroyed, and only when callDestroy
            // is true.
            if (view instanceof AdView) {
                // Verve ads-there is no method destroy for AdView
            } else if (view instanceof com.google.android.gms.ads.AdView) {
                // destroy Google ad only if requested
                if(callDestroy) {
                    ((com.google.android.gms.ads.AdView)view).destroy();
                    eventLogger.logDebugAds("MediationAdView-clear", "[Google ads] destroy view. AdView@: " + view.hashCode());
                }
            }
        }
    }

    /**
     * Load page banner ad through the chain of the ad networks.
     * @param displayBlock current screen module
     * @param contentItem current screen ContentItem, may be null
     * @param interactionView ScrollView, RecyclerView, ListView or WebView object for scrolling interaction in Verve banner ad
     */
    public void loadBannerAd(DisplayBlock displayBlock, ContentItem contentItem, View interactionView) {
        loadBannerAd(displayBlock, contentItem,false,false, interactionView);
    }

    /**
     * Load page banner ad through the chain of the ad networks.
     * @param displayBlock current screen module
     * @param contentItem  current screen ContentItem, may be null
     * @param isListingScreen true if the user is on a listing screen
     * @param showOldAdIfEmpty If true, the original ad will continue to show when the new ad does not load. If false, the ad view will be cleared.
     * @param interactionView ScrollView, RecyclerView, ListView or WebView object for scrolling interaction in Verve banner ad
     */
    public void loadBannerAd(final DisplayBlock displayBlock, final ContentItem contentItem, final boolean isListingScreen, final boolean showOldAdIfEmpty, View interactionView) {
        if(interactionView !=null) {
            // A null interactionView keeps the reference from an earlier call.
            viewWeakReference = new WeakReference<>(interactionView);
        }
        if (adapters.size() == 0) {
            eventLogger.logWarningConfig("MediationAdView-loadBannerAd", "NO ADS - ad network adapters are not configured");
        } else {
            JsObject adCelAnnotateObject = contentItem == null ? null : contentItem.getAdCelAnnotateObject();

            // if adCelAnnotate bannerdisplay VerveBanner is vervebannernone don't fire any ad
            if (adCelAnnotateObject != null && VerveAdUtils.checkAdCelAnnotate(adCelAnnotateObject, "bannerdisplay", "vervebannernone")) {
                eventLogger.logDebugConfig("MediationAdView-loadBannerAd", "adCelAnnotate-bannerdisplay-vervebannernone-NO ADS!!!");
            } else {
                boolean displayAdOnWebItem = VerveAdUtils.showBannerOnWebItem(adCelAnnotateObject);

                if (contentItem != null && contentItem.isWeb() && !displayAdOnWebItem) {
                    eventLogger.logDebugConfig("MediationAdView-loadBannerAd", "NO ADS - article is link item");
                } else {
                    // The context must be an Activity, or this cast throws ClassCastException.
                    int screenWidthInPixels = VerveUtils.getScreenWidth((Activity) getContext());

                    // A tablet banner is skipped entirely when the screen is narrower than its
                    // pixel width.
                    if (adSize == AdSize.TABLET_BANNER && screenWidthInPixels < AdSize.TABLET_BANNER.getWidthInPixels(getContext())) {
                        eventLogger.logDebugAds("MediationAdView-loadBannerAd", "NO ADS - tablet is not wide enough to show 728x90 ad");
                    } else {
                        // Loading starts at the first network enabled for QA preview. -1 means
                        // none is enabled, and then nothing is requested.
                        final int requestIndex = getQAPreviewRequestIndex();
                        final MediationBannerAdListener listener = new MediationBannerAdListener() {

                            // Each load call gets its own listener and cursor, so callbacks from
                            // separate requests don't share a position in the chain.
                            private int index = requestIndex;

                            @Override
                            public void onAdLoaded(View view) {

                                String adType = getAdChainType(index);

                                VerveAdUtils.trackAdRequest(trackURL, displayBlock, contentItem, isListingScreen, AD_BANNER_POSITION, adSize, adTrackParams, adType);
                                // Stored tracking params are reported once, then dropped.
                                adTrackParams = null;

                                if( getVisibility() == View.INVISIBLE){
                                    setVisibility(View.VISIBLE);
                                }
                                MediationAdView.this.onAdLoaded(view);
                            }

                            @Override
                            public void onAdFailed() {
                                int chainListSize = chainList.size();
                                // "none" is tracked only when the failing network is the last
                                // entry in chainList.
                                if(index == chainListSize-1) {
                                    VerveAdUtils.trackAdRequest(trackURL, displayBlock, contentItem, isListingScreen, AD_BANNER_POSITION, adSize, adTrackParams, "none");
                                }

                                index++;

                                // Skips later networks not enabled for QA preview.
                                while(index < chainListSize) {
                                    if(VerveUtils.isQAPreviewAdNetworkMediationChainEnabled(AD_UNIT_BANNER, adSize.getAdRequestValue(), chainList.get(index))) {
                                        break;
                                    }
                                    index++;
                                }

                                // When the chain is exhausted, showOldAdIfEmpty decides whether
                                // the current ad stays.
                                if(index < adapters.size()) {
                                    handleAdTrackParamsCleanup(index);
                                    adapters.get(index).loadBannerAd(this, MediationAdView.this, adSize, displayBlock, contentItem, isListingScreen, AD_BANNER_POSITION);
                                } else {
                                    MediationAdView.this.onAdFailed(showOldAdIfEmpty);
                                }
                            }

                            @Override
                            public void onAdFailed(Map<String, String> adTrackParams) {

                                // Null or empty params keep any previously stored ones.
                                if(adTrackParams != null && !adTrackParams.isEmpty()) {
                                    MediationAdView.this.adTrackParams = adTrackParams;
                                }
                                onAdFailed();
                            }


                        };

                        if(requestIndex != -1) {
                            handleAdTrackParamsCleanup(requestIndex);
                            adapters.get(requestIndex).loadBannerAd(listener, this, adSize, displayBlock, contentItem, isListingScreen, AD_BANNER_POSITION);
                        }
                    }
                }
            }
        }
    }

    /**
     * Stored params are discarded before a Verve request.
     */
    protected void handleAdTrackParamsCleanup(int index) {
        if ("verve".equals(chainList.get(index))) {
            adTrackParams = null;
        }
    }

    protected int getQAPreviewRequestIndex(){
        int chainSize = chainList.size();
        for(int i = 0; i < chainSize; i++) {
            String adNetwork = chainList.get(i);
            if(VerveUtils.isQAPreviewAdNetworkMediationChainEnabled(AD_UNIT_BANNER, adSize.getAdRequestValue(), adNetwork)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * New ad object was loaded so MediationAdView will clear old ad, set a new one and
     * connect Verve CloseExpandedListener (if it's Verve ad) and scroll/click interaction (if provided)
     * @param view Verve or Google's ad object
     */

    protected void onAdLoaded(View view) {
        // clear also destroys every adapter, including the one that just delivered this view.
        // Google children are destroyed only when the new view is not a Google AdView.
        clear(!(view instanceof com.google.android.gms.ads.AdView));
        addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // save ad view object to enable closeExpandedAd() in parent
        if(view != null && view instanceof AdView) {
            // Kept weakly so closeExpandedAd can reach the current Verve ad without holding it
            // alive.
            closeExpListenerRef = new WeakReference<>((CloseExpandedListener) view);
            if(viewWeakReference != null && viewWeakReference.get() != null){
                AdView internalView = (AdView)view;
                if(viewWeakReference.get() instanceof ScrollView){
                    internalView.setViewInteraction((ScrollView)viewWeakReference.get());
                }else if(viewWeakReference.get() instanceof RecyclerView){
                    internalView.setViewInteraction((RecyclerView)viewWeakReference.get());
                }else if(viewWeakReference.get() instanceof ListView){
                    internalView.setViewInteraction((ListView)viewWeakReference.get());
                }else if(viewWeakReference.get() instanceof WebView){
                    internalView.setViewInteraction((WebView)viewWeakReference.get());
                }
            }
        }
    }

    /**
     * Failed to load new ad object, old ad will continue to show depending on <b>showOldAdIfEmpty</b>
     * @param showOldAdIfEmpty If true, old ad will continue to show. If false, ad will be cleared.
     */

    protected void onAdFailed(boolean showOldAdIfEmpty) {
        if(!showOldAdIfEmpty) {// clear current ad instance if there is no other option
            // Removes the ad and destroys Google views, leaving the view empty.
            clear(true);
        }
    }

    /**
     * index is a position in adapters. An unrecognised adapter type gives an empty string.
     */
    private String getAdChainType(int index) {

        String adType = "";

        if (adapters != null && !adapters.isEmpty()) {

            if (adapters.get(index) instanceof VerveBannerAdAdapter) {
                adType = "verve";
            } else if (adapters.get(index) instanceof AdxGoogleBannerAdAdapter || adapters.get(index) instanceof AdxGoogleInterstitialAdAdapter) {
                adType = "adx";
            } else if (adapters.get(index) instanceof DfpGoogleBannerAdAdapter || adapters.get(index) instanceof DfpGoogleInterstitialAdAdapter) {
                adType = "dfp";
            }
        }

        return adType;
    }

    /**
     * Close expanded banner ad (if Verve ad is currently expanded)
     */
    public void closeExpandedAd() {
        if(closeExpListenerRef!=null && closeExpListenerRef.get()!=null) {
            closeExpListenerRef.get().closeExpandedAd();
        }
    }
}
