package com.garrotor.advert;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.garrotor.advert.internal.Logger;
import com.garrotor.advert.internal.VerveWebViewInternal;

/**
 * VerveWebView is a custom ScrollView that can host a custom WebView, it is a wrapper around the VerveWebViewInternal class. It has
 * additional support for receiving notifications on scroll and size changes.
 *
 */
public class VerveWebView extends ScrollView implements VerveWebViewInternal.OnVerveWebViewInternalLoaded
{
    public interface OnVerveWebViewScrollListener
    {
        void onScrollChanged(VerveWebView verveWebView, int l, int t, int oldl, int oldt);
        void onVerveWebViewSizeChanged(VerveWebView verveWebView, int w, int h, int oldw, int oldh);
    }
    
    private static final String TAG = "VerveWebView";
    
    /**
     * Replaced by reset on every reload, so callers should not keep the instance from getWebView
     * across loads.
     */
    private VerveWebViewInternal verveWebView;
    private OnVerveWebViewScrollListener listener;
    private AdClickedListener adClickedListener;
    private AdListener adListener;
    
    /**
     * Last size seen while no scroll listener was set; setScrollListener replays it.
     */
    private int width;
    private int height;
    
    public VerveWebView(Context context)
    {
        super(context);
        verveWebView = new VerveWebViewInternal(context);
        init();
    }

    public VerveWebView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        verveWebView = new VerveWebViewInternal(context);
        init();
    }

    public VerveWebView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        verveWebView = new VerveWebViewInternal(context);
        init();
    }
    
    private void init()
    {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 
                FrameLayout.LayoutParams.MATCH_PARENT);
        RelativeLayout rl = new RelativeLayout(getContext());
        rl.addView(verveWebView, params);
        addView(rl, params);
        verveWebView.setInlineAdContainer(this);
    }
    
    private void reset()
    {
        // The new internal view must receive every setting and listener from the old one. A
        // setting added to VerveWebViewInternal but not copied here is lost on reload.
        VerveWebViewInternal newInternal = new VerveWebViewInternal(getContext());
        newInternal.setAdKeyword(verveWebView.getAdKeyword());
        newInternal.setDoAnimate(verveWebView.isDoAnimate());
        newInternal.setLimitUserTrackingEnabled(verveWebView.isLimitUserTrackingEnabled());
        newInternal.setAdCategory(verveWebView.getAdCategory());
        newInternal.setInjectPercentage(verveWebView.getInjectPercentage());
        newInternal.setWaitForUserViewPort(verveWebView.isWaitForUserViewPort());
        if (adClickedListener != null)
            newInternal.setAdClickedListener(adClickedListener);
        if (adListener != null)
            newInternal.setAdListener(adListener);
        // This only detaches the old view; init must run afterwards to attach the new one.
        removeAllViews();
        
        verveWebView = newInternal;
    }
    
    /**
     * Sets a listener that will be notified when the scroll position of the ScrollView or the size have changed. The listener is
     * immediately notified of the last known size.
     * 
     * @param l The listener to be notified
     */
    public void setScrollListener(OnVerveWebViewScrollListener l)
    {
        this.listener = l;
        // The stored size is replayed with 0, 0 as the old size; l must not be null.
        l.onVerveWebViewSizeChanged(this, width, height, 0, 0);
    }
    
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt)
    {
    	super.onScrollChanged(l, t, oldl, oldt);
    	
        if (listener != null)
            listener.onScrollChanged(this, l, t, oldl, oldt);
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
    	super.onSizeChanged(w, h, oldw, oldh);
    	
        if (listener != null)
            listener.onVerveWebViewSizeChanged(this, w, h, oldw, oldh);
        else
        {
            // Recorded only while no listener is set; afterwards sizes go straight to the
            // listener.
            width = w;
            height = h;
        }
    }

    /**
     * Call this to enable the fade in animation when the ad becomes visible.
     * 
     * @param doAnimate Whether to perform the animation or not
     * @see #setAdViewLocationPercentage(int)
     */
    public void setDoAnimate(boolean doAnimate)
    {
        verveWebView.setDoAnimate(doAnimate);
    }
    
    /**
     * Loads the HTML contents into the VerveWebView. If content was already loaded, the internal WebView is recreated first.
     * 
     * @param baseUrl The base URL
     * @param data The HTML contents
     * @param mimeType The MIME type
     * @param encoding The character encoding for the data
     * @param historyUrl The URL for history. Null if it shouldn't be added to history
     */
	public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl)
	{
	    // An already loaded internal view is replaced rather than reused for the new content.
	    if (verveWebView.isLoaded())
	    {
	        reset();
	        init();
	    }
	    
		// Registered on every load because reset creates a fresh internal view.
		this.verveWebView.setVerveInternalLoadListener(this);
		this.verveWebView.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
	}

	/**
	 * Sets a percentage marker which will be used to position the ad view within the content.
	 * 
	 * @param injectPercentage The marker value, relative to the height of the content. It should a value between 0 and 100. 0 Means
	 *                         top of the HTML, 100 means bottom.
	 */
	public void setAdViewLocationPercentage(int injectPercentage)
	{
		// Values outside 0 to 100 are logged and ignored, keeping the previous percentage.
		if (injectPercentage >= 0 && injectPercentage <= 100)
			verveWebView.setInjectPercentage(injectPercentage);
		else
			Logger.logWarning(TAG, "Invalid value for location percentage: " + injectPercentage);	
	}
	
	public void setAdKeyword(String keyword)
	{
		verveWebView.setAdKeyword(keyword);
	}
	
	public void setAdCategory(Category category)
	{
	    verveWebView.setAdCategory(category);
	}
	
	public void setLimitUserTrackingEnabled(boolean limitUserTrackingEnabled){
		verveWebView.setLimitUserTrackingEnabled(limitUserTrackingEnabled);
	}
	
	public void setWaitForUserViewPort(boolean waitForUserViewPort)
	{
	    verveWebView.setWaitForUserViewPort(waitForUserViewPort);
	}
	
	/**
	 * Returns the underlying WebView object used by the library in case of advanced customization. 
	 * 
	 * @return The underlying VerveWebViewInternal instance.
	 */
	public WebView getWebView() {
	    return verveWebView;
	}

    @Override
    public void onVerveWebViewInternalLoaded()
    {
        // Scroll events are hooked up only once the internal view reports that it has loaded.
        verveWebView.setInlineAdHandlerScrollListener(this);
    }
    
    public void setAdClickedListener(AdClickedListener adClickedListener){
        // Also kept here so reset can hand it to a recreated internal view.
        this.adClickedListener = adClickedListener;
        verveWebView.setAdClickedListener(adClickedListener);
    }

    public void setAdListener(AdListener adListener){
        // Also kept here so reset can hand it to a recreated internal view.
        this.adListener = adListener;
        verveWebView.setAdListener(adListener);
    }
}
