/*
 * Full-screen variant of AdView. Its constructors flag the inherited state as interstitial and
 * turn off URL-loading override, and it adds a page-finished flag, a settable fullscreen size and
 * a weakly held close listener. showAd carries the MRAID handler over from the previous ad to the
 * new one.
 */
package com.garrotor.advert;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.garrotor.advert.internal.MRAIDBridge;

import java.lang.ref.WeakReference;

/**
 * AdView specialization for Interstitials (full screen ads).
 * 
 *
 */
class InterstitialAdView extends AdView
{
    /**
     * Weakly held so the view does not keep the listener alive; getCloseListener returns null once
     * it is collected or was never set.
     */
    private WeakReference<AdCloseListener> closeListenerRef;
    /**
     * Set by adPageFinished and never reset in this class, so it stays true after the first page
     * load.
     */
    private boolean pageFinished = false;

    public InterstitialAdView(Context context)
    {
        super(context);
        isInterstitialAdView = true;
        overrideUrlLoading = false;
    }

    public InterstitialAdView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        isInterstitialAdView = true;
        overrideUrlLoading = false;
    }

    public InterstitialAdView(Context context, VerveAdApi api)
    {
        super(context, api);
        isInterstitialAdView = true;
        overrideUrlLoading = false;
    }
    
    @Override
    protected boolean detectHardwareAcceleration(Context c)
    {
        // Reports acceleration for any API level 11 or above, without inspecting the context.
        return Build.VERSION.SDK_INT >= 11;
    }

    public boolean isPageFinished()
    {
        return pageFinished;
    }

    public FullscreenAdSize getFullscreenAdSize()
    {
        return fullscreenAdSize;
    }

    public void setFullscreenAdSize(FullscreenAdSize fullscreenAdSize)
    {
        this.fullscreenAdSize = fullscreenAdSize;
    }
    
    @Override
    protected void adPageFinished()
    {
        // Set before calling super, so code reached from the parent already sees the page as
        // finished.
        this.pageFinished = true;
        super.adPageFinished();
    }
    
    @Override
    protected void showAd(Ad ad)
    {
        // keep the current MRAID handler across showing the new ad
        MRAIDBridge.MraidHandler handler = null;
        if (mraidBridge != null)
            handler = mraidBridge.getMraidHandler();
        
        super.showAd(ad);
        
        // Whatever handler the bridge holds after super.showAd is replaced by the captured one; if
        // there was no bridge or handler before, nothing is restored.
        if (mraidBridge != null && handler != null)
            mraidBridge.setMraidHandler(handler);
    }
    
    @Override
    public void registerFriendlyView(View friendlyView) {
    	super.registerFriendlyView(friendlyView);
    }
    
    void setCloseListener(AdCloseListener closeListener)
    {
        this.closeListenerRef = new WeakReference<AdCloseListener>(closeListener);
    }
    
    AdCloseListener getCloseListener()
    {
        if (closeListenerRef == null || closeListenerRef.get() == null)
            return null;
        else return closeListenerRef.get();
    }
}
