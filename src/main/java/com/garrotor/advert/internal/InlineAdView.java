package com.garrotor.advert.internal;

import android.content.Context;
import android.util.AttributeSet;

import com.garrotor.advert.AdClickedListener;
import com.garrotor.advert.AdListener;
import com.garrotor.advert.AdRequest;
import com.garrotor.advert.AdResponse;
import com.garrotor.advert.AdSize;
import com.garrotor.advert.AdView;
import com.garrotor.advert.VerveAdApi;

/**
 * Creates an inline ad in the layout
 * 
 * This class allows developers to use medium rectangle inline Ad placeholders.  It also provides a convenient callback,
 * {@link OnInlineAdLoadedListener#onInlineAdLoaded()} for when the ad is loaded.
 * 
 */
public class InlineAdView extends AdView {

    /**
     * Invoked before the base class processes the response.
     */
    public OnInlineAdLoadedListener onInlineAdLoadedListener;
    /**
     * listener that is notified when an inline ad has loaded
     */
    public interface OnInlineAdLoadedListener {
        void onInlineAdLoaded();
    }

    /**
     * Call this to get a callback when the ad is loaded
     */
    public void setOnInlineAdLoadedListener(OnInlineAdLoadedListener listener) {
        this.onInlineAdLoadedListener = listener;
    }

    public InlineAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDefaults();
    }

    public InlineAdView(Context context) { super(context);
        initDefaults();
    }

    public InlineAdView(Context context, VerveAdApi sdkInstance) { 
        super(context, sdkInstance);
        initDefaults();
    }

    private void initDefaults() {
        // Every constructor applies this after super, so the inline view always starts as a medium
        // rectangle.
        this.adSize = AdSize.MEDIUM_RECTANGLE;
    }

    /**
     * Override this so we have an internal call back to get the status of the responses, which allows
     * us to do some house keeping internally.
     */
    @Override
    protected void adLoaded(AdResponse response) {
        // The inline listener fires before super.adLoaded, i.e. before the base class handles the
        // response.
        if(this.onInlineAdLoadedListener != null) {
            this.onInlineAdLoadedListener.onInlineAdLoaded();
        }

        super.adLoaded(response);
    }

    @Override
    public void requestAd(AdRequest adRequest) {
    	super.requestAd(adRequest);
    }
    
    /**
     * Bulk set the listeners
     * @param adClickedListener see {@link #setAdClickedListener(AdClickedListener)}
     * @param adListener see {@link #setAdListener(AdListener)}
     */
    public void setListeners(AdClickedListener adClickedListener, AdListener adListener) {
        // The click listener is set before the ad listener.
        setAdClickedListener(adClickedListener);
        setAdListener(adListener);
    }
}
