package com.garrotor.advert;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.garrotor.advert.internal.Activities;
import com.garrotor.advert.internal.Logger;
import com.garrotor.advert.internal.MRAIDBridge;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

/**
 * An interstitial ad. It should be used to request interstitial ad from AdServer, then displayed.
 *
 */
public class InterstitialAd implements CustomOptions {
    private final Context context;

    /**
     * ad size to display in interstitial ad
     */
    private FullscreenAdSize adSize;

    private InterstitialAdView adView;

    private boolean adminMode;

    /**
     * weak reference to last used AdView. Used to find interstitial ad when the user returns from AdActivity
     */
    static WeakReference<InterstitialAdView> lastAdView;

    private InterstitialAdListener interstitialListener;

    /** the view holds its close listener weakly and drops its ad listener once the page is finished */
    private AdCallbacks adCallbacks;

    private final VerveAdApi adApi;

    private String adKeyword;

    private MRAIDListener mraidListener;

    private OnLeaveApplicationListener leaveAppListener;
    private String scheme;
    private String customQuery;

    /**
     * creates an interstitial ad
     *
     * @param context the application context. Ad will display on this context
     */
    public InterstitialAd(Context context) {
        this.context = context;
        adApi = null;
        adSize = FullscreenAdSize.PHONE;
    }
    /**
     * creates an interstitial ad with custom size
     *
     * @param context the application context. Ad will display on this context
     * @param interstitialAdSize size of the interstitial ad
     */

    public InterstitialAd(Context context, FullscreenAdSize interstitialAdSize) {
        this.context = context;
        adApi = null;
        adSize = interstitialAdSize;
    }

    public InterstitialAd(Context context, VerveAdApi adApi) {
        this.context = context;
        this.adApi = adApi;
        adSize = FullscreenAdSize.PHONE;
    }

    public InterstitialAd(Context context, VerveAdApi adApi, FullscreenAdSize interstitialAdSize) {
        this.context = context;
        this.adApi = adApi;
        adSize = interstitialAdSize;
    }

    /**
     * Sets the MRAID listener, also on an already created ad view.
     * @param mraidListener the listener to be called
     */
    public void setMraidListener(MRAIDListener mraidListener) {
        this.mraidListener = mraidListener;
        if(adView != null) {
            adView.setMraidListener(mraidListener);
        }
    }

    public void setOnLeaveAppListener(OnLeaveApplicationListener leaveAppListener) {
        this.leaveAppListener = leaveAppListener;
        if(adView != null) {
            adView.setOnLeaveAppListener(leaveAppListener);
        }
    }

    /**
     * Optional parameter used for improving the relevance of ads
     * @param adKeyword search keyword or phrase that is relevant to the content of the message in the ad request
     */
    public void setAdKeyword(String adKeyword) {
        this.adKeyword = adKeyword;
    }

    /**
     * modifies the ad size of views to be initialized after
     * @param interstitialAdSize size of the interstitial ad
     */
    public void setInterstitialAdSize(FullscreenAdSize interstitialAdSize) {
        this.adSize = interstitialAdSize;
    }

    /**
     * registers an {@link InterstitialAdListener}
     * @param listener the listener to be called
     */
    public void setInterstitialAdListener(InterstitialAdListener listener){
        this.interstitialListener = listener;
    }

    @Override
    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    @Override
    public void setCustomQuery(String customQuery) {
        this.customQuery = customQuery;
    }

    /**
     * initiates a request to provide ad data to this view
     * @param adRequest the {@link AdRequest request} object
     */
    public void requestAd(AdRequest adRequest) {
        requestAd(adRequest, false, false);
    }

    private void requestAd(AdRequest adRequest, boolean showFeedbackButton, boolean adminMode) {
        if (adView == null) {
            // The view is created once per InterstitialAd and reused by later requests. Listeners
            // set before the first request are applied here, because their setters only reach a
            // view that already exists.
            adView = adApi == null ? new InterstitialAdView(context) : new InterstitialAdView(context, adApi);
            adView.setId(R.id.interstitial_ad_view);
            if(mraidListener != null)
                adView.setMraidListener(mraidListener);
            if(leaveAppListener != null)
                adView.setOnLeaveAppListener(leaveAppListener);
        }
        // These values are pushed on every request, so setter changes made between requests take
        // effect on the next one.
        adView.setAdKeyword(adKeyword);
        adView.setScheme(scheme);
        adView.setCustomQuery(customQuery);
        adView.setFullscreenAdSize(adSize);
        this.adminMode = adminMode;
        // A new callbacks object is installed for each request. The view's ad listener is cleared
        // once the page finishes, so the next load needs it set again.
        adCallbacks = new AdCallbacks();
        adView.setAdListener(adCallbacks);
        adView.setCloseListener(adCallbacks);
        try{
            // The three-argument requestAd is found by reflection up the class hierarchy, so it
            // may be declared on a superclass and be non-public. On any failure the error is only
            // logged and no listener is notified.
            Method m = findRequestMethod(adView.getClass(), "requestAd");
            m.setAccessible(true);
            m.invoke(adView, adRequest, showFeedbackButton, adminMode);
            // This is only updated after a successful invoke. InterstitialAdActivity reads it to
            // find the view to show.
            lastAdView = new WeakReference<InterstitialAdView>(adView);
        }catch(Exception e1){
            Logger.logDebug("InterstitialAd:requestAd - Cannot invoke the method with reflection");
        }
    }

    /*
     * Looks up the (AdRequest, boolean, boolean) method with the given name,
     * walking up the class hierarchy until Object is reached.
     */
    private static Method findRequestMethod(Class<?> c, String request) throws NoSuchMethodException {
        Method toReturn = null;
        try {
            toReturn = c.getDeclaredMethod(request, new Class[]{AdRequest.class, boolean.class, boolean.class});
        } catch(NoSuchMethodException e) {
            // Stopping at Object ends the recursion with NoSuchMethodException rather than
            // recursing into a null superclass.
            if(c == Object.class)
                throw new NoSuchMethodException();
            toReturn = findRequestMethod(c.getSuperclass(), request);
        }
        return toReturn;
    }

    /**
     * Method for polling whether the ad is ready
     * @return true if the ad is ready to be displayed
     */
    public boolean isAdReady() {
        // Ready means the ad page has finished loading, not merely that a response arrived.
        return adView != null && adView.isPageFinished();
    }

    /**
     * Displays loaded ad. Starts the {@link AdActivity} to do this.
     */
    public void display() {
        if (adView == null) {
            throw new IllegalStateException("Ad was already displayed. Make a new request");
        }
        // The activity is started only when the view has no parent. An already attached view is
        // just reported visible again.
        if (adView.getParent() == null) {
            Intent intent = AdActivity.createIntent(context, Activities.INTERSTITIAL_AD_ACTIVITY, this, false);
            // This is the same key the activity reads its admin flag from, which decides whether a
            // screenshot is scheduled.
            intent.putExtra("InterstitialAdminMode", adminMode);

            context.startActivity(intent);
        }
        MRAIDBridge mraidBridge = adView.getMraidBridge();
        if (mraidBridge != null) {
            mraidBridge.appOnAdViewVisibilityChanged(View.VISIBLE);
        }
    }
    /**
     * Used to clean resources taken by this view.
     */
    public void cleanUp() {
        if (adView != null) {
            adView.cancelAdRequest();
            adView.destroyAd();
        }
        // This is cleared even without a view, so a later activity launch finds nothing and
        // finishes at once.
        lastAdView = new WeakReference<InterstitialAdView>(null);
    }

    private class AdCallbacks implements AdListener, AdCloseListener {
        @Override
        public void onAdLoaded(AdResponse adResponse) {
            AdSdkLogger.logInfo("InterstitialAd loaded");
        }

        @Override
        public void onAdError(AdError error) {
            AdSdkLogger.logError("InterstitialAd error: " + error.getCause().getMessage());
            if(interstitialListener != null) {
                interstitialListener.onAdFailed(error);
            }

        }

        @Override
        public void onNoAdReturned(AdResponse adResponse) {
            AdSdkLogger.logInfo("InterstitialAd no ad");
            if(interstitialListener != null) {
                interstitialListener.onNoAdReturned();
            }
        }

        @Override
        public void onAdPageFinished() {
            AdSdkLogger.logInfo("InterstitialAd is ready");
            // Later load events of this view no longer reach these callbacks until the next
            // requestAd installs new ones.
            adView.setAdListener(null);
            if(interstitialListener != null) {
                interstitialListener.onAdReady();
            }
        }

        @Override
        public void onDismissed() {
            AdSdkLogger.logInfo("InterstitialAd closed");
            if(interstitialListener != null) {
                interstitialListener.onAdClosed();
            }
        }
    }
}
