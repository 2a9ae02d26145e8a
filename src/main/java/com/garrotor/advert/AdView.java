package com.garrotor.advert;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garrotor.advert.adattribution.SupportServiceUtils;
import com.garrotor.advert.adattribution.VerveSupportService;
import com.garrotor.advert.internal.Activities;
import com.garrotor.advert.internal.AdTouchZone;
import com.garrotor.advert.internal.AdViewAdClickListenerObserver;
import com.garrotor.advert.internal.AdWebChromeClient;
import com.garrotor.advert.internal.AdWebView;
import com.garrotor.advert.internal.AdWebViewClient;
import com.garrotor.advert.internal.CloseControl;
import com.garrotor.advert.internal.ExpandedAdActivity;
import com.garrotor.advert.internal.ExpandedAdClickListenerObserver;
import com.garrotor.advert.internal.GlobalState;
import com.garrotor.advert.internal.InlineAdView;
import com.garrotor.advert.internal.LogAdvertisementTask;
import com.garrotor.advert.internal.Logger;
import com.garrotor.advert.internal.MRAIDBridge;
import com.garrotor.advert.internal.MRAIDUpdateDefaultPosition;
import com.garrotor.advert.internal.MRAIDViewScrollListener;
import com.garrotor.advert.internal.MRAIDVisibilityCheck;
import com.garrotor.advert.internal.RemoveParentTask;
import com.garrotor.advert.internal.Utils;
import com.garrotor.advert.internal.VRVSDKBridge;
import com.garrotor.advert.internal.ZipManager;
import com.garrotor.advert.internal.mraidtypes.MraidSize;
import com.garrotor.advert.internal.mraidtypes.Position;
import com.garrotor.advert.internal.mraidtypes.ResizeProperties;
import com.garrotor.advert.internal.urlhandling.BrowserUrlOpener;
import com.garrotor.advert.internal.urlhandling.GeoUrlOpener;
import com.garrotor.advert.internal.urlhandling.MailUrlOpener;
import com.garrotor.advert.internal.urlhandling.SMSUrlOpener;
import com.garrotor.advert.internal.urlhandling.TelUrlOpener;
import com.garrotor.advert.internal.urlhandling.UrlHandler;
import com.garrotor.advert.internal.urlhandling.UrlOpener;
import com.garrotor.advert.resources.HtmlTemplatePhone;
import com.garrotor.advert.resources.HtmlTemplateTablet;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AdView extends FrameLayout implements CloseExpandedListener, CustomOptions, AdWebView.VideoWebViewAvidListener {
	
	private static final String templateBaseUrl = "http://template.baseurl/";
	private static final String defaultBannerUrlSetting = "advert_banner_url";
	private static final String sampleKeyword = "adsdkexample";
	
	private static final boolean unusedFlag = true;
	
	private static final String adLoggingResourceKey = "internal_ad_logging";
	
	private static boolean screenshotInProgress = false;
	
	// Cache of ad APIs by base URL, to avoid re-instantiation every time.
	private static final HashMap<String, WeakReference<VerveAdApi>> apiCache = new HashMap<String, WeakReference<VerveAdApi>>();	
	
	protected AdWebView webView;
	
	private ViewGroup.LayoutParams savedLayoutParams;
	private Drawable savedBackground;
	
	private Handler screenshotHandler;
	private LogAdvertisementTask screenshotTask;
	private Runnable screenshotRunnable;
	private boolean paused;
	private String scheme;
	private String customQuery;
	private LogAdvertisementTask.OnScreenshotTaskListener screenshotListener;
	private boolean debugLogging;
	private FrameLayout expandedContainer;
	
	/**
	 * The background of the ad view, if any.
	 */
	private Drawable originalBackground;
	
	/**
	 * Flag showing whether the background of WebView is transparent.
	 */
	private boolean transparentBackground;
	
	/**
	 * The resize close button check handler.
	 */
	private CloseCheckHandler closeCheckTask;
	
	/**
	 * The view that's being scrolled in the application. This can be a ListView, GridView, 
	 * RecyclerView, WebView, ScrollView, or HorizontalScrollView.
	 */
	private WeakReference<View> scrollTargetRef;
  
  private RecyclerScrollTracker recyclerScrollListener;
  
  /**
	 * Listener implementation for WebViews, ScrollViews and HorizontalScrollViews.
	 */
	private OnWebScrollListener webScrollListener;
	
	
	/**
	 * The listener for ListViews and GridViews, allows for the passing of calls to the 
	 * user-defined listener, if any.
	 */
	private OnListGridScrollListener listGridScrollListener;
	
	
	/**
	 * The Fan Out listener for ListViews and GridViews, allows for the passing of calls to any additional 
	 * listeners the user has defined.
	 */
	private ScrollListenerFanOut fanOutScrollListener;
	
	
	/**
	 * User defined scroll listener, kept for re-registering purposes.
	 */
	private WeakReference<AbsListView.OnScrollListener> userScrollListenerRef;
	
	protected Button feedbackButton;

	private AdRequest pendingRequest;
	private AdRequest currentRequest;
	private Ad currentAd;
	
	private AdListener adListener;
	
	/**
	 * MRAID bridge instance.
	 */
	protected MRAIDBridge mraidBridge;
	
	/**
	 * Click listener that gets notified on all click-trough events.
	 */
	private AdClickedListener adClickedListener;
	
	private MRAIDListener mraidListener;
	/** The bridge holds its listener weakly: the view keeps the forwarder. */
	private final MRAIDListener mraidListenerForwarder = new MraidListenerForwarder();
	
	private MRAIDBridge.MraidHandler mraidHandler;
	
	/**
	 * Flag showing whether the feedback button is shown.
	 */
	private boolean showFeedbackButton = false;
	
	/**
	 * Flag that is set to true when the ad was requested in the "admin" mode. In the "admin" mode 
	 * the SDK takes and records screenshots of the view.
	 */
	private boolean adminMode = false;
	
	/**
	 * Set of ad click listeners that have been notified.
	 */
	private final List<WeakReference<AdViewAdClickListenerObserver>> clickObservers = new ArrayList<WeakReference<AdViewAdClickListenerObserver>>();
	
	/**
	 * Set of views to be registered with Integral Ad Science to check for viewability and blockability.
	 */
	private final List<WeakReference<View>> friendlyViews = new ArrayList<WeakReference<View>>();
	
	private int initialScalePercent = 100;
	
	/**
	 * Instance of the API class this view uses to load the ads.
	 */
	private VerveAdApi verveAdApi;
	
	protected AdSize adSize = AdSize.BANNER;
	
	/**
	 * Defines the physical layout width and height of a fullscreen ad. This is only used for a fullscreen ad.
	 */
	protected FullscreenAdSize fullscreenAdSize = FullscreenAdSize.PHONE;

	protected boolean autoHide = false;

	/**
	 * Flag showing whether this view is used to show a splash ad.
	 */
	protected boolean isSplashAdView = false;
	
	/**
   * Flag showing whether this view is used to show an interstitial ad.
   */
	protected boolean isInterstitialAdView = false;

	/**
	 * Flag used to enable/disable URL overrides from web view client.
	 */
	protected boolean overrideUrlLoading = true;
	
	private boolean sampleKeywordInUse = false;

	private boolean scrollListenerAttached = false;

	private boolean hardwareAccelerated = false;
	
	private boolean expandActivityOpen = false;
	
	private OnLeaveApplicationListener leaveAppListener;
	
	private boolean attached;
	private boolean pageFinished;
	
	/**
	 * MRAID scroll listener that is added to the view tree once the layout is done.
	 */
	private final ViewTreeObserver.OnScrollChangedListener scrollChangedListener = new MRAIDViewScrollListener(this);

	private final GlobalLayoutDispatcher globalLayoutListener = new GlobalLayoutDispatcher();
	private final ViewTreeObserver.OnGlobalLayoutListener[] globalLayoutListeners = new ViewTreeObserver.OnGlobalLayoutListener[] {
		new MRAIDUpdateDefaultPosition(this),
		new MRAIDVisibilityCheck(this)
	};
	
	/**
	 * Flag showing whether this ad view is inside the view that was set for interaction tracking.
	 */
	boolean insideInlineAd = false;
	
	/**
	 * <em>Flag that's set to true when we specify a view that is being scrolled </em>
	 */
	private boolean viewInteractionSet = false;
	
	// Implement interface:
	
	@Override
	public List<WeakReference<View>> onRequireFriendlyViews() {
		return friendlyViews;
	}

	
	/*
	 * Helpers
	 */
	
	private VerveAdApi createApi(Context context, String baseUrl) {
		VerveAdApi api;
		String partnerKeyword = SupportServiceUtils.getPartnerKeyword(context);
		if (!TextUtils.isEmpty(partnerKeyword)) { // here we didn't specify the keyword, so append the global one from partner
			sampleKeywordInUse = sampleKeyword.equals(partnerKeyword);
			baseUrl = appendKeyword(baseUrl, partnerKeyword);
			api = getOrCreateApi(baseUrl);
		} else {
			api = getOrCreateApi(baseUrl);
		}
		return api;
	}
	
	/**
	 * A null base URL falls back to the advert_banner_url resource, and a null or empty keyword
	 * leaves the URL unchanged. Examples with keyword k: "h/p" becomes "h/p?b=k", "h/p?x=1"
	 * becomes "h/p?x=1&b=k", and "h/p?b=old&x=1" becomes "h/p?b=k&x=1".
	 */
	private String appendKeyword(String baseUrl, String keyword) {
		if (baseUrl == null) {
			baseUrl = Utils.getResString(getContext(), defaultBannerUrlSetting);
		}
		
		if (!TextUtils.isEmpty(keyword)) { // not empty and not null check
			// Only a parameter named exactly b counts, preceded by '?' or '&'; "ab=" is not
			// matched.
			boolean noKeyword = !baseUrl.contains("?b=") && !baseUrl.contains("&b=");
			if (noKeyword) {
				// no keyword? append a new one, b=keyword
				baseUrl += ((baseUrl.contains("?") ? "&" : "?") + "b=" + keyword);
			} else {
				// keyword exists, replace it
				baseUrl = baseUrl.replaceAll("([?&]b=)[^?&]*", "$1" + keyword);
			}
		}
		return baseUrl;
	}
	
	/**
	 * Does nothing before the web view exists or when already transparent.
	 */
	public void setBackgroundTransparent() {
		if (webView != null && !transparentBackground) {
			webView.setBackgroundTransparent();
			applyBackground(true);
			transparentBackground = true;
		}
	}
	
	private void applyBackground(boolean makeTransparent) {
		if (makeTransparent) {
			setBackgroundColor(Color.TRANSPARENT);
		} else if (originalBackground != null) {
			if (Build.VERSION.SDK_INT >= 16) {
				setBackground(originalBackground);
			} else {
				setBackgroundDrawable(originalBackground);
			}
		}
		
		transparentBackground = makeTransparent;
	}
	
	
	/*
	 * Constructors
	 */

	public AdView(Context context) {
		super(context);
		checkActivityContext(context);
		verveAdApi = createApi(context, Utils.getResString(context, defaultBannerUrlSetting));
		initLayoutListeners();
		addDebugLabel(context);
	}

	/*
	 * List of attributes in AdView:
	 * xmlns:adSDK="http://schemas.android.com/apk/lib/com.garrotor.advert"
	 * 
	 * adSDK:base_url="http://your.base.url" // this doesn't have the trailing forward slash ("/")
	 * adSDK:ad_keyword="adsdkexample"
	 * adSDK:ad_size="banner"
	 * 
	 * The ad_size has to match the AdSize enum from the AdSdk library!
	 */
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);

		checkActivityContext(context);
		
		// The layout editor has neither an Activity nor the SDK, so only a placeholder is built
		// there.
		if (isInEditMode() == false) {
			// get the partner keyword from Android Manifest, that we can use to append it if current element has not given any
			String partnerKeyword = SupportServiceUtils.getPartnerKeyword(context);
			if (TextUtils.isEmpty(partnerKeyword)) {
				partnerKeyword = null;
			}
			
			// Get the URL set using the custom XML attributes
			String baseUrl = attrs.getAttributeValue("http://schemas.android.com/apk/lib/com.garrotor.advert", "base_url"); 
			if (baseUrl == null) {
				baseUrl = attrs.getAttributeValue("com.garrotor.advert", "base_url"); 
			}

			// Get the keyword set using the custom XML attributes
			String keyword = attrs.getAttributeValue("http://schemas.android.com/apk/lib/com.garrotor.advert", "ad_keyword");
			if (TextUtils.isEmpty(keyword)) {
				keyword = attrs.getAttributeValue("com.garrotor.advert", "ad_keyword");
			}
			if (TextUtils.isEmpty(keyword)) { // if it is still empty, we need to use partner keyword
				keyword = partnerKeyword; // this can also be empty here
			} 
			
			// Get the size set using the custom XML attributes
			int attributeIdx = attrs.getAttributeListValue("http://schemas.android.com/apk/lib/com.garrotor.advert", "ad_size", AdSize.attributeValues(), 0);
			if(attributeIdx == 0) {
				// if we didn't find the enum value for the attribute, look for it using default namespace
				attributeIdx = attrs.getAttributeListValue("com.garrotor.advert", "ad_size", AdSize.attributeValues(), 0); 
			}
			
			baseUrl = appendKeyword(baseUrl, keyword);
			// verveAdApi is still null in this constructor, so this always goes to the shared
			// cache keyed by the keyword-bearing URL.
			verveAdApi = getOrCreateApi(baseUrl);
			
			adSize = AdSize.values()[attributeIdx];
		 	
			sampleKeywordInUse = sampleKeyword.equals(keyword);
			
		} else {
			// Set up a placeholder View child for the sake of the layout editor
			View placeholder = new View(context);
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					Utils.pixFromDip(getContext(), 50)
			);
			setBackgroundColor(Color.WHITE);
			addView(placeholder, layoutParams);
			registerFriendlyView(placeholder);
		}
		
		initLayoutListeners();
		addDebugLabel(context);
	}	

	/**
	 * Initializes the instance of this class and sets its api. The passed api becomes the one
	 * this instance uses to make ad requests and fetch ads.
	 */
	public AdView(Context context, VerveAdApi api) {
		super(context);
		checkActivityContext(context);
		verveAdApi = api;
		
		// check partner keyword:
		String partnerKeyword = SupportServiceUtils.getPartnerKeyword(context);
		if (!TextUtils.isEmpty(partnerKeyword)) {
			// This rewrites the base URL of the passed-in API instance, not a copy.
			updateKeyword(partnerKeyword);
		}
		
		initLayoutListeners();
		addDebugLabel(context);
	}	
	
	/**
	 * Deprecated {@link AdView} constructor. Initializes the instance of this
	 * class and sets its base URL to the provided one.
	 * 
	 * @param context the context 
	 * @param baseUrl the base URL used to fetch the ads
	 */
	@Deprecated
	public AdView(Context context, String baseUrl) {
		super(context);
		checkActivityContext(context);
		verveAdApi = createApi(context, baseUrl);
		initLayoutListeners();
		addDebugLabel(context);
	}

	/**
	 * Later code casts getContext() to Activity for the web view, hardware checks, screenshots and
	 * auto-initialization.
	 */
	private void checkActivityContext(Context context) {
		if (!(context instanceof Activity) && isInEditMode() == false) {
			throw new IllegalArgumentException("Context must be Activity!");
		}
	}
	
	protected boolean detectHardwareAcceleration(Context context) {
		// Hardware acceleration exists from API 11.
		return Build.VERSION.SDK_INT >= 11 && Utils.isHardwareAccelerationEnabled((Activity) context);
	}
	
	private void updateHardwareAcceleration(Context context) {
		hardwareAccelerated = detectHardwareAcceleration(context);
		
		if (mraidBridge != null) {
			mraidBridge.getDeviceSupport().setHardwareAccelerated(hardwareAccelerated);
		}
		
		Logger.logDebug("AdView hardware accelerated: " + hardwareAccelerated);
	}
	
	private void initLayoutListeners() {
		if (getBackground() != null && getBackground().getConstantState() != null) {			
			// The copy comes from the constant state, so later changes to this view's background
			// do not alter the saved original.
			originalBackground = getBackground().getConstantState().newDrawable();
		}
		
		final ViewTreeObserver observer = this.getViewTreeObserver();
    // This is registered again in onAttachedToWindow only after being removed, so it runs once per
    // layout.
    observer.addOnGlobalLayoutListener(globalLayoutListener);
		
		// debug logging
		debugLogging = Utils.getResBoolean(this.getContext(), adLoggingResourceKey, false);
	}
	
	private void checkVisibilityAndClose() {
		Rect visibleRect = new Rect();
		this.getLocalVisibleRect(visibleRect);
		int top = visibleRect.top;
		int bottom = visibleRect.bottom;
		int right = visibleRect.right;
		int left = visibleRect.left;
		
		int width = this.getWidth();
		int height = this.getHeight();
		
		// The bracket is the hidden percentage of the axis, so this is the visible percentage.
		// Example: width 300, left 0, right 150 gives 100 - 150/300*100 = 50.
		int visibilityX = right > width || left > width ? 0 : (int)(100 - (((double)width + (double)left - (double)right)/(double)width * 100));
		int visibilityY = top > height || bottom > height ? 0 : (int)(100 - (((double)height + (double)top - (double)bottom)/(double)height * 100));
		
		// The resized or expanded ad closes once either axis is under 90% visible. Height 250 with
		// top 0 and bottom 240 gives 96 and stays open.
		if (visibilityX < 90 || visibilityY < 90) {
			if (isResizedOrExpanded()) {
				if (closeCheckTask != null) {
					// The repeating check is stopped before close() so it cannot fire close again
					// on its next tick.
					closeCheckTask.stopRepeat();
					closeCheckTask = null;
				}
				mraidBridge.close();
			}
		}
	}
	
	private void notifyVisibilityChanged() {
		notifyVisibility(getVisibility());
	}

	private void notifyVisibility(int visibility) {
		if (mraidBridge != null) {
			mraidBridge.appOnAdViewVisibilityChanged(visibility);
		}
	}
	
	/**
	 * Does nothing when neither a resize container nor a check task exists, so it is called
	 * freely.
	 */
	void releaseExpandedState() {
		if (this.expandedContainer != null) {
			restoreWebView();
		}
		
		if (closeCheckTask != null) {
			closeCheckTask.stopRepeat();
			closeCheckTask = null;
		}
	}
	
	public boolean getMediaPlaybackRequiresUserAction() {
		// getMediaPlaybackRequiresUserGesture exists from API 17; earlier versions report true.
		return Build.VERSION.SDK_INT >= 17 ? this.webView.getSettings().getMediaPlaybackRequiresUserGesture() : true;
	}
	
	/**
	 * The flag keeps the scroll listener from being added twice.
	 */
	private void startScrollTracking() {
		if (!scrollListenerAttached) {
			getViewTreeObserver().addOnScrollChangedListener(scrollChangedListener);
			scrollListenerAttached = true;
		}
	}
	
	@SuppressLint("NewApi")
	void restoreWebView() {
		expandedContainer.removeAllViews();
		
		final ViewParent parent = expandedContainer.getParent();
		if (parent instanceof ViewGroup) {
			((ViewGroup) parent).post(new RemoveParentTask(expandedContainer));
		}
		
		if (this.webView != null) {
			this.addView(this.webView, 1, savedLayoutParams);
		}
		savedLayoutParams = null;

    expandedContainer = null;

    mraidHandler = null;
    
    restoreBackground();
	}

	@SuppressLint("NewApi")
	private void saveBackground() {
		Drawable background = getBackground();
		
		if (background != null && background.getConstantState() != null) {
			// Only the first background is kept, so a second save (expand after resize) does not
			// capture the transparent placeholder.
			if (savedBackground == null) {
				savedBackground = background.getConstantState().newDrawable();

				if (Build.VERSION.SDK_INT < 16){
					setBackgroundDrawable(new ColorDrawable(Color.argb(0, 0, 0, 0)));
				}
				else {
					setBackground(new ColorDrawable(Color.argb(0, 0, 0, 0)));
				}
			}
		}
	}
	
	@SuppressLint("NewApi")
	private void restoreBackground() {
		if (savedBackground != null) {
			if(Build.VERSION.SDK_INT < 16) {
				setBackgroundDrawable(savedBackground);
			}
			else {
				setBackground(savedBackground);
			}
			// Clearing the copy lets the next save capture the background afresh.
			savedBackground = null;
		}
	}
	
	/**
	 * If this view already has an API, the url argument is ignored and that API's base URL is left
	 * untouched. Cached APIs are built on the application context, and entries whose API was
	 * collected are pruned on every uncached lookup.
	 */
	private VerveAdApi getOrCreateApi(String url) {
		VerveAdApi api = null;
		if (this.verveAdApi != null) { // check if we already have an instance from the previous requests or if one was passed to this class
			api = this.verveAdApi;
		} else {
			// no API, check cache if it exists
			WeakReference<VerveAdApi> cachedApi = apiCache.get(url);
			if (cachedApi == null || cachedApi.get() == null) {
				api = new VerveAdApi(this.getContext().getApplicationContext());
				apiCache.put(url, new WeakReference<VerveAdApi>(api)); // cache it
			} else {
				api = cachedApi.get();
			}
			
			// UPDATE cache:
			// - remove null objects
			Iterator<Map.Entry<String, WeakReference<VerveAdApi>>> iterator = apiCache.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, WeakReference<VerveAdApi>> item = iterator.next();
				if (item.getValue().get() == null) {
					iterator.remove();
				}
			}
			
			if (api != null) {
				api.setBaseAdUrl(url);
			}
		}
		return api;
	}
	
	AdWebView getWebView() {
		pruneFriendlyViews();
		
		if (webView != null) {
			// This is refreshed on every call so admin mode, scheme and request location in the
			// environment stay current.
			webView.setEnvironmentInfo(buildEnvInfo());
			
			return this.webView;
		}
		
		webView = new AdWebView((Activity) getContext());
		webView.setAvidListener(this);
		
		webView.setEnvironmentInfo(buildEnvInfo());
		
		// Create a custom WebChromeClient
    AdWebChromeClient chromeClient = new AdWebChromeClient(webView);
    this.webView.setWebChromeClient(chromeClient);
		
		// Create a Keyword check to stop events from a demo ads from being seen by AdCel
		this.webView.setIsSampleKeyword(sampleKeywordInUse);
		MRAIDBridge.AdType adType;
		if (this.isInterstitialAdView) {
			webView.setIsInterstitial();
			adType = MRAIDBridge.AdType.INTERSTITIAL;
		} else if (this.isSplashAdView) {
			webView.setIsSplashAd();
			adType = MRAIDBridge.AdType.SPLASH_AD;
		} else {
			adType = MRAIDBridge.AdType.INLINE;
		}
		
		// The bridge is built after the interstitial or splash flag is set so its ad type matches.
		// Both JS interfaces are installed before setupWebView and any load.
		mraidBridge = new MRAIDBridge(adType, this, webView);
    webView.setMraidBridge(mraidBridge);

    mraidBridge.setMraidListener(mraidListenerForwarder);
    mraidBridge.initJavascriptInterface(webView);
    vrvBridge = new VRVSDKBridge(this, webView);
    vrvBridge.initJavascriptInterface(webView);

		
		setupWebView();
		
		return this.webView;
	}
	
	
	private VRVSDKBridge vrvBridge;
	
	
	private void setupWebView() {
		
		/*
		 * Scaling logic 
		 * + make it in pixels from dip, because WebView handles scaling in pixels apparently
		 * + multiply by screen density:
		 *   -- for scale 100 (which is default), multiply by density
		 *   -- for scale 200, multiply by screen density
		 *   -- for scale below 100 ? use scale 100
		 * + set in pixels through layout
		 * + set the initial scale to webview
		 */
		
		// convert from dip to pixels for correct scaling:
		float densityMultiplier = getContext().getResources().getDisplayMetrics().density; // this gives us the multiplier
		
		int scaledWidth = ViewGroup.LayoutParams.MATCH_PARENT;
		int scaledHeight = ViewGroup.LayoutParams.MATCH_PARENT;
		if (!isInterstitialOrSplash()) {
			
			scaledWidth = adSize.getWidthInPixels(getContext());
			scaledHeight = adSize.getHeightInPixels(getContext()); 
			
			if (initialScalePercent >= 100) {
				// The MATCH_PARENT guard is needed. MATCH_PARENT is -1, and scaling it by 200
				// gives 200 * -1 / 100 = -2, which is WRAP_CONTENT.
				if (scaledWidth != ViewGroup.LayoutParams.MATCH_PARENT) {
					// Multiplying before dividing keeps precision: 110 * 45 / 100 = 49, while 110
					// / 100 * 45 would be 45.
					scaledWidth = initialScalePercent * scaledWidth / 100; 
				}
				if (scaledHeight != ViewGroup.LayoutParams.MATCH_PARENT) {
					scaledHeight = initialScalePercent * scaledHeight / 100; // this goes up, example: for 110% we get 50 * 1.1 = 55
				}
			}
		}
		
		// Below 100 only the web view scale falls back to 100; the layout size stays unscaled.
		// Example at density 2.0: 110 gives 220 and 80 gives 200.
		int webViewScale;
		if (initialScalePercent < 100) { // below 100 use the default scale of 100
			webViewScale = (int)(densityMultiplier * 100);
		} else {
			webViewScale = (int)(densityMultiplier * initialScalePercent); 
		}
		
		webView.setInitialScale(webViewScale);
		
		// ** The actual web view **
		
		webView.setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
		
		// need this so we "enter" the expanded state and webView forgets the button views in it
		View view = new View(getContext());
    view.setBackgroundColor(getContext().getResources().getColor(android.R.color.transparent));
		// Index 0 is the transparent spacer and the web view sits at index 1; restoreWebView
		// relies on this order.
		addView(view, 0, new FrameLayout.LayoutParams(scaledWidth, scaledHeight, Gravity.CENTER));
		registerFriendlyView(view);
		
		addView(webView, 1, new FrameLayout.LayoutParams(scaledWidth, scaledHeight, Gravity.CENTER));

		WebSettings webSettings = webView.getSettings();
		
		webSettings.setUseWideViewPort(false);
		webSettings.setJavaScriptEnabled(true);
		
		// Plugin state is only applied up to API 18.
		if (Build.VERSION.SDK_INT <= 18) {
			WebSettings.PluginState  pluginState = WebSettings.PluginState.ON;
			webSettings.setPluginState(pluginState);
		}

    // Caching is disabled, so every ad load fetches its resources again.
    webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
	  webSettings.setSupportMultipleWindows(allowsUrlOverride());
		
			webView.setWebViewClient(new AdWebViewClient(mraidBridge) {
				
				@Override
				public void onPageFinished(WebView view, String url) {
					Logger.logDebug("onPageFinished " + url);
					
					super.onPageFinished(view, url);
					
					adPageFinished();
				}
			
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					
					Logger.logDebug("shouldOverrideUrlLoading " + url);
					
					boolean handled = overrideUrlLoading(view, url);
					
					if (!handled) {
						handled = super.shouldOverrideUrlLoading(view, url);
					}
					
					return handled;
				}
				
				// With overriding off, only sms, tel, mail and geo links are handled; anything
				// else falls back to the default client.
				@Override
				public boolean overrideUrlLoading(WebView view, String url) {
					boolean present;
					UrlHandler urlHandler = new UrlHandler();
					UrlOpener.UrlOpenerListener listener = new UrlOpener.UrlOpenerListener() {
						
						@Override
						public void onLeaveApplication() {
							AdView.this.onLeaveApplication();
						}
						
					};
					
					if (!allowsUrlOverride()) {
						urlHandler.addUrlOpener(new SMSUrlOpener(getContext(), listener));
						urlHandler.addUrlOpener(new TelUrlOpener(getContext(), listener));
						urlHandler.addUrlOpener(new MailUrlOpener(getContext(), listener));
						urlHandler.addUrlOpener(new GeoUrlOpener(getContext(), listener));
					} else {
						// With overriding on, a non-raw ad always opens its clickthrough URL
						// whatever link was tapped. A missing ad or clickthrough swallows the
						// navigation by returning true. Mail and geo openers are not registered on
						// this path.
						String urlToUse = null;
						if (currentAd != null) {
							if (currentAd.useRawResponse()) {
								urlToUse = url; // since we have raw response, use this url
							} else if (currentAd.getClickthroughUrl() != null) {
								urlToUse = currentAd.getClickthroughUrl().toString();
							} else {
								Logger.logDebug("WTF!? currentAd.getClickthroughUrl is null");
							}
						} else {
							Logger.logDebug("WTF!? currentAd is null");
						}
						
						if (urlToUse == null) {
							return true; // take no action
						}
						
						urlHandler.addUrlOpener(new ClickthroughUrlOpener());
						urlHandler.addUrlOpener(new SMSUrlOpener(getContext(), listener));
						urlHandler.addUrlOpener(new TelUrlOpener(getContext(), listener));
						urlHandler.addUrlOpener(new BrowserUrlOpener(getContext(), listener));
						url = urlToUse;
					}
					
					present = urlHandler.handleUrl(url);
					return present;
				}
				
				@Override
				public com.garrotor.advert.internal.MRAIDBridge.InternalState getMraidLoadedState() {
					return MRAIDBridge.InternalState.DEFAULT;
				}
				
				/**
				 * Passes click-throughs to the {@link AdClickedListener}.
				 */
				class ClickthroughUrlOpener extends UrlOpener {
					
					public ClickthroughUrlOpener() {
						super(null);
					}
					
					@Override
					public boolean openUrl(String url) {
						// Returning false when there is no listener or URL lets the other openers
						// take the URL.
						if (adClickedListener != null && url != null) {
							return adClickedListener.onAdClicked(currentAd, Uri.parse(url));
						}
						return false;
					}
				}
			});
	}
	
	/**
	 * Created once and hidden until updateFeedbackVisibility runs after an ad is shown.
	 */
	private void createFeedbackButton(Context context) {
		if (feedbackButton == null) {
			feedbackButton = new Button(context);
			feedbackButton.setVisibility(View.GONE);
			feedbackButton.setText(getFeedbackButtonText());
			feedbackButton.setTextSize(10);
			int spacing = Utils.pixFromDip(getContext(), 10);
			feedbackButton.setPadding(spacing, 0, spacing, 0);
			feedbackButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Logger.logDebug("Send Ad Feedback");
					
					String receiver = getFeedbackEmail();
					String subject = getFeedbackSubject();
					String body = buildFeedbackBody();
					boolean zipSuccess = false;
					
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("message/rfc822")
						.putExtra(Intent.EXTRA_EMAIL, new String[] { receiver })
						.putExtra(Intent.EXTRA_SUBJECT, subject);
					
					//Zip all files
					String dir = LogAdvertisementTask.getFilesDir(getContext());
					String zipDir = Utils.makeFilePath(Environment.getExternalStorageDirectory().getPath(), "AdFeedbackFolder");
					// The folder is wiped first so only the newest archive remains.
					Utils.deleteFileOrFolder(new File(zipDir));
					
					// Names follow yyyyMMdd_HHmmss plus "_ad_feedback.zip"; Locale.US keeps the
					// digits ASCII.
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
					String timeStamp = dateFormat.format(new Date());
					String fileName = String.format("%s%s%s", timeStamp, "_ad_feedback", ".zip");

					String allZipDir = Utils.makeFilePath(zipDir, fileName);
					
					List<File> fileList = null;
					try {
						fileList = Utils.getFilesInsideDirectory(new File(dir));
					} catch (FileNotFoundException e) {
						AdSdkLogger.logDebug("e: " + e.getMessage());
					}
					if (fileList != null && fileList.size() > 0) {
						String[] filePaths = new String[fileList.size()];
						for (int i = 0; i < filePaths.length; i++) {
							filePaths[i] = fileList.get(i).getPath();
						}
						
						zipSuccess = ZipManager.zip(filePaths, allZipDir);
					}
					
					if (zipSuccess || false) {
						intent.putExtra(Intent.EXTRA_TEXT, "The attached file contains Ad Feedback information.");
						intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + Uri.parse(allZipDir)));
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						
					} else {
						// With no log files or a failed zip, the plain body text is sent instead.
						intent.putExtra(Intent.EXTRA_TEXT, body);
					}
					
					Intent openInChooser = Intent.createChooser(intent, getFeedbackButtonText());
					openInChooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getContext().startActivity(openInChooser);
				}

			});
			LayoutParams lp = new LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					Utils.pixFromDip(getContext(), 30),
					Gravity.CENTER_HORIZONTAL);
			addView(feedbackButton, lp);
			registerFriendlyView(feedbackButton);
			invalidate();
		}
	}
	
	private String getFeedbackButtonText() {
		String txt = "Ad Feedback";
		
		// getIdentifier returns 0 for a missing name, and getString(0) then throws, so the default
		// text is used.
		try {
			Resources resources = getContext().getResources();
			String packageName = getContext().getPackageName();
			txt = resources.getString(resources.getIdentifier("ad_feedback_button", "string", packageName));
		}
		catch (Exception e){
			Logger.logDebug("get string \"ad_feedback_button\" failed");
		}
		
		return txt;
	}
	
	private String getFeedbackEmail() {
		String email = "feedback@adsdk.example";
		
		try {
			Resources resources = getContext().getResources();
			String packageName = getContext().getPackageName();
			email = resources.getString(resources.getIdentifier("ad_feedback_to", "string", packageName));
		}
		catch (Exception e){
			Logger.logDebug("get string \"ad_feedback_to\" failed");
		}
		
		return email;
	}

	private String getFeedbackSubject() {
		String subject = "Ad Feedback";
		
		try {
			Resources resources = getContext().getResources();
			String packageName = getContext().getPackageName();
			subject = resources.getString(resources.getIdentifier("ad_feedback_subject", "string", packageName));
		}
		catch (Exception e){
			Logger.logDebug("get string \"ad_feedback_subject\" failed");
		}
		
		return subject;
	}
	
	/**
	 * Returns null without a current request. Location prefers GPS, then postal code, then
	 * unknown. The body template takes six %s in order: app name, package, time, location, query
	 * and raw response, and any exception while formatting leaves an empty body.
	 */
	private String buildFeedbackBody() {
		String body = null;
		
		if (currentRequest != null) {
			Resources resources = getContext().getResources();
			String packageName = getContext().getPackageName();
			String appName = null;
			try {
				appName = resources.getString(resources.getIdentifier("app_name", "string", packageName));
			}
			catch (Exception e){
				Logger.logDebug("get string \"app_name\" failed");
				appName = "unknown application";
			}
			
			String loc;
			if (currentRequest.getLocation() != null) {
				try {
					loc = String.format(resources.getString(resources.getIdentifier("ad_feedback_location_gps", "string", packageName)), 
							currentRequest.getLocation().getLatitude(), currentRequest.getLocation().getLongitude());
				} catch (Exception e) {
					Logger.logDebug("get string \"ad_feedback_location_gps\" failed");
					// Locale.US keeps a dot as the decimal separator.
					loc = String.format(Locale.US, "lat: %f%nlong: %f", currentRequest.getLocation().getLatitude(), currentRequest.getLocation().getLongitude());
				}
			} else if (currentRequest.getPostal() != null) {
				try {
					loc = String.format(resources.getString(resources.getIdentifier("ad_feedback_location_postal_code", "string", packageName)), 
							currentRequest.getPostal());
				} catch (Exception e) {
					Logger.logDebug("get string \"ad_feedback_location_postal_code\" failed");
					loc = String.format("postal code: %s", currentRequest.getPostal());
				}
			} else {
				try {
					loc = resources.getString(resources.getIdentifier("ad_feedback_location_unknown", "string", packageName));
				} catch (Exception e) {
					Logger.logDebug("get string \"ad_feedback_location_unknown\" failed");
					loc = "unknown";
				}
			}
			
			String tmp;
			try {
				tmp = resources.getString(resources.getIdentifier("ad_feedback_body", "string", packageName));
			} catch (Exception e) {
				// for some reason the string wasn't obtained
				Logger.logDebug("get string \"ad_feedback_body\" failed");
				tmp = "\r\n" + 
						"\r\n" + 
						"-----" + "\r\n" + 
						"\r\n" + 
						"App Name:" + "\r\n" + 
						"%s" + "\r\n" + 
						"\r\n" + 
						"App Package:" + "\r\n" + 
						"%s" + "\r\n" + 
						"\r\n" + 
						"User's current time:" + "\r\n" + 
						"%s" + "\r\n" + 
						"\r\n" + 
						"User's current location:" + "\r\n" + 
						"%s" + "\r\n" + 
						"\r\n" + 
						"AdCell query:" + "\r\n" + 
						"%s" + "\r\n" + 
						"\r\n" + 
						"Raw AdCell XML response:" + "\r\n" + 
						"%s" + "\r\n";
			}
			
			body = "";
			
			try {
				body = String.format(tmp,
						appName,
						packageName,
						(new Date()).toGMTString(),
						loc,
						currentRequest.getQuery(),
						currentAd.getAdcellXmlResponse());
			} catch (Exception e) {}
		}
		
		return body;
	}
	
	/**
	 * Each ASCII letter moves 13 places within its own case, wrapping, so "Ab1" becomes "No1" and
	 * applying it twice restores the input. Other characters and null pass through.
	 */
	private String shiftLetters(String source) {
		String result = null;
		
		if (source != null) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < source.length(); i++) {
				char ch = source.charAt(i);
				if (ch > 'z' || ch < 'a') {
					if (ch > 'Z' || ch < 'A') {
						sb.append(ch);
						continue;
					} else {
						if (ch + 13 > 'Z') {
							ch = (char) (ch - 13);
						} else {
							ch = (char) (ch + 13);
						}
					}
				} else {
					if (ch + 13 > 'z') {
						ch = (char) (ch - 13);
					} else {
						ch = (char) (ch + 13);
					}
				}
				sb.append(ch);
			}
			result = sb.toString();
		}
		
		return result;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// A 0x0 to 0x0 change is ignored. No size is reported while expanded. An interstitial's
		// first sizing from 0x0 is skipped, so only later changes such as rotation reach the
		// bridge.
		if (w == 0 && h == 0 && oldw == 0 && oldh == 0) {
			return;
		}
		
		if (this.mraidBridge != null) {
			if (this.mraidBridge.getStateType() != MRAIDBridge.InternalState.EXPANDED) {
				if (this.mraidBridge.getPlacementTypeObj() != MRAIDBridge.AdType.INTERSTITIAL || (oldw != 0 || oldh != 0)) {
					mraidBridge.appOnSizeChanged(w, h);
				}
			}
		}
	}
	
	/**
	 * Adds the provided click observer to the list of ad click observers.
	 * 
	 * @param adClickListenerObserver the ad click observer
	 */
	void addClickObserver(AdViewAdClickListenerObserver adClickListenerObserver) {
		// Do not add the same observer twice
		for (WeakReference<AdViewAdClickListenerObserver> clickObserverRef : clickObservers) {
			if (clickObserverRef.get() == adClickListenerObserver) {
				return;
			}
		}

		// Add new observer to tracking list
		clickObservers.add(new WeakReference<AdViewAdClickListenerObserver>(adClickListenerObserver));
	}
	
	/**
	 * Notifies all the ad click observers of a change in ad click listener. Any garbage collected references
	 * are removed from the list of ad observers.
	 */
	private void notifyClickObservers() {
		for(int i = 0; i < clickObservers.size(); i++) {
			AdViewAdClickListenerObserver clickObserver = clickObservers.get(i).get();
			if(clickObserver != null) {
				clickObserver.update(adClickedListener);
			} else {
				// object was garbage collected, remove reference
				clickObservers.remove(i);
				i--;
			}
		}
	}
	
	/**
	 * Returns true if the current ad is allowed to be replaced, false otherwise.
	 * 
	 * @return true if ad load is allowed, false otherwise
	 */
	private boolean isAdLoadAllowed() {
		if (GlobalState.getAdExpanded()) {
	    return false;
		}
	  if (mraidBridge == null) {
	    return true;
	  }
	  if (mraidBridge.getStateType() == MRAIDBridge.InternalState.EXPANDED) {
	    return false;
	  }

	  return !(attached && isInterstitialAdView);
	}
	
	/**
	 * This method checks whether the current ad can be replaced with a new one.
	 * 
	 * @return true if an ad load is allowed, and false otherwise
	 */
	private boolean canLoadAd(AdListener adListener) {
		boolean isAllowed = isAdLoadAllowed();
		if(adListener != null && !isAllowed) {
			adListener.onAdError(new AdError(AdError.Error.CANCELED, 
					new IllegalStateException("Cannot load new ads during the expand state (so that user can complete any desired interactions with the ad without interruption).")));
		}
		
		return isAllowed;
	}
	
	/**
	 * Returns true if the view of this ad is an interstitial or a splash ad.
	 * 
	 * @return true if the view is an interstitial or a splash ad, false otherwise
	 */
	private boolean isInterstitialOrSplash() {
		return this.isInterstitialAdView || this.isSplashAdView;
	}

	

	private boolean allowsUrlOverride() {
		return this.overrideUrlLoading;
	}
	
	/**
	 * Displays the provided ad in the ad view.
	 * 
	 * @param ad ad to display
	 */
	protected void showAd(Ad ad) {
		if (this.transparentBackground) {
			applyBackground(false);
		}
		
		destroyAd();
		
		registerScrollListener();
		
		if (ad == null) {
			Logger.logDebug("No ad to display");
			return;
		}
		
		currentAd = ad;
		
		// Precedence is raw response, then tracking banner, then plain banner.
		if (ad.useRawResponse()) {
			loadRawHtml(ad);
		} else if (ad.getTrackingUrl() != null) {
      loadTrackingHtml(ad);
	  } else {
	  	loadBannerHtml(ad);
	  }

    updateFeedbackVisibility();
	}

	/**
	 * Do nothing
	 */
	private void emptyHookV(){}
	
	/**
	 * Do nothing
	 */
	private void emptyHookW(){}
	
	
	private void loadRawHtml(Ad ad) {
		String htmlToLoad;
		// A response containing "</html>" is taken as a whole document and loaded unchanged.
		// Otherwise it is inserted verbatim at ###RAW### in the size-specific template.
		if (ad.getRawResponse().contains("</html>")) {
			htmlToLoad = ad.getRawResponse();
		} else {
			String htmlTemplate;
			if (isInterstitialOrSplash()) {
				switch (fullscreenAdSize) {
					case TABLET:
						htmlTemplate = HtmlTemplateTablet.FULLSCREEN_RAW_HTML;
						break;
					case PHONE:
					default:
						htmlTemplate = HtmlTemplatePhone.FULLSCREEN_RAW_HTML;
						break;
					
				}
			} else {
				switch (adSize) {
					case TABLET_BANNER:
						htmlTemplate = HtmlTemplateTablet.RAW_HTML;
						break;
					case MEDIUM_RECTANGLE:
						// This template caps the ad at 300x250 and lifts the cap when the MRAID
						// state becomes expanded or resized.
						htmlTemplate = "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">\r\n<html>\r\n<head>\r\n<meta http-equiv=\"Pragma\" content=\"no-cache\">\r\n<meta name=\"viewport\" content=\"width=device-width, height=device-height\">\r\n<style type=\"text/css\">\r\n\tbody { margin: 0px; padding: 0px; max-width: 300px; max-height: 250px; overflow: hidden; background-color: transparent; }\r\n\tdiv#adwrapper { margin: 0px; padding: 0px; max-width: 300px; max-height: 250px; overflow: hidden; }\r\n</style>\r\n<script type=\"text/javascript\">\r\nfunction expandListener(state) {\r\n\tvar wrapper = document.getElementById(\"adwrapper\");\r\n\t\r\n\tif (state == \"expanded\" || state == \"resized\") {\r\n\t\twrapper.style.maxHeight = \"99999px\";\r\n\t\twrapper.style.maxWidth = \"99999px\";\r\n\t\twrapper.style.overflow = \"visible\";\r\n\t\tdocument.body.style.maxHeight = \"99999px\";\r\n\t\tdocument.body.style.maxWidth = \"99999px\";\r\n\t} else {\r\n\t\twrapper.style.maxHeight = \"250px\";\r\n\t\twrapper.style.maxWidth = \"300px\";\r\n\t\twrapper.style.overflow = \"hidden\";\r\n\t\tdocument.body.style.maxHeight = \"250px\";\r\n\t\tdocument.body.style.maxWidth = \"300px\";\r\n\t}\r\n}\r\n\r\nif (mraid != undefined) {\r\n\tif (mraid.getState() != \"loading\") {\r\n\t\texpandListener(state);\r\n\t} else {\r\n\t\tmraid.addEventListener('stateChange', expandListener);\t\r\n\t}\r\n}\r\n</script>\r\n</head>\r\n<body>\r\n<div align=\"center\" id=\"adwrapper\">###RAW###</div>\r\n</body>\r\n</html>";
						break;
					case BANNER:
					default:
						htmlTemplate = HtmlTemplatePhone.RAW_HTML;
						break;
				}
			}
			
			htmlToLoad = htmlTemplate.replace("###RAW###", ad.getRawResponse());
		}
		
		// Relative URLs in the ad resolve against the fixed template base, which also serves as
		// the history URL.
		getWebView().loadDataWithBaseURL(templateBaseUrl, htmlToLoad, "text/html", "UTF-8", templateBaseUrl);
	}
	
	private void loadTrackingHtml(Ad ad) {
		String htmlTemplate;
		switch (adSize) {
			case TABLET_BANNER:
				htmlTemplate = HtmlTemplateTablet.TRACKING_AD_HTML;
				break;
			case MEDIUM_RECTANGLE:
				htmlTemplate = "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">\r\n<html>\r\n<head>\r\n<meta http-equiv=\"Pragma\" content=\"no-cache\">\r\n<meta name=\"viewport\" content=\"width=device-width, height=device-height\">\r\n<style type=\"text/css\">\r\n\tbody { margin: 0px; padding: 0px; max-width: 300px !important; max-height: 250px !important; overflow: hidden; background-color: transparent; }\r\n\tdiv.adwrapper { margin: 0px; padding: 0px; max-width: 300px !important; max-height: 250px !important; overflow: hidden; }\r\n\timg.center { margin: 0px auto; display: block; }\r\n</style>\r\n</head>\r\n<body>\r\n<div align=\"center\" class=\"adwrapper\">\r\n\t<a href=\"http://showadd\"><img src=\"###PHOTO###\" alt=\"###TEXT###\" class=\"center\"></a>\r\n\t<div style=\"display: none\"><img src=\"###TRACKING###\"></div>\r\n</div>\r\n</body>\r\n</html>";
				break;
			case BANNER:
			default:
				htmlTemplate = HtmlTemplatePhone.TRACKING_AD_HTML;
				break;
		}
		
		// Each value is HTML-escaped because it lands inside an attribute, and null alt text
		// becomes empty. Banner image and tracking URLs must not be null here.
		String htmlToLoad = htmlTemplate
				.replace("###PHOTO###", TextUtils.htmlEncode(ad.getBannerImageUrl().toString()))
				.replace("###TEXT###", TextUtils.htmlEncode(nullToEmpty(ad.getAlternateText())))
				.replace("###TRACKING###", TextUtils.htmlEncode(ad.getTrackingUrl().toString()));
		
		getWebView().loadDataWithBaseURL(templateBaseUrl, htmlToLoad, "text/html", "UTF-8", templateBaseUrl);
	}
	
	private void loadBannerHtml(Ad ad) {
		String htmlTemplate;
		switch (adSize) {
			case TABLET_BANNER:
				htmlTemplate = HtmlTemplateTablet.REGULAR_HTML;
				break;
			case MEDIUM_RECTANGLE:
				htmlTemplate = "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">\r\n<html>\r\n<head>\r\n<meta http-equiv=\"Pragma\" content=\"no-cache\">\r\n<meta name=\"viewport\" content=\"width=device-width, height=device-height\">\r\n<style type=\"text/css\">\r\n\tbody { margin: 0px; padding: 0px; max-width: 300px !important; max-height: 250px !important; overflow: hidden; background-color: transparent; }\r\n\tdiv.adwrapper { margin: 0px; padding: 0px; max-width: 300px !important; max-height: 250px !important; overflow: hidden; }\r\n\timg.center { margin: 0px auto; display: block; }\r\n</style>\r\n</head>\r\n<body>\r\n<div align=\"center\" class=\"adwrapper\">\r\n\t<a href=\"http://showadd\"><img src=\"###PHOTO###\" alt=\"###TEXT###\" class=\"center\"></a>\r\n</div>\r\n</body>\r\n</html>";
				break;
			case BANNER:
			default:
				htmlTemplate = HtmlTemplatePhone.REGULAR_HTML;
				break;
		}
		
	  String htmlToLoad = htmlTemplate
	  		.replace("###PHOTO###", TextUtils.htmlEncode(ad.getBannerImageUrl().toString()))
	  		.replace("###TEXT###", TextUtils.htmlEncode(nullToEmpty(ad.getAlternateText())));
	  
		getWebView().loadDataWithBaseURL(templateBaseUrl, htmlToLoad, "text/html", "UTF-8", templateBaseUrl);
  }

	private void updateFeedbackVisibility() {
		if (feedbackButton != null) {
			if (showFeedbackButton) {
				feedbackButton.setVisibility(View.VISIBLE);
			} 
			else {
				feedbackButton.setVisibility(View.GONE);
			}
		}
	}
	
	private String nullToEmpty(String originalString) {
		return originalString == null ? "" : originalString;
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		attached = true;
		
		// Removing first means repeated attach cycles never register the global layout listener
		// twice.
		unregisterListeners();
		getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
		
		// Inline ads lost their web view in onDetachedFromWindow, so the stored ad is rebuilt on
		// each attach. Interstitials and splashes keep theirs.
		if (currentAd != null && !isInterstitialOrSplash()) { 
			applyAd(currentAd);
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		// inform the bridge that we got detached
		if (mraidBridge != null) {
			mraidBridge.onAdViewDetached();
		}
		
		if (vrvBridge != null) {
			vrvBridge.onAdViewDetached();
		}
		
		// only destroy ad if it is not interstitial or splash, since Activity can leave and return to these ads!
		if (webView != null && !isInterstitialOrSplash()) {
			destroyAd();
		}
		
		attached = false;

		// close close button timer
		releaseExpandedState();

		// unregister listeners
		unregisterListeners();

		super.onDetachedFromWindow();
	}

	void destroyAd() {		
		if (closeCheckTask != null) {
			closeCheckTask.stopRepeat();
			closeCheckTask = null;
		}
		
		resetScreenshot();
		
		releaseExpandedState();
		
		// The bridge is told before the reference is dropped below; the order matters.
		if (mraidBridge != null) {
			mraidBridge.onAdViewDestroyed();
		}
		
		if (webView != null) {
			// Only a web view still parented here is destroyed. One handed to another container or
			// activity is left to its holder.
			if (webView.getParent() == this) {
				webView.onActivityDestroy();
			}
			webView = null;
			vrvBridge.destroyAudioVolumeObserver();
			mraidBridge = null;
		}
		
		//Remove the view interaction listener, if any
		removeViewInteractionListener();
	}
	
	/**
	 * Unregister the layout and scroll listeners of this view.
	 */
	@SuppressLint("NewApi")
	private void unregisterListeners() {
		final ViewTreeObserver observer = this.getViewTreeObserver();
	  if (Build.VERSION.SDK_INT < 16) {
	  	observer.removeGlobalOnLayoutListener(globalLayoutListener);
	  } else {
	  	observer.removeOnGlobalLayoutListener(globalLayoutListener);
	  }
	  observer.removeOnScrollChangedListener(scrollChangedListener);
	  scrollListenerAttached = false;
	}
	
	private void clearPendingRequest() {
		pendingRequest = null;
	}
	
	/**
	 * This method gets called when the ad has been successfully loaded to allow processing of the 
	 * response.
	 * 
	 * @param adResponse ad response contained ad and any alerts the ad might have
	 */
	protected void adLoaded(AdResponse adResponse) {
		// The pending request is cleared before the expand check so a later cancel does not target
		// a finished request.
		clearPendingRequest();
		
		if(!canLoadAd(adListener)) {
			// don't display the ad, currently expanded
			return;
		}
		
		applyAd(adResponse.getAd());
		
		if (adListener != null) {
			adListener.onAdLoaded(adResponse);
		}
	}
	
	/**
	 * This method gets called when the ad could not be loaded to allow processing of the 
	 * response.
	 * 
	 * <br/>
	 * <br/>NOTE: If auto-hide is set to <strong>true</strong> then {@link AdView} gets hidden.
	 * 
	 * @param error the error that occurred
	 */
	protected void adFailed(AdError error) {
		clearPendingRequest();
		
		if(!canLoadAd(adListener)) {
			// don't display the ad, currently expanded
			return;
		}
		
		if (this.isAutoHide()) {
			setVisibility(View.GONE);
			notifyVisibility(View.GONE);
		}
		
		if (adListener != null) {
			adListener.onAdError(error);
		}
	}

	/**
	 * This method gets called when no ad was returned to allow processing of the 
	 * response.
	 * 
	 * <br/>
	 * <br/>NOTE: If auto-hide is set to <strong>true</strong> then {@link AdView} gets hidden.
	 * 
	 * @param adResponse empty ad response containing alerts
	 */
	protected void adEmpty(AdResponse adResponse) {
		clearPendingRequest();
		
		if(!canLoadAd(adListener)) {
			// don't display the ad, currently expanded
			return;
		}
		
		if (this.isAutoHide()) {
			setVisibility(View.GONE);
			notifyVisibility(View.GONE);
		}
		
		if (adListener != null) {
			adListener.onNoAdReturned(adResponse);
		}
	}
	
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
	}
	
	@SuppressLint("NewApi")
	protected void adPageFinished() {
		pageFinished = true;
		
		if (this.isAutoHide()) {
			setVisibility(View.VISIBLE);
			notifyVisibility(View.VISIBLE);
		}
		
		if (adListener != null) {
			adListener.onAdPageFinished();
		}
		
		if (!isInterstitialOrSplash()) {
			// try to schedule a screenshot when in "admin" mode
			if (this.adminMode) {
				// Waits 2500 ms after page finish, for inline ads only.
				scheduleScreenshot((Activity)getContext(), 2500);
			}
		}
	}
	
	/**
	 * A running screenshot task is not cancelled; only pending runs and references are dropped.
	 */
	private void resetScreenshot() {
		if (screenshotHandler != null) {
			screenshotHandler.removeCallbacks(screenshotRunnable);
			screenshotHandler = null;
			screenshotRunnable = null;
		}
		
		// reset task & listener
		screenshotListener = null;
		screenshotTask = null;
	}
	
	/**
	 * The flag is static, so at most one screenshot runs across all AdView instances in the
	 * process.
	 */
	private static synchronized void setScreenshotInProgress(boolean flag) {
		AdView.screenshotInProgress = flag;
	}
	
	private static synchronized boolean isScreenshotInProgress() {
		return AdView.screenshotInProgress;
	}
	
	/**
	 * Schedules a screenshot of the ad. Is called from adPageFinished.
	 */
	@SuppressLint("NewApi")
	void scheduleScreenshot(final Activity activity, int delayMillis) {
		if (!debugLogging || !adminMode) {
			return;
		}
		
		if (screenshotHandler != null) {
			// if a task is scheduled, remove it and schedule a new one
			screenshotHandler.removeCallbacks(screenshotRunnable);
		}
		
		screenshotHandler = new Handler(Looper.getMainLooper());
		
		if (screenshotRunnable == null) {
			screenshotRunnable = new Runnable() {
								
				// try this many times
				int counter = screenshotInProgress ? 20 : 10;
				final Rect visibleRect = new Rect();
				
				@Override
				public void run() {
					try {
						// don't do any screenshot if ad is not visible or if its paused (app is paused, background)
						if (paused || getVisibility() == View.GONE || getLocalVisibleRect(visibleRect) == false ) {
							resetScreenshot();
							return;
						}
						
						// only one screenshot at a time, and only once the webview has drawn its content
						if (!isScreenshotInProgress() && webView.getContentHeight() > 0) {
							if (screenshotTask == null || screenshotTask.getStatus() == AsyncTask.Status.FINISHED) {
								// instantiate listener
								screenshotListener = new LogAdvertisementTask.OnScreenshotTaskListener() {
									
									@Override
									public void onScreenshotTaskComplete(boolean success) {
										// mark as available
										setScreenshotInProgress(false);
									}
									
									@Override
									public void onScreenshotStarted() {
										Logger.logDebug("WebView", "Creating screenshot");
										// mark as started
										setScreenshotInProgress(true);
									}
								};
								
								// create task:
								screenshotTask = new LogAdvertisementTask(activity, screenshotListener, feedbackButton, buildFeedbackBody(), adSize, fullscreenAdSize, isInterstitialOrSplash());
								
								// execute task:
								if (Build.VERSION.SDK_INT >= 11) {
									// The thread pool executor keeps the screenshot from queueing
									// behind other AsyncTasks on the serial executor.
									screenshotTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
								} else {
									screenshotTask.execute();
								}
							}
						} else if (--counter <= 0) {
							resetScreenshot();
						} else {
							if (isScreenshotInProgress()) {
								Logger.logDebug("Screenshot", "Waiting for another task to finish...");
							} else {
								Logger.logDebug("Screenshot", "Waiting for the webview to draw it's content...");
							}
							postDelayed(this, 50);
						}
						
					} catch (Exception e) {
						resetScreenshot();
					}
				}
			};
		}

		screenshotHandler.postDelayed(screenshotRunnable, delayMillis);
	}
	
	/**
	 * Produces the JS statement "var vrvenv={...};" with appname, admin, scheme, alv and an
	 * optional loc object whose acc is -1 without accuracy. A JSON error yields an empty string.
	 */
	private String buildEnvInfo() {

		JSONObject env = new JSONObject();
		String appName;
		
		try {
			String packageName = getContext().getPackageName();
			Resources resources = getContext().getResources();
			appName = resources.getString(resources.getIdentifier("app_name", "string", packageName));
		}
		catch (Exception e){
			Logger.logDebug("get string \"app_name\" failed");
			appName = "unknown";
		}
		
		String stringValue = "";
		try {
			env.put("appname", appName);
			
			env.put("admin", adminMode);
			
			env.put("scheme", nullToEmpty(scheme));
			
			// Add SDK version
			env.put("alv", VerveAdSDK.sdkVersion());
			
			Location loc = null;
			if (currentRequest != null) {
				loc = currentRequest.getLocation();
			}
			
			if (loc != null) {
				JSONObject locData = new JSONObject();
				locData.put("timestamp", loc.getTime());
				locData.put("acc", loc.hasAccuracy() ? loc.getAccuracy() : -1.0);
				locData.put("lat", loc.getLatitude());
				locData.put("lon", loc.getLongitude());
				env.put("loc", locData);
			}
			
			stringValue = String.format(Locale.ENGLISH, "var vrvenv=%s;", env.toString());
			Logger.logDebug("EnvInfo", stringValue);
			
		} catch (JSONException ex) {
			Logger.logDebug("EnvInfo", ex);
		}
		
		return stringValue;
	}
	
	@Override
	public void setScheme(String scheme) {
		this.scheme = scheme;
	}
	
	/**
	 * This method sets the base ad url to use to load ads from.
	 * 
	 * @param baseUrl base URL to use whenever loading ads
	 */
	public void setBaseUrl(String baseUrl){
		// This replaces the whole URL, including any b= keyword added earlier.
		this.verveAdApi.setBaseAdUrl(baseUrl);
	}
	
	@Override
	public void setCustomQuery(String URL) {
		customQuery = URL;
	}
	
	/**
	 * Sets the partner keyword in an instance of this class. This
	 * overrides the globally set partner keyword.
	 * 
	 * @param keyword partner keyword 
	 */
	public void setAdKeyword(String keyword) {
		// Forwarding happens first, then this view's own URL is rewritten.
		forwardPartnerKeyword(keyword);
		updateKeyword(keyword);
	}
	
	/**
	 * The API may be shared with other views through apiCache or the constructor argument, so
	 * changing its base URL changes theirs too.
	 */
	void updateKeyword(String keyword) {
		String baseAdUrl = this.verveAdApi.getBaseAdUrl();
		this.verveAdApi.setBaseAdUrl(appendKeyword(baseAdUrl, keyword));
		sampleKeywordInUse = sampleKeyword.equals(keyword);
	}
	
	/**
	 * There is a case where partner keyword can be set both globally via SDK & from AdView in same time,
	 * this is unpredictable because we don't know which one was the last set partner keyword. To synchronize 
	 * both keywords we are forwarding, using reflection, the partner keyword from here to the SDK instance. But  
	 * we perform this ONLY IF the SDK was initialized with services enabled.
	 * 
	 * @param keyword value of the partner keyword to assign globally
	 */
	private void forwardPartnerKeyword(String keyword) {
		if (VerveAdSDK.isOn(getContext()) &&
			VerveSupportService.isRunning() &&
			TextUtils.isEmpty(SupportServiceUtils.getPartnerKeyword(this.getContext()))) {
			
			AdSdkLogger.logWarning("Partner keyword is not set, using partner keyword: " + keyword + " from AdView as the global Partner keyword.");
			
			try {
				VerveAdSDK instance = VerveAdSDK.instance();
				if (instance != null) {
					Method instanceMethod = instance.getClass().getDeclaredMethod("setPartnerKeywordInternal", String.class, boolean.class);
					instanceMethod.setAccessible(true);
					instanceMethod.invoke(instance, keyword, false);
				}
			} catch (Exception e) {
				Logger.logDebug("AdView - setPartnerKeywordInternal, error: " + e.getMessage());
			}
	
		}
	}
	
	/**
	 * Sets the API this view is using to fetch the ads.
	 */
	public void setVerveAdApi(VerveAdApi api) {
		this.verveAdApi = api;
	}
	
	/**
	 * Notifies this instance that it was resumed by the client. This is useful to 
	 * change the set of events registered by this instance depending on its active state.
	 */
	public void onResume() {
		paused = false;
		expandActivityOpen = false;
		
		// Acceleration is re-detected on every resume and pushed to the bridge.
		updateHardwareAcceleration(getContext());
		
		if (webView != null) {
			webView.onActivityResume();
		}
		
		notifyVisibilityChanged();
	}
	
	/**
	 * Notifies this instance that it was paused by the client. This is useful to 
	 * change the set of events registered by this instance depending on its active state.
	 */
	public void onPause() {
		onPause(false);
	}
	
	/**
	 * Notifies this instance that it was paused by the client. This is useful to 
	 * change the set of events registered by this instance depending on its active state.
	 * 
	 * @param destroy signal if this view will be destroyed, thus cancel the ad request
	 */
	public void onPause(boolean destroy) {
		paused = true;
		
		if (webView != null) {
			webView.onActivityPause();
		}

		if (destroy) {
			cancelAdRequest(); 
		}
		
		// A pause caused by launching the expanded ad activity is not reported as GONE. expand()
		// sets the flag before startActivity for this reason.
		if (!expandActivityOpen) {
			notifyVisibility(View.GONE);
		}
		
		resetScreenshot();
	}
	
	public boolean isHardwareAccelerationEnabled() {
		return hardwareAccelerated;
	}
	
	public void onLeaveApplication() {
		if (this.leaveAppListener != null) {
			this.leaveAppListener.onLeaveApplication();
		}
	}
	
	public void setOnLeaveAppListener(OnLeaveApplicationListener l) {
		this.leaveAppListener = l;
	}

	public MRAIDBridge getMraidBridge() {
		return mraidBridge;
	}
	
	/**
	 * Sets the ad listener that will be notified when the ad has finished loading. Be 
	 * sure to set this listener before calling {@link #requestAd}, or else it will not
	 * be notified.
	 * 
	 * @param listener listener to notify
	 */
	public void setAdListener(AdListener listener) {
		this.adListener = listener;
	}
	
	/**
	 * Sets the listener that will be notified of successful ad click-through. 
	 * 
	 * @param listener listener to notify
	 */
	public void setAdClickedListener(AdClickedListener listener) {
		this.adClickedListener = listener;
		notifyClickObservers();
	}
	
	/**
	 * This method loads a new ad for display. Note that only one new ad may be
	 * in the ad loading process at a given time. If there is already an ad in 
	 * the process of loading, that request is cancelled. Additionally, if
	 * an ad is expanded, no new ads are requested until it is closed.
	 * 
	 * @param request ad request
	 */
	public void requestAd(AdRequest request) {
		requestAd(request, false, false);
	}
	
	/**
	 * Requests a new ad for display. Note that only one new ad may be
	 * in the ad load process at a given time. If there is already an ad in 
	 * the process of loading, that request is cancelled. Additionally, if
	 * an ad is expanded, no new ads are requested until it is closed.
	 * 
	 * @param request the ad request to send to the server
	 * @param showFeedbackButton flag that represents if the feedback button is to be shown
	 * @param adminMode flag that represents if the ad is requested in "admin" mode
	 */
	private void requestAd(final AdRequest request, final boolean showFeedbackButton, final boolean adminMode) {
		Context context = this.getContext();
		boolean isInitialized = VerveAdSDK.isInitialized(context);
		boolean isOn = VerveAdSDK.isOn(context);
		if(isOn || !isInitialized) {
			
			boolean standAloneSdk = false;
			
			if (isInitialized) {
				try {
					VerveAdSDK.instance();
				} catch (Exception e) {
					// the SDK instance is not available, perform auto initialization
					AdSdkLogger.logWarning("AdView - performing auto initialization...");
					VerveAdSDK.initialize(((Activity) getContext()).getApplication(), SupportServiceUtils.getPartnerKeyword(getContext()), 1, new VerveAdSDK.InitializationListener() {
						@Override
						public void onInitialized(VerveAdSDK instance) {
							// now load the ad because we have our VerveAdSDK initialized
							startRequest(request, showFeedbackButton, adminMode);
						}
					});

					// just to mark that we autoInitialized
					standAloneSdk = true;
				}
			}
			
			if (!standAloneSdk) { 
				startRequest(request, showFeedbackButton, adminMode);
			}
		}
	}
	
	private void startRequest(final AdRequest request, boolean showFeedbackButton, boolean adminMode) {
		if(!canLoadAd(adListener)) {
			// don't request a new ad, currently expanded
		} else {
			if (showFeedbackButton && feedbackButton == null) {
				createFeedbackButton(getContext());
			}
			
			// Throws when no base URL is set. The previous pending request is cancelled before the
			// new one is stored.
			if(this.verveAdApi.getBaseAdUrl() == null) {
				throw new IllegalStateException("The base URL needs to be set first");
			}
			
			cancelAdRequest();
			
			pendingRequest = request;
			
			// Stored before the response arrives; the feedback body and environment info read it.
			currentRequest = request;
			this.showFeedbackButton = showFeedbackButton;
			this.adminMode = adminMode;
			
			// Set ad size and ad type
			request.setAdSize(this.adSize);
			request.setFullscreenAdSize(this.fullscreenAdSize);
			request.setSplashAd(this.isSplashAdView);
			request.setInterstitial(this.isInterstitialAdView);

			// set feedback flag
			request.setFeedbackEnabled(showFeedbackButton);
			
			// set admin mode, only when a custom query is set
			request.setAdminModeEnabled(this.adminMode && !TextUtils.isEmpty(customQuery));
			request.setCustomQuery(customQuery);
			
			verveAdApi.getAd(request, new AdListenerForwarder());
			
			// only start (send) support service intent if it is not already started
			if (!VerveSupportService.isRunning()) {
				SupportServiceUtils.startSupportService(getContext());
			}
		}
	}
	
	
	/**
	 * This method cancels the last initiated but pending ad request.
	 */
	public void cancelAdRequest() {
		if (pendingRequest != null) {
			verveAdApi.cancelRequest(pendingRequest);
			pendingRequest = null;
		}
	}
	
	/**
	 * This method gets called when an ad has been successfully loaded from the server. 
	 * 
	 * @param ad the downloaded ad
	 */
	private void applyAd(Ad ad) {
		currentAd = ad;
		
		// A detached inline ad is only stored; onAttachedToWindow shows it.
		if (!attached && !isInterstitialOrSplash()) {
			// we are not attached, the ad is shown once the view gets attached
			return;
		}
		
		releaseExpandedState();
		
		// show this currentAd
		showAd(currentAd);
	}
	
	public boolean isAutoHide() {
		return autoHide;
	}
	
	/**
	 * Sets the auto-hide feature of the ad view. If set, the view hides itself
	 * if the ad server cannot find an ad to show. Otherwise, it leaves itself
	 * showing, with room reserved for the ad.
	 * 
	 * @param autoHide auto-hide flag
	 */
	public void setAutoHide(boolean autoHide) {
		this.autoHide = autoHide;
	}
	
	/**
	 * This methods sets the initial scaling percent, i.e. the scale of the web page on startup.
	 * Values below 100 are treated as 100.
	 *  
	 * @param percentage the initial scale in percent
	 */
	public void setInitialScaleUp(int percentage) {
		this.initialScalePercent = percentage;
	}
	
	public AdSize getAdSize() {
		return adSize;
	}
	
	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
	}
	
	public void setMraidListener(MRAIDListener mraidListener) {
		this.mraidListener = mraidListener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Logger.logDebug("AdWebView onTouchEvent");
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			Logger.logDebug("AdWebView onTouchEvent ACTION_DOWN");
			requestFocus();
		}

		return super.onTouchEvent(event);
	}
	
	/**
	 * Returns false until a bridge exists.
	 */
	public boolean expand(String url) {
		if (mraidBridge == null) {
			return false;
		}
		
		if (expandedContainer != null) {
			expandedContainer.setVisibility(GONE);
		}
		
		Context context = getContext();
		
		ExpandedAdClickListenerObserver clickListenerObserver = null;
		// Don't pass click listener if sending raw HTML (unsupported).
		if (url != null) {
			clickListenerObserver = new ExpandedAdClickListenerObserver(adClickedListener);
			addClickObserver(clickListenerObserver);
		}
		
		MRAIDBridge passedBridge = mraidBridge;
		
		Intent intent = AdActivity.createIntent(
				getContext(), 
				Activities.EXPANDED_AD_ACTIVITY, 
				new ExpandedAdActivity.ExpandedAdActivityData(passedBridge, url, (url == null ? getWebView() : null), clickListenerObserver),
				true);
		
		// This is set before startActivity so the host's resulting onPause does not report the ad
		// as hidden; onResume clears it.
		expandActivityOpen = true;

		context.startActivity(intent);
		
		saveBackground();
		
		// With a URL the expanded activity loads its own page, so the inline web view is only
		// hidden. With a null URL the existing web view itself is handed to the activity.
		if (url != null && webView != null) {
			webView.setVisibility(View.INVISIBLE);
		}
		
		return true;
	}
	
	/**
	 * The inline web view hidden by a URL expand is shown again here.
	 */
	public void onMraidClose() {
		releaseExpandedState();
		
		restoreBackground();
		
		if (webView != null && webView.getVisibility() != View.VISIBLE) {
			webView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Sizes and offsets are in dp. The position is the default position plus the offset, pulled
	 * inside the max size unless off-screen is allowed. The whole close region must fit inside the
	 * max size, or an error is sent and false returned.
	 */
	public boolean resizeWebView() {
		
		if (this.mraidBridge == null) {
			return false;
		}
		
		ResizeProperties resizeProperties = mraidBridge.getResizePropertiesObj();
		Position defaultPosition = mraidBridge.getDefaultPositionObj();
		if (resizeProperties == null || defaultPosition == null) {
			return false;
		}
		
		final WebView contentView = getWebView();
		
		Context context = this.getContext();
		
		// create the close control
		final CloseControl closeControl = new CloseControl(context, resizeProperties.getCustomClosePosition(), new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mraidBridge.close();
			}
		}, false);
		closeControl.setTag("closeControl");
		
		// get the rules for the visible area
		Rect visibleArea = mraidBridge.getVisibleArea();
		
		// get the rules for the maximum size
		MraidSize maxSize = mraidBridge.getMaxSizeObj();
		
		// calculate bare (x,y) position without aligning within the max size/allow-offscreen/close position rules.
		int x = defaultPosition.getX() + resizeProperties.getOffsetX();
		int y = defaultPosition.getY() + resizeProperties.getOffsetY();
		
		// set width/height
		int width = resizeProperties.getWidth();
		int height = resizeProperties.getHeight();
		
		/*
		 * If the MRAID.allowOffscreen property is false, then move the resized ad so that it
		 * falls within the maximum ad area.
		 */
		if (!resizeProperties.isAllowOffscreen()) {
			int[] xy = new int[]{x, y};
			MraidSize size = new MraidSize(width, height);
			Utils.setPositionToFitArea(xy, size, maxSize);
			
			x = xy[0];
			y = xy[1];		
		}

		// ensure that the close button is entirely visible when resized
		Point closeButtonOrigin = closeControl.calculateSelftPosition(width, height);
		
		// calculate if everything is OK: 
		if (width < closeControl.getControlWidthDP() || height < closeControl.getControlHeightDP()) {
			this.mraidBridge.onError("entire close region is not visible", "resize");
			return false; // too small to show the close region
		}
		
		// check if entire close region is visible:
		if (!Utils.isAreaEntirelyVisible(maxSize.getWidth(), maxSize.getHeight(), x, y, closeButtonOrigin.x, closeButtonOrigin.y, closeControl.getControlWidthDP(), closeControl.getControlHeightDP())) {
			this.mraidBridge.onError("entire close region is not visible", "resize");
			return false; // not visible
		}
		
		// The first resize moves the web view into a container on the root view. Later resizes
		// only swap the close control, found by its tag.
		if (expandedContainer == null) {
			ViewGroup rootView = (ViewGroup) this.getRootView();
			
			// Go through webView parent, as expansion may occur in both orientations, and webView may not belong to this AdView instance
			final ViewParent parent = contentView.getParent();
			if (parent instanceof ViewGroup) {
				((ViewGroup) parent).removeView(contentView);
			}
			
			// These are restored by restoreWebView when the ad returns inline.
			savedLayoutParams = contentView.getLayoutParams();
			contentView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			
			expandedContainer = new FrameLayout(context);
			expandedContainer.addView(contentView);
			rootView.addView(expandedContainer);
			registerFriendlyView(expandedContainer);
			expandedContainer.bringToFront();

			expandedContainer.addView(closeControl);
			registerFriendlyView(closeControl);
			saveBackground();
				
		} else {
			// switch the close button for the one set in MRAID JS
			View oldControl = expandedContainer.findViewWithTag("closeControl");
			expandedContainer.removeView(oldControl);
			expandedContainer.addView(closeControl);
			registerFriendlyView(closeControl);
		}
		
		// Modify (x,y) so it's corrected from offset to visible area
		int pixXRect = Utils.pixFromDip(context, x) + visibleArea.left;
		int pixYRect = Utils.pixFromDip(context, y) + visibleArea.top;
		int pixWRect = Utils.pixFromDip(context, width);
		int pixHRect = Utils.pixFromDip(context, height);
		
		// for resize, we do not layout to full screen, but to the specified resize rules
		LayoutParams lp = new LayoutParams(pixWRect, pixHRect, Gravity.TOP);
		lp.topMargin = pixYRect;
		lp.leftMargin = pixXRect;
		
		expandedContainer.setLayoutParams(lp);
		expandedContainer.requestLayout();
		registerFriendlyView(expandedContainer);
		
		//Set the mraid handler for the expanded container
    mraidHandler = new com.garrotor.advert.internal.MRAIDBridge.MraidHandler() {
      @Override
      public Context getVisibleContext() {
        return null;
      }
      
      @Override
      public void onUseCustomCloseChanged(boolean useCustomClose) {
        closeControl.setShowDefaultIndicator(!useCustomClose);
      }
      
      @Override
      public void onClose() {
        // back to normal
        restoreWebView();
      }
    };
    
    mraidBridge.setMraidHandler(mraidHandler);
	  
	  // MRAIDEXPOSE - Fire as late as possible after filling container and actually displaying
	  mraidBridge.onSizeChange(pixWRect, pixHRect);
	  
	  // start closing the ad if it gets scrolled off screen, checked at intervals
	  if (closeCheckTask == null) {
			closeCheckTask = new CloseCheckHandler();
			closeCheckTask.repeatDelayed(1000);
		}
		
		return true;
	}
	
	@Override
	public void draw(Canvas canvas) { 
		super.draw(canvas);
		
		if(isInEditMode()) {
			String previewText = "Ad will appear here";
			
			Paint textPaint = new Paint();
			textPaint.setColor(Color.BLACK);
			textPaint.setStyle(Paint.Style.FILL);
			textPaint.setAntiAlias(true);
			textPaint.setTextSize(40);
			
			// Adding half of |descent + ascent| to the middle centers the text's glyph box
			// vertically.
			canvas.drawText(previewText, (getMeasuredWidth() - textPaint.measureText(previewText)) / 2,  getMeasuredHeight() / 2.0f + Math.abs(textPaint.descent() + textPaint.ascent())/2, textPaint);
		}
	}
	
	@SuppressLint("SetTextI18n")
	private void addDebugLabel(Context context) {
		// create debug text view to put inside this host view
		TextView txtTag = new TextView(context);
		txtTag.setVisibility(View.GONE);

		txtTag.setTextSize(14);
    txtTag.setText("v."+"child-view");
		txtTag.setTextColor(context.getResources().getColor(android.R.color.white));
		// Black at alpha 0x60, about 38% opaque.
		txtTag.setBackgroundColor(0x60000000);
		txtTag.setGravity(Gravity.CENTER);
		txtTag.setPadding(8, 8, 8, 8);

		addView(txtTag, new LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, 
				Utils.pixFromDip(getContext(), 30), 
				Gravity.CENTER));
		registerFriendlyView(txtTag);
	}



	@Override
	public void closeExpandedAd() {
		if(isResizedOrExpanded()) {
			mraidBridge.close();
		}
	}
	
	/**
	 * This re-attaches to the target stored by setViewInteraction after destroyAd removed the
	 * listeners.
	 */
	private void registerScrollListener() {
		warnIfListenerOverridden();
		
		if(this.scrollTargetRef != null) {
			
			if(this.scrollTargetRef.get() instanceof ScrollView || this.scrollTargetRef.get() instanceof WebView || this.scrollTargetRef.get() instanceof HorizontalScrollView) {
				//We make the view match the changes in the scrollview, using the custom scroll listener
				viewInteractionSet = true;
				this.webScrollListener = new OnWebScrollListener(scrollTargetRef.get(), false);
				this.scrollTargetRef.get().getViewTreeObserver().addOnScrollChangedListener(this.webScrollListener);
			}
			else if(this.scrollTargetRef.get() instanceof ListView) {
				viewInteractionSet = true;
				this.listGridScrollListener = new OnListGridScrollListener();
				
				//Check if the user added a listener, if so, we need to wrap the listeners and pass them through the fan out listener
				if(this.userScrollListenerRef != null && this.userScrollListenerRef.get() != null) {
					this.fanOutScrollListener = new ScrollListenerFanOut();
					this.fanOutScrollListener.addListener(userScrollListenerRef.get());
					this.fanOutScrollListener.addListener(this.listGridScrollListener);
					((ListView)this.scrollTargetRef.get()).setOnScrollListener(this.fanOutScrollListener);
				}
				else {
					((ListView)this.scrollTargetRef.get()).setOnScrollListener(this.listGridScrollListener);
				}
			}
			else if(this.scrollTargetRef.get() instanceof GridView) {
				viewInteractionSet = true;
				this.listGridScrollListener = new OnListGridScrollListener();
				
				//Check if the user added a listener, if so, we need to wrap the listeners and pass them through the fan out listener
				if(this.userScrollListenerRef != null && this.userScrollListenerRef.get() != null) {
					this.fanOutScrollListener = new ScrollListenerFanOut();
					this.fanOutScrollListener.addListener(userScrollListenerRef.get());
					this.fanOutScrollListener.addListener(this.listGridScrollListener);
					((GridView)this.scrollTargetRef.get()).setOnScrollListener(this.fanOutScrollListener);
				}
				else {
					((GridView)this.scrollTargetRef.get()).setOnScrollListener(this.listGridScrollListener);
				}
			} else if (scrollTargetRef.get() instanceof RecyclerView) {
        viewInteractionSet = true;
        recyclerScrollListener = new RecyclerScrollTracker();

		    if (hasMethod(scrollTargetRef.get(), "addOnScrollListener", RecyclerView.OnScrollListener.class)) {
          ((RecyclerView)scrollTargetRef.get()).addOnScrollListener(recyclerScrollListener);
        } else if (hasMethod(scrollTargetRef.get(), "setOnScrollListener", RecyclerView.OnScrollListener.class)) {
          ((RecyclerView)scrollTargetRef.get()).setOnScrollListener(recyclerScrollListener);
        } else {
          Logger.logWarning("No method found to add listener for passed view");
        }
      }
		}
	}

  /**
   * getMethod finds public methods only, inherited ones included. This lets older RecyclerView
   * builds without addOnScrollListener fall back to setOnScrollListener.
   */
  private boolean hasMethod(Object on, String name, Class<?>... parameterTypes) {
    boolean hasIt = false;

    try {
      on.getClass().getMethod(name, parameterTypes);
      hasIt = true;
    } catch (NoSuchMethodException e) /* NOP */ {}

    return hasIt;
  }

  /**
   * An InlineAdView is always inside. Otherwise ids are compared while walking up from this view,
   * so two views both without an id (View.NO_ID) count as a match.
   */
  private boolean isInsideInlineAd(View parent) {
    if (this instanceof InlineAdView) {
      return true;
    }

    if (parent == null) {
      return false;
    }

    View self = this;

    do {
      if (parent.getId() == self.getId()) {
        return true;
      }

      if (self.getParent() instanceof View) {
        self = (View)self.getParent();
      } else {
        self = null;
      }
    } while (self != null);

    return false;
  }
	
	/**
	 * This method is used to register a WebView interaction.
	 */
	public void setViewInteraction(WebView view) {
    warnIfListenerOverridden();
    insideInlineAd = isInsideInlineAd(view);

    if(view != null) {
			this.scrollTargetRef = new WeakReference<View>(view);
			viewInteractionSet = true;
			this.webScrollListener = new OnWebScrollListener(view, false);
			view.getViewTreeObserver().addOnScrollChangedListener(this.webScrollListener);
		} else {
			Logger.logWarning("AdView - setViewInteraction: passed view was null!");
		}
	}

  /**
   * This method is used to register a ScrollView interaction.
   */
	public void setViewInteraction(ScrollView view) {
		warnIfListenerOverridden();
    insideInlineAd = isInsideInlineAd(view);

    if(view != null) {
			this.scrollTargetRef = new WeakReference<View>(view);
			viewInteractionSet = true;
			this.webScrollListener = new OnWebScrollListener(view, false);
			view.getViewTreeObserver().addOnScrollChangedListener(this.webScrollListener);
		} else {
			Logger.logWarning("AdView - setViewInteraction: passed view was null!");
		}
	}

  /**
   * This method is used to register a HorizontalScrollView interaction.
   */
	public void setViewInteraction(HorizontalScrollView view) {
		warnIfListenerOverridden();
    insideInlineAd = isInsideInlineAd(view);

		if(view != null) {
			this.scrollTargetRef = new WeakReference<View>(view);
			viewInteractionSet = true;
			this.webScrollListener = new OnWebScrollListener(view, false);
			view.getViewTreeObserver().addOnScrollChangedListener(this.webScrollListener);
		} else {
			Logger.logWarning("AdView - setViewInteraction: passed view was null!");
		}
	}

  /**
   * This method is used to register a ListView interaction.
   */
	public void setViewInteraction(ListView view) {
		setViewInteraction(view, null);
	}

  /**
   * This method is used to register a ListView interaction and an OnScrollListener.
   */
	public void setViewInteraction(ListView view, AbsListView.OnScrollListener scrollListener) {
    insideInlineAd = isInsideInlineAd(view);
		warnIfListenerOverridden();
		
		if(view != null) {
			this.scrollTargetRef = new WeakReference<View>(view);
			viewInteractionSet = true;
			
			//Setup the interaction and check if we need to reassign the user's own listener
			this.listGridScrollListener = new OnListGridScrollListener();
			if(scrollListener != null) {
				this.userScrollListenerRef = new WeakReference<AbsListView.OnScrollListener>(scrollListener);
				this.fanOutScrollListener = new ScrollListenerFanOut();
				this.fanOutScrollListener.addListener(scrollListener);
				this.fanOutScrollListener.addListener(this.listGridScrollListener);
				view.setOnScrollListener(fanOutScrollListener);
			}
			else {
				view.setOnScrollListener(this.listGridScrollListener);
			}
			
		} else {
			Logger.logWarning("AdView - setViewInteraction: passed view was null!");
		}
	}

  /**
   * This method is used to register a GridView interaction.
   */
	public void setViewInteraction(GridView view) {
		setViewInteraction(view, null);
	}

  /**
   * This method is used to register an GridView interaction and an OnScrollListener.
   */
	public void setViewInteraction(GridView view, AbsListView.OnScrollListener scrollListener) {
    insideInlineAd = isInsideInlineAd(view);
		warnIfListenerOverridden();
		
		if(view != null) {
			this.scrollTargetRef = new WeakReference<View>(view);
			viewInteractionSet = true;
			
			//Setup the interaction and check if we need to reassign the user's own listener
			this.listGridScrollListener = new OnListGridScrollListener();
			if(scrollListener != null) {
				this.userScrollListenerRef = new WeakReference<AbsListView.OnScrollListener>(scrollListener);
				this.fanOutScrollListener = new ScrollListenerFanOut();
				this.fanOutScrollListener.addListener(scrollListener);
				this.fanOutScrollListener.addListener(this.listGridScrollListener);
				view.setOnScrollListener(fanOutScrollListener);
			} else {
				view.setOnScrollListener(this.listGridScrollListener);
			}
		} else {
			Logger.logWarning("AdView - setViewInteraction: passed view was null!");
		}
	}

  /**
   * This method is used to register a RecyclerView interaction.
   */
  public void setViewInteraction(RecyclerView view) {
    insideInlineAd = isInsideInlineAd(view);
    warnIfListenerOverridden();

    if (view != null) {
      scrollTargetRef = new WeakReference<View>(view);
      viewInteractionSet = true;

      if (recyclerScrollListener != null) {
        view.removeOnScrollListener(recyclerScrollListener);
      }

      recyclerScrollListener = new RecyclerScrollTracker();

      if (hasMethod(view, "addOnScrollListener", RecyclerView.OnScrollListener.class)) {
        view.addOnScrollListener(recyclerScrollListener);
      } else if (hasMethod(view, "setOnScrollListener", RecyclerView.OnScrollListener.class)) {
        view.setOnScrollListener(recyclerScrollListener);
      } else {
        Logger.logWarning("No method found to add listener for passed view");
      }
    } else {
      Logger.logWarning("AdView - setViewInteraction: passed view was null!");
    }
  }

	/**
	 * Warns when a previously set view interaction listener is being replaced.
	 */
	private void warnIfListenerOverridden() {
		if(viewInteractionSet) {
			Logger.logWarning("AdView - setViewTouchInteractionListener: Previous listener overridden!");
		}
	}

  /**
   * This method is called to set the bounds within which the ScrollView is scrolled. All the sizes and origin(s)
   * need to be set in dip!
   */
	public void setScrollableSize(Point windowOrigin, Size visibleSize, Size contentSize, Point windowOriginInContent) {
		if(viewInteractionSet) {
			Logger.logWarning("AdView - setScrollableSize: Cannot call this method if the listener was set to view!");
			return; //Early exit!
		}
		
		Point scrollOffset = getScrollOffset();
		Size adSize = getAdContentSize();

		notifyScrollData(windowOrigin, visibleSize, contentSize, windowOriginInContent, scrollOffset, adSize);
	}
	
	private void notifyScrollData(Point windowOrigin, Size screenSize, Size contentSize, Point windowOriginInContent, Point scrollOffset, Size adSize) {
		if (vrvBridge != null) {
			vrvBridge.onScrollData(windowOrigin, screenSize, contentSize, windowOriginInContent, scrollOffset, adSize, insideInlineAd);
		}
		
		// notify MRAID as well
		if (mraidBridge != null) {
			mraidBridge.onScrollChanged();
		}
	}
	
	/**
	 * scrollTargetRef is kept so registerScrollListener can re-attach on the next showAd. Without
	 * a fan-out, a list or grid keeps its tracker set as its listener.
	 */
	private void removeViewInteractionListener() {
		//Here we disable the listener on this view - IMPORTANT: without disabling / removing the previous listener,
		//adding a new listener might prevent it from calling back. But first we need to remove any list / grid callbacks
		//we reassigned in case of a previous listener
		
		if(this.scrollTargetRef != null && this.scrollTargetRef.get() != null) {
			
			if(this.scrollTargetRef.get() instanceof WebView || this.scrollTargetRef.get() instanceof HorizontalScrollView || this.scrollTargetRef.get() instanceof ScrollView) {
				scrollTargetRef.get().getViewTreeObserver().removeOnScrollChangedListener(this.webScrollListener);
				this.webScrollListener = null;
			}
			else if(this.scrollTargetRef.get() instanceof ListView) {
				if(this.fanOutScrollListener != null) {
					this.fanOutScrollListener.removeListener(listGridScrollListener);
					this.listGridScrollListener = null;
				}
			}
			else if(this.scrollTargetRef.get() instanceof GridView) {
				if(this.fanOutScrollListener != null) {
					this.fanOutScrollListener.removeListener(listGridScrollListener);
					this.listGridScrollListener = null;
				}
			} else if (this.scrollTargetRef.get() instanceof RecyclerView) {
			  if (hasMethod(scrollTargetRef.get(), "removeOnScrollListener", RecyclerView.OnScrollListener.class)) {
          ((RecyclerView) scrollTargetRef.get()).removeOnScrollListener(recyclerScrollListener);
        } else if (hasMethod(scrollTargetRef.get(), "setOnScrollListener", RecyclerView.OnScrollListener.class)) {
          ((RecyclerView) scrollTargetRef.get()).setOnScrollListener(null);
        }

        recyclerScrollListener = null;
      }
		}
		
		viewInteractionSet = false;
	}

  /**
   * Gets the ad content's size. Once the page has finished loading this is the size of the {@link AdSize},
   * before that an empty size.
   *
   * @return The size of the ad when inside the view set for interaction tracking, NULL otherwise.
   */
	private Size getAdContentSize() {
		Size s;

		if (!insideInlineAd) {
			return null;
		}

		if(this.pageFinished) {
			s = new Size(this.adSize.getWidth(), this.adSize.getHeight());
		}
    else {
			s = new Size(0, 0);
		}
		
		return s;
	}

  /**
   * Returns null without a registered interaction, and (0,0) before the page finishes or without a
   * View parent. Otherwise it sums the positions of the ancestors below the scroll target.
   * Example: a parent at y 100 px in a container at y 40 px gives 140 px, or 70 dp at density 2.0.
   */
  private Point getScrollOffset() {
    if (!viewInteractionSet) {
      return null;
    }

    float x = 0;
    float y = 0;

    if (pageFinished && scrollTargetRef != null && scrollTargetRef.get() != null) {
      if (!(getParent() instanceof View)) {
        return new Point(0, 0);
      }

      View target = scrollTargetRef.get();
      View view = (View)getParent();

      do {
        if (view == target) {
          break;
        }
        x += view.getX();
        y += view.getY();
        if (!(view.getParent() instanceof View)) {
          break;
        }
        view = (View) view.getParent();
      } while (view != null);
    }

    return new Point(Utils.dipFromPix(getContext(), (int)x), Utils.dipFromPix(getContext(), (int)y));
  }

  /**
   * Determines and returns the content size of the View that is being examined (executed) and returns it.
   * All measurement results are in dip.
   */
  private Size measureContentSize(ViewGroup view) {
    if (view != null) {
      if (view instanceof ScrollView) {
        ScrollView sv = (ScrollView) view;
        if (sv.getChildCount() > 0) {
          View c = sv.getChildAt(0);
          return new Size(Utils.dipFromPix(getContext(), c.getWidth()), Utils.dipFromPix(getContext(), c.getHeight()));
        }
      } else if (view instanceof WebView) {
        WebView wv = (WebView) view;
        return new Size(Utils.dipFromPix(getContext(), wv.getWidth()), Utils.dipFromPix(getContext(), wv.getContentHeight()));
      } else if (view instanceof HorizontalScrollView) {
        HorizontalScrollView hsv = (HorizontalScrollView) view;
        if (hsv.getChildCount() > 0) {
          View c = hsv.getChildAt(0);
          return new Size(Utils.dipFromPix(getContext(), c.getWidth()), Utils.dipFromPix(getContext(), c.getHeight()));
        }
      } else if (view instanceof ListView) {
        ListView lv = (ListView) view;
        int pix = sumChildHeights(lv);
        return new Size(Utils.dipFromPix(getContext(), lv.getWidth()), Utils.dipFromPix(getContext(), pix));
      } else if (view instanceof GridView) {
        GridView gv = (GridView) view;
        int pix = sumChildHeights(gv);
        return new Size(Utils.dipFromPix(getContext(), gv.getWidth()), Utils.dipFromPix(getContext(), pix));
      } else if (view instanceof RecyclerView) {
        RecyclerView rv = (RecyclerView) view;
        int pix = sumChildHeights(rv);
        return new Size(Utils.dipFromPix(getContext(), rv.getWidth()), Utils.dipFromPix(getContext(), pix));
      }
    }
    return new Size(0, 0);
  }

  private int sumChildHeights(ViewGroup view) {
    int pix = 0;
    int n = view.getChildCount();

    for (int i = 0; i < n; i++) {
      View item = view.getChildAt(i);

      if (item != null) {
        pix += item.getHeight();
      }
    }

    return pix;
  }
	
	private boolean isResizedOrExpanded() {
		return	(mraidBridge != null && 
					(mraidBridge.getStateType().equals(MRAIDBridge.InternalState.RESIZED) ||
							mraidBridge.getStateType().equals(MRAIDBridge.InternalState.EXPANDED))
					);
	}
	
	/**
	 * This method sets the ad touch zones that are to be ignored.
	 * 
	 * @param touchZones list of zones to ignore
	 */
	public void setTouchIgnoreZones(List<AdTouchZone> touchZones) {
		if(this.webView != null) {
			this.webView.setTouchIgnoreZones(touchZones);
		} else {
			Logger.logDebug("Cannot add touch ignore zones. AdWebView null!");
		}
	}
	
	/*
	 * Viewability and Blockability:
	 */
	
	/**
	 * Registers a view as friendly for the viewability and blockability checks.
	 */
	public void registerFriendlyView(View friendlyView) {
		// we prune all views here, so it doesn't accumulate before any actual register gets called
		pruneFriendlyViews();
		
		// This is what creates the web view early: registerFriendlyView calls getWebView, so
		// addDebugLabel in every constructor already builds it with the interstitial and splash
		// flags as they are then. showAd destroys it and getWebView rebuilds it before each load.
		if(getWebView().isIasInitialized()) {
			getWebView().registerFriendlyView(friendlyView);
		}
		
		friendlyViews.add(new WeakReference<View>(friendlyView));
	}
	
	private void pruneFriendlyViews() {
		Iterator<WeakReference<View>> viewRefsIt = friendlyViews.iterator();
		
		while(viewRefsIt.hasNext()) {
			WeakReference<View> viewRef = viewRefsIt.next();
			
			if(viewRef == null || viewRef.get() == null) {
				viewRefsIt.remove();
			}
		}
	}
	
	/**
	 * This task is used when resizing is implemented, and closes the resized ad
	 * when it gets mostly offscreen.
	 */
	private class CloseCheckHandler extends VerveHandler {

		@Override
		public void execute() {
			checkVisibilityAndClose();
		}
	}
	
	private class GlobalLayoutDispatcher implements ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * startScrollTracking is guarded by a flag, so the listener is added once. The MRAID position
     * and visibility checks run on every layout.
     */
    @Override
    public void onGlobalLayout() {
      // only done once
      startScrollTracking();

      for (ViewTreeObserver.OnGlobalLayoutListener listener : globalLayoutListeners) {
        listener.onGlobalLayout();
      }
    }
	}
	
	private class AdListenerForwarder implements AdListener {
		
		@Override
		public void onAdLoaded(AdResponse response) {
			adLoaded(response);
		}
		
		@Override
		public void onAdError(AdError error) {
			adFailed(error);
		}
		
		@Override
		public void onNoAdReturned(AdResponse response) {
			adEmpty(response);
		}

    /**
     * Page finish reaches the app through the web view client's adPageFinished instead.
     */
    @Override
    public void onAdPageFinished() { }
	}
	
	private class MraidListenerForwarder implements MRAIDListener {
		@Override
		public void onStateChange(MRAIDState state) {
			if (mraidListener != null) {
				mraidListener.onStateChange(state);
			}
		}
		
		@Override
		public void onClose(MRAIDState state) {
			if (mraidListener != null) {
				mraidListener.onClose(state);
			}
		}
	}
	
	/**
	 * All reported values are in dp. The cast to ViewGroup holds for WebView, ScrollView and
	 * HorizontalScrollView.
	 */
	public class OnWebScrollListener implements ViewTreeObserver.OnScrollChangedListener {
		
		private final WeakReference<View> scrollableViewRef;
		int lastScrollX = 0;
		int lastScrollY = 0;

		boolean calculateDeltaScroll = false;
		
		public OnWebScrollListener(View scrollableView, boolean calculateDeltaScroll) {
			this.calculateDeltaScroll = calculateDeltaScroll;
			this.scrollableViewRef = new WeakReference<View>(scrollableView);

      lastScrollX = scrollableView.getScrollX();
      lastScrollY = scrollableView.getScrollY();
		}

		@Override
		public void onScrollChanged() {
			
			if(this.scrollableViewRef == null || this.scrollableViewRef.get() == null) {
				return;
			}

			View scrollableView = this.scrollableViewRef.get();
			
			if (scrollableView == null) {
				AdSdkLogger.logDebug("onScrollChanged - view is null");
				return;
			}
			
			int curX = scrollableView.getScrollX();
			int curY = scrollableView.getScrollY();
			
			Size contentSize = measureContentSize((ViewGroup)scrollableView);

			Point scrollOffset;
			if (this.calculateDeltaScroll) {
				// offset relative to the previous scroll position
        int deltaX = curX - lastScrollX;
        int deltaY = curY - lastScrollY;

        lastScrollX = curX;
        lastScrollY = curY;

        deltaX = Utils.dipFromPix(getContext(), deltaX);
				deltaY = Utils.dipFromPix(getContext(), deltaY);

				scrollOffset = new Point(deltaX, deltaY);
      }
      else {
        scrollOffset = new Point(Utils.dipFromPix(getContext(), curX), Utils.dipFromPix(getContext(), curY));
			}

			notifyScrollData(new Point(Utils.dipFromPix(getContext(), (int) scrollableView.getX()), Utils.dipFromPix(getContext(), (int) scrollableView.getY())),
			                 new Size(Utils.dipFromPix(getContext(), scrollableView.getWidth()), Utils.dipFromPix(getContext(), scrollableView.getHeight())), contentSize, scrollOffset,
                       getScrollOffset(),
                       getAdContentSize()
      );
		}
	}
	
	/**
	 * Calculates the accumulated scroll by following the top of a child view between scroll events.
	 */
	public class OnListGridScrollListener implements AbsListView.OnScrollListener {
		
		//The view reference we want to observe
		private View firstVisibleChild;
		private int accumulatedScroll;
		private int childTop;
		private int childPosition;
		
		public OnListGridScrollListener() {
			accumulatedScroll = 0;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if((scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) && this.firstVisibleChild == null) {
				//Capture the initial view
				this.captureMiddleChild(view);
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			if(this.firstVisibleChild == null) {
				this.captureMiddleChild(view);
			}
			else {
				//Check to see if the view has changed, if it has, we don't make any additions to 'accumulated scroll', since a new
				//view just entered in viewport and most likely their Y position relative to the scroll view is altogether different than the Y position of the previous view
				boolean viewHasChanged = !(this.firstVisibleChild.getParent() == view && view.getPositionForView(firstVisibleChild) == childPosition);

				if(viewHasChanged == false) {
					//We only need to know the accumulated scroll
					float yScrollDelta = this.firstVisibleChild.getTop() - this.childTop;
					
					//We need to invert this because in the view, positive values are pixels from origin to bottom right
					//we are using this to scroll, which is positive origin to upper left
					yScrollDelta *= -1;
					
					this.accumulatedScroll += yScrollDelta;
					
					notifyScrollData(new Point(Utils.dipFromPix(getContext(), (int) view.getX()), Utils.dipFromPix(getContext(), (int) view.getY())),
					                 new Size(Utils.dipFromPix(getContext(), view.getWidth()), Utils.dipFromPix(getContext(), view.getHeight())), measureContentSize(view),
                           new Point(0, Utils.dipFromPix(getContext(), accumulatedScroll)),
                           getScrollOffset(),
                           getAdContentSize());
					
					//Re-capture the initial view
					this.captureMiddleChild(view);
				}
				else {
					//The observed child changed, a new one is captured on the next scroll
					this.firstVisibleChild = null;
				}
			}
		}
		
		//Captures the view that is in the middle of the visible area
		private void captureMiddleChild(AbsListView view) {
			if(view.getChildCount() > 0) { //We check for children here because we may enter the method if the view is scrolling a lot
				this.firstVisibleChild = this.getMiddleChild(view);
				this.childTop = firstVisibleChild.getTop();
				this.childPosition = view.getPositionForView(this.firstVisibleChild);
			}
		}
		
		//Gets the view that is in the middle of the visible area
		private View getMiddleChild(AbsListView view) {
			// Picks the middle child; 5 children give index 2.
			return view.getChildAt(view.getChildCount() / 2);
		}
	}
	
	/**
	 * Listeners are called in the order they were added, which puts the user's listener before the
	 * tracker.
	 */
	private static class ScrollListenerFanOut implements AbsListView.OnScrollListener {
		private final List<AbsListView.OnScrollListener> listeners;
		
		public ScrollListenerFanOut() {
			listeners = new ArrayList<AbsListView.OnScrollListener>();
		}
		
		public void addListener(AbsListView.OnScrollListener listener) {
			listeners.add(listener);
		}
		
		public void removeListener(AbsListView.OnScrollListener listener) {
			if(listeners.contains(listener)) {
				listeners.remove(listener);
			}
		}
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			for(AbsListView.OnScrollListener l : listeners) {
				l.onScrollStateChanged(view, scrollState);
			}
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			for(AbsListView.OnScrollListener l : listeners) {
				l.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
		}
	}

	/**
	 * The accumulated offsets are clamped at 0 so the window origin never goes negative. They only
	 * reset when a new tracker is created.
	 */
	private class RecyclerScrollTracker extends RecyclerView.OnScrollListener {
		private int scrolledX = 0;
		private int scrolledY = 0;

		@Override
		public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
			super.onScrollStateChanged(recyclerView, newState);
		}

		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			super.onScrolled(recyclerView, dx, dy);

			scrolledX += dx;
			scrolledY += dy;

			if (scrolledX < 0) {
				scrolledX = 0;
			}

			if (scrolledY < 0) {
				scrolledY = 0;
			}

			notifyScrollData(
					// window origin
					new Point (Utils.dipFromPix(getContext(), (int)recyclerView.getX()), Utils.dipFromPix(getContext(), (int) recyclerView.getY())),
					// visible window size
          new Size(Utils.dipFromPix(getContext(), recyclerView.getWidth()), Utils.dipFromPix(getContext(), recyclerView.getHeight())),
					// content size
					measureContentSize(recyclerView),
          // window origin in the content
					new Point(Utils.dipFromPix(getContext(), scrolledX), Utils.dipFromPix(getContext(), scrolledY)),
					// scroll offset
					getScrollOffset(),
					// optional: ad size
					getAdContentSize()
			);
		}
	}
}
