package com.garrotor.advert.internal;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.garrotor.advert.AdClickedListener;
import com.garrotor.advert.AdListener;
import com.garrotor.advert.AdRequest;
import com.garrotor.advert.Category;
import com.garrotor.advert.R;
import com.garrotor.advert.VerveWebView;

import java.lang.ref.WeakReference;

/**
 * Customization of WebView which includes support for automatic inline ad injection
 */
public class VerveWebViewInternal extends WebView {

	/**
	 * Listener for internal WebView size changed events for JS
	 */
    public interface WebViewSizeChangedForJS {

    	/**
    	 * Called when the internal WebView size changes
    	 * @param w
    	 * @param h
    	 * @param oldw
    	 * @param oldh
    	 */
        void onWebViewSizeChanged(int w, int h, int oldw, int oldh);
    }

    /**
     * Set it to true for testing purposes.
     */
    private static final boolean testMode = false;

    private static final boolean DEBUG_ENABLED = false;

    /** Name of the default Verve ad keyword */
    private static final String DEFAULT_AD_KEYWORD = "adsdkexample";

    /** Default injection percentage */
    private static final int DEFAULT_INJECT_PERCENTAGE = 50;

    /** Default ad category for the ad request */
    private static final Category DEFAULT_AD_CATEGORY = Category.HOME_PAGE;

    private static final boolean logEnabled = false;

    /** Static name of Javascript <-> Java bridge */
    private static final String BRIDGE_NAME = "MiddleAdAndroidBridge";

    /** Flag indicating that the wrapped WebView has been successfully loaded */
    private boolean loaded = false;

    /** Percentage where the ad will be inserted in the wrapped WebView */
    private int injectPercentage = DEFAULT_INJECT_PERCENTAGE;

    /** Name (keyword) which will be used for the Verve ad request */
    private String adKeyword = DEFAULT_AD_KEYWORD;

    /** Flag indicating whether user tracking is enabled/disabled */
    private boolean limitUserTrackingEnabled = false;

    /** Category for the ad request */
    private Category adCategory = DEFAULT_AD_CATEGORY;

    /** Whether the inline ad should be animated when it is hiding behind the navigation bar */
    private boolean doAnimate = false;

    /** Whether the ad should be displayed only when it's center is inside the viewport */
    private boolean waitForUserViewPort = false;

    /**
     * The container is held weakly so this view does not keep it alive. It must be set before the
     * first load completes, or setupInlineAd skips setViewInteraction.
     */
    public void setInlineAdContainer(VerveWebView verveWebView) {
    	this.inlineAdContainer = new WeakReference<VerveWebView>(verveWebView);
	}


	/** Relative layout parent of the content - contains both wrapped WebView and the inline ad */
    private WeakReference<VerveWebView> inlineAdContainer;

    /** AdView for showing the Verve inline ad */
    private InlineAdView inlineAdView;

    /** Placeholder/Container for the InlineAdView */
    private FrameLayout inlineAdPlaceholder;

    /** This is the WebView size listener which will be called when the internal WebView has been resized */
    private WebViewSizeChangedForJS webViewSizeChangedListener;

    /** Class responsible for talking to the page through javascript */
    private InlineAdHandler inlineAdHandler;

    /** Listener for ad click action */
    private AdClickedListener adClickedListener;

    /** Listener for ad status change */
    private AdListener adListener;

    private OnVerveWebViewInternalLoaded verveInternalLoadListener;

    public interface OnVerveWebViewInternalLoaded {
    	public void onVerveWebViewInternalLoaded();
    }

    public void setVerveInternalLoadListener(OnVerveWebViewInternalLoaded verveInternalLoadListener) {
		this.verveInternalLoadListener = verveInternalLoadListener;
	}

	// Required for parsing layout XML
    public VerveWebViewInternal(Context context) {
        super(context);
        initSettings();
    }

    // Required for parsing layout XML
    public VerveWebViewInternal(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
        initSettings();
    }

    // Required for parsing layout XML
    public VerveWebViewInternal(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs);
        initSettings();
    }

    /** Read attributes when webview is used in layout XML */
    private void readAttributes(AttributeSet attrs) {

        // Skipped in the layout editor, where only default values are used.
        if (!isInEditMode()) {

            // Attributes are read by raw name from the "com.garrotor.advert" namespace, so
            // renaming one in XML silently falls back to the default.
            doAnimate = attrs.getAttributeBooleanValue("com.garrotor.advert", "animate", false);
            waitForUserViewPort = attrs.getAttributeBooleanValue("com.garrotor.advert", "wait_for_user_viewport", false);

            // The placement percentage is taken as given, with no range check.
            injectPercentage = attrs.getAttributeIntValue("com.garrotor.advert", "ad_placement", DEFAULT_INJECT_PERCENTAGE);

            String adPlacementExtra = attrs.getAttributeValue("com.garrotor.advert", "ad_keyword");
            // A missing or empty keyword keeps the current keyword.
            if (!TextUtils.isEmpty(adPlacementExtra)) {
                adKeyword = adPlacementExtra;
            }

        }
    }

    public void setAdClickedListener(AdClickedListener listener) {
        adClickedListener = listener;
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

	public boolean isLoaded() {
		return loaded;
	}

	public void setInjectPercentage(int injectPercent) {
        injectPercentage = injectPercent;
    }

    public void setAdKeyword(String keyword) {
        adKeyword = keyword;
    }

    public void setLimitUserTrackingEnabled(boolean enabled) {
        limitUserTrackingEnabled = enabled;
    }

    public void setDoAnimate(boolean animate) {
        doAnimate = animate;
    }

    public void setAdCategory(Category category) {
        adCategory = category;
    }

    public void setWaitForUserViewPort(boolean wait) {
        waitForUserViewPort = wait;
    }

    /** @return Inline ad handler */
    public InlineAdHandler getInlineAdHandler() {
        return inlineAdHandler;
    }

    /** @return View used to displayed ads inline */
    public InlineAdView getInlineAdView() {
        return inlineAdView;
    }

    /** @return Placeholder where the inline ad should be displayed */
    public FrameLayout getInlineAdPlaceholder() {
        return inlineAdPlaceholder;
    }

    private void initSettings() {
        getSettings().setJavaScriptEnabled(true);
        getSettings().setLoadWithOverviewMode(false);
    }

    /**
     * Detects when the WebView has been loaded and sets up the inline ad.
     */
    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {

        // The page is rewritten before the super call, so WebView only ever sees the injected
        // HTML.
        String updatedData = injectAdIntoHtml(data);

        // Each load replaces any WebChromeClient set before it.
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);

                // Progress can report 100 more than once. Because of the inlineAdView null check,
                // the ad is set up and the load listener fires only on the first completed load.
                if (newProgress >= 100) {
                    loaded = true;

                    if (inlineAdView == null) {
                        // setupInlineAd uses inlineAdHandler, which only setupBridge creates, and
                        // setupBridge runs only when the fragment asset was not empty.
                        setupInlineAd();

                        if(verveInternalLoadListener != null){
        					verveInternalLoadListener.onVerveWebViewInternalLoaded();
        				}
                    }
                }
            }
        });

        super.loadDataWithBaseURL(baseUrl, updatedData, mimeType, encoding, historyUrl);
    }

    /**
     * The parameter shadows the field; the caller passes the field's value.
     */
    private void setupBridge(boolean doAnimate) {

        // The bridge is added only once, so later loads reuse the existing handler and the JS
        // interface.
        if (inlineAdHandler != null) {
            return;
        }

        inlineAdHandler = new InlineAdHandler(this, doAnimate, waitForUserViewPort);
        JSWebInterface bridge = new JSWebInterface(inlineAdHandler);
        addJavascriptInterface(bridge, BRIDGE_NAME);

        // From now on the handler receives every WebView size change through onSizeChanged.
        webViewSizeChangedListener = inlineAdHandler;
    }

    private void setupInlineAd() {

        LayoutInflater li = LayoutInflater.from(getContext());
        // The view is inflated without a root, so it has no layout params until it is added with
        // the params built below.
        inlineAdPlaceholder = (FrameLayout) li.inflate(R.layout.rectangle_adview_inline, null);
        inlineAdView = (InlineAdView) inlineAdPlaceholder.findViewById(R.id.adview_rectangle);
        inlineAdView.setAdKeyword(adKeyword);
        // The view stays invisible until the ad has loaded and the handler is told it may show it.
        inlineAdView.setVisibility(View.INVISIBLE);
        inlineAdView.setOnInlineAdLoadedListener(new InlineAdView.OnInlineAdLoadedListener() {

            @Override
            public void onInlineAdLoaded() {
                inlineAdHandler.onCanShowAd();

            }
        });
        inlineAdView.setListeners(adClickedListener, adListener);

        if (inlineAdContainer != null && inlineAdContainer.get() != null) {
        	inlineAdView.setViewInteraction(inlineAdContainer.get());
        }

        inlineAdHandler.setWebObjectPosChangedCallback(new InlineAdHandler.WebObjectPosChangedCallback() {

            // View.animate() exists only from API 12, so older devices move the view with
            // setX/setY.
            final boolean supportsAnimate = android.os.Build.VERSION.SDK_INT >= 12;

            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            @Override
            public void onWebObjectPositionChanged(final int dpX, final int dpY, final boolean animate) {

                // All position changes are made in post so it doesn't matter from which thread onWebObjectPositionChanged is
                // called they will be executed in the order they have been posted only if they are from the same thread.
                inlineAdPlaceholder.post(new Runnable() {

                    @Override
                    public void run() {
                        if (animate && supportsAnimate) {
                            // x/y and setX/setY take pixels; the callback's values are used
                            // exactly as given.
                            inlineAdPlaceholder.animate().x(
                                dpX).y(
                                dpY );
                        } else {
                            inlineAdPlaceholder.setX(dpX);
                            inlineAdPlaceholder.setY(dpY);
                        }
                    }
                });
            }
        });

        int width = Utils.pixFromDip(getContext(), 300.0F);

        // Keep the size of the add at 0 until it gets actually displayed in the webview
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, 0);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        // The parent must be a RelativeLayout (otherwise a ClassCastException is thrown), and the
        // WebView must already be attached to it when loading completes.
        RelativeLayout mainContainer = (RelativeLayout) getParent();
        mainContainer.addView(inlineAdPlaceholder, params);

        // Refreshes build a fresh request so they pick up the current category and tracking flag.
        inlineAdHandler.setRefreshAdCallback(new InlineAdHandler.RefreshAdCallback() {
            @Override
            public void refreshAd() {
                requestAd();
            }

        });

        // First request; later ones come only through the refresh callback.
        requestAd();
    }

    /** Send a request for a Verve Ad */
    private void requestAd() {
        AdRequest req = new AdRequest();
        req.setCategory(adCategory);
        req.setLimitUserTrackingEnabled(limitUserTrackingEnabled);
        inlineAdView.requestAd(req);
    }

    private String injectAdIntoHtml(String originalData) {

        // The asset is read again on every load.
        String inlineFragment = Utils.readAsset(getContext(), "v2_story_inline_fragment_internal.html");

		// Only on phones in portrait, the first div's style value is replaced to center the ad.
		// The greedy ".*" matches from the first "<div" on a line up to the last quote on that
		// same line.
		if (!TextUtils.isEmpty(inlineFragment) && !TextUtils.isEmpty(originalData) && !Utils.isTablet(getContext()) && !Utils.isLandscape(getContext())) {
			inlineFragment = inlineFragment.replaceFirst("(<div.*style\\s*=\\s*)['\"].*['\"]", "$1" + "\"margin-left: auto; margin-right: auto;\"");
		}

        // -1 means no injection position was found. The page then stays unchanged, but the script
        // and bridge are still added if a fragment exists.
        int injectPos = new InlineAdInjectionPosHandler(originalData).getInjectionPositionForPercentage(injectPercentage);

        String updatedData;

        if (injectPos != -1) {
            StringBuilder sb = new StringBuilder(originalData);
            sb.insert(injectPos, inlineFragment != null ? inlineFragment : "");
            updatedData = sb.toString();
        } else {
            updatedData = originalData;
        }

        if (!TextUtils.isEmpty(inlineFragment)) {

            String argument = "true";

            // Only the exact "<head>" and "<body>" tags are matched, and String.replace changes
            // every occurrence. A tag that carries attributes gets no script and no onLoad.
            updatedData = updatedData.replace("<head>", "<head>\n<script type=\"text/javascript\" src=\"file:///android_asset/"
                    + "v2_detect_ad_pos_script_internal.js" + "\"></script>")
                    .replace("<body>", String.format("<body onLoad=\"bodyOnLoad(%s)\">", argument));

            setupBridge(doAnimate);
        } else {
            // With no fragment, the page loads as given and no bridge is created.
            updatedData = originalData;
        }

        return updatedData;
    }

    /**
     * This works only after the first load has set up the inline ad; before that, the call does
     * nothing.
     */
    public void setInlineAdHandlerScrollListener(VerveWebView verveWebView) {
        if (inlineAdView != null) {
			verveWebView.setScrollListener(inlineAdHandler);
        }
    }

    /** Called whenever WebView size changes. */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (webViewSizeChangedListener != null) {
            webViewSizeChangedListener.onWebViewSizeChanged(w, h, oldw, oldh);
        }
    }

    @Override
    public void destroy() {

        // The bridge is removed first, so page scripts can no longer reach the handler while the
        // view is torn down.
        releaseBridge();

        // WebView is persistent, ad view is not
        if (inlineAdView != null) {
            // The placeholder lives in the parent container, not in this WebView, so it has to be
            // removed from there.
            ViewGroup parent = (ViewGroup) inlineAdPlaceholder.getParent();
            parent.removeView(inlineAdPlaceholder);
        }

        super.destroy();
    }

    private void releaseBridge() {
        if (inlineAdHandler != null) {
            inlineAdHandler.clearCallbacks();
            removeJavascriptInterface(BRIDGE_NAME);
            // Clearing the listener stops size events from reaching the released handler.
            webViewSizeChangedListener = null;
            inlineAdHandler = null;
        }
    }

	public int getInjectPercentage() {
		return injectPercentage;
	}

	public String getAdKeyword() {
		return adKeyword;
	}

	public boolean isLimitUserTrackingEnabled() {
		return limitUserTrackingEnabled;
	}

	public Category getAdCategory() {
		return adCategory;
	}

	public boolean isDoAnimate() {
		return doAnimate;
	}

	public boolean isWaitForUserViewPort() {
		return waitForUserViewPort;
	}



}
