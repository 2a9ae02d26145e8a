package com.garrotor.advert.internal.webvideo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.integralads.avid.library.verve.session.AvidAdSessionManager;
import com.integralads.avid.library.verve.session.AvidDisplayAdSession;
import com.integralads.avid.library.verve.session.ExternalAvidAdSessionContext;
import com.moat.analytics.mobile.vrv.MoatFactory;
import com.garrotor.advert.AdSdkLogger;
import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.configuration.Configuration;
import com.garrotor.advert.configuration.ViewabilityConfig;
import com.garrotor.advert.internal.Utils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.List;

/**
 * A {@link WebView} replacement that handles playing video and viewability tracking.  Pass into the constructor the host
 * {@link Activity}.  A {@link VideoWebChromeClient} must be set for it to work properly.  Additionally,
 * {@link #onActivityResume()}, {@link #onActivityPause()}, {@link #onActivityPause(boolean)}
 * and {@link #onActivityDestroy()} should be called from the {@link Activity} methods of the same name in the activity that is hosting
 * this view.
 */
public class VideoWebView extends WebView {

  /**
   * Text of the sample keyword overlay.
   */
  private static final String SAMPLE_KEYWORD = "TEST KEYWORD";

  /**
   * Supplies views that should be registered as friendly obstructions with the IAS session.
   */
  public interface VideoWebViewAvidListener {

    /**
     * @return the views to register as friendly obstructions.
     */
    List<WeakReference<View>> onRequireFriendlyViews();
  }

  private VideoHandler videoHandler;
  private VideoWebChromeClient webChromeClient;
  private FrameLayout friendlyFrame;
  private TextView keywordView;

  // Weak reference so the fullscreen activity can be garbage collected.
  private WeakReference<Context> fullscreenContext = new WeakReference<Context>(null);

  /**
   * splashAd switches off IAS and MOAT work throughout; the two setters keep interstitial and
   * splashAd mutually exclusive.
   */
  private boolean paused = false;
  private boolean destroyed = false;
  private boolean interstitial = false;
  private boolean splashAd = false;
  private boolean sampleKeywordEnabled = false;
  private boolean iasEnabled = false;
  private boolean moatEnabled = false;

  /**
   * Set to null by destroy; onActivityPause, getAppContext and the IAS calls read it and belong
   * before that.
   */
  protected Activity activity;
  private ExternalAvidAdSessionContext avidContext;
  private AvidDisplayAdSession avidSession;
  private VideoWebViewAvidListener avidListener;

  /**
   * Constructor.
   *
   * @param activity the host activity.
   */
  public VideoWebView(Activity activity) {
    // The base WebView gets a video context built from the application context rather than the
    // activity, which is kept separately.
    super(VideoFactory.createVideoContext(activity.getApplicationContext()));
    this.activity = activity;
    // setUp runs after activity is assigned, since getAppContext reads it.
    setUp();
    configureDrawing();
  }

  /**
   * Don't use this constructor.  To create an instance of VideoWebView, use the single argument
   * constructor and pass the host Activity.
   */
  protected VideoWebView(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Inflation from XML always fails; the host activity can only be supplied through the
    // single-argument constructor.
    throw new IllegalStateException("VideoWebView - Don't use this constructor!");
  }

  /**
   * Don't use this constructor.  To create an instance of VideoWebView, use the single argument
   * constructor and pass the host Activity.
   */
  protected VideoWebView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    throw new IllegalStateException("VideoWebView - Don't use this constructor!");
  }

  /**
   * Sets the listener that supplies friendly views for the IAS session.
   *
   * @param listener the listener.
   */
  public void setAvidListener(VideoWebViewAvidListener listener) {
    avidListener = listener;
  }

  /**
   * Register expand with the viewability api by passing in the expanded activity.
   *
   * @param activity the expanded activity.
   */
  public void onExpand(Activity activity) {
    // Ignored when IAS is off or for splash ads; without a session only a debug line is logged.
    if (iasEnabled && !splashAd) {
      if (avidSession == null) {
        AdSdkLogger.logDebug("onExpand: Ias session null!");
      } else {
        avidSession.registerAdView(this, activity);
      }
    }
  }

  /**
   * Register collapse (from an expanded view) with the viewability api using the host activity.
   */
  public void onCollapse() {
    if (iasEnabled && !splashAd) {
      if (avidSession == null) {
        AdSdkLogger.logDebug("onCollapse: Ias session null!");
      } else {
        avidSession.registerAdView(this, activity);
      }
    }
  }

  private void setUp() {
    // Register this web view with its video context
    Context context = getContext();
    if (context instanceof VideoContext) {
      ((VideoContext) context).setVideoWebView(this);
    }

    // Must run before anything that checks iasEnabled or moatEnabled.
    loadViewabilityConfig();

    // Initialize a video handler
    videoHandler = VideoFactory.createVideoHandler(getAppContext(), this);

    // Allow media playback without a user gesture (SDK version >= 17)
    if (Build.VERSION.SDK_INT >= 17) {
      getSettings().setMediaPlaybackRequiresUserGesture(false);
    }

    // Created once and reused for every session started in initIas.
    avidContext = new ExternalAvidAdSessionContext("3.2.3", false);

    // sampleKeywordEnabled is still false during construction, so this does nothing until
    // setIsSampleKeyword(true).
    setUpSampleKeyword();
  }

  private void loadViewabilityConfig() {
    ViewabilityConfig viewabilityConfig = loadConfiguration(getContext()).getViewabilityConfig();
    iasEnabled = viewabilityConfig.isIas();
    moatEnabled = viewabilityConfig.isMoat();
  }

  /**
   * Initialize ias.
   */
  public void initIas(Activity hostActivity) {
    // Any existing session is ended before a new one starts, so at most one session belongs to
    // this view.
    if (iasEnabled && !splashAd) {
      AdSdkLogger.logDebug("Ias binding to activity: " + hostActivity.getClass().getName());
      if (avidSession != null) {
        avidSession.endSession();
      }

      avidSession = AvidAdSessionManager.startAvidDisplayAdSession(getContext(), avidContext);
      avidSession.registerAdView(this, hostActivity);
      AdSdkLogger.logDebug("avid session id: " + avidSession.getAvidAdSessionId());

      if (avidListener != null) {
        List<WeakReference<View>> views = avidListener.onRequireFriendlyViews();
        for (WeakReference<View> view : views) {
          // Entries whose view was already collected are skipped.
          if (view != null && view.get() != null) {
            avidSession.registerFriendlyObstruction(view.get());
          }
        }
      }

      // The keyword overlay views count as friendly obstructions once they have been created.
      if (friendlyFrame != null) {
        avidSession.registerFriendlyObstruction(friendlyFrame);
      }

      if (keywordView != null) {
        avidSession.registerFriendlyObstruction(keywordView);
      }
    }
  }

  /**
   * Starts MOAT tracking for this web view.
   */
  public void initMoat(Activity activity) {
    AdSdkLogger.logDebug("MOAT binding to activity: " + activity.getClass().getName());

    // A new tracker is created on every call; the binding line is logged even when MOAT is off.
    if (moatEnabled && !splashAd) {
      AdSdkLogger.logDebug("MOAT tracking: " + MoatFactory.create(activity)
              .createWebAdTracker(this)
              .track());
    }
  }

  /**
   * Sets the host activity and rebinds viewability tracking to it.
   */
  public void setActivityContext(Activity activityContext) {
    // The activity is replaced before the IAS session is refreshed, so the session binds to the
    // new one.
    this.activity = activityContext;
    refreshIasSession();
    // Other ads start MOAT in loadDataWithBaseURL instead; splash ads never get it, because
    // initMoat skips them.
    if (interstitial || splashAd) {
      initMoat(activityContext);
    }
  }

  /**
   * Marks this view as interstitial.  False by default.
   */
  public void setIsInterstitial() {
    this.interstitial = true;
    this.splashAd = false;
  }

  /**
   * Marks this view as a splash ad.  False by default.
   */
  public void setIsSplashAd() {
    this.splashAd = true;
    this.interstitial = false;
  }

  /**
   * Toggles a flag determining whether or not to add a Sample Keyword.
   */
  public void setIsSampleKeyword(boolean isSampleKeyword) {
    sampleKeywordEnabled = isSampleKeyword;
    if (isSampleKeyword) {
      setUpSampleKeyword();
    }
  }

  /**
   * Registers a friendly view.
   * @param view The view that will be considered non-obstructing.
   */
  public void registerFriendlyView(View view) {
    if (iasEnabled && !splashAd) {
      if (avidSession == null) {
        AdSdkLogger.logDebug("Cannot register friendly obstruction - avidSession is null!");
      } else {
        avidSession.registerFriendlyObstruction(view);
      }
    }
  }

  /**
   * Returns whether an IAS session has been started.
   */
  public boolean isIasInitialized() {
    return avidSession != null;
  }

  /**
   * Returns the current activity.
   */
  public Context getActivityContext() {
    return activity;
  }

  /**
   * Get the original context that was passed into this view.
   */
  public Context getOriginalContext() {
    return activity;
  }

  /**
   * Get the application context for global cross-activity operations.  Use the {@link #getActivityContext()} when you need an activity reference,
   * and this method when you need a global operation.
   */
  public Context getAppContext() {
    return activity.getApplicationContext();
  }

  /**
   * Sets the fullscreen activity context.
   */
  public void setFullscreenActivityContext(Context fullscreenActivityContext) {
    // Replaces any previously set fullscreen activity.
    fullscreenContext = new WeakReference<Context>(fullscreenActivityContext);
  }

  /**
   * Call this method whenever the host activity is resumed.
   */
  public void onActivityResume() {
    // Resume the video handler
    videoHandler.onResume();
  }

  /**
   * Call this method whenever the host activity is paused.
   */
  public void onActivityPause() {
    // isFinishing and the configuration changes are read from the host activity at call time.
    onActivityPause(false, activity.isFinishing(), activity.getChangingConfigurations());
  }

  /**
   * Call this method whenever the host activity is paused.
   *
   * @param isRetaining A flag indicating whether the host is retaining this view.
   */
  public void onActivityPause(boolean isRetaining) {
    onActivityPause(isRetaining, activity.isFinishing(), activity.getChangingConfigurations());
  }

  /**
   * Call this method whenever the host activity is paused.
   *
   * @param isFinishing A flag indicating whether the host is finishing.
   * @param changingConfiguration A flag integer indicating what type of config change occurred.  Pass in
   *   the return value from {@link android.app.Activity#getChangingConfigurations()}.
   */
  public void onActivityPause(boolean isFinishing, int changingConfiguration) {
    onActivityPause(false, isFinishing, changingConfiguration);
  }

  /**
   * Call this method whenever the host activity is paused.
   *
   * @param isRetaining A flag indicating whether the host is retaining this view.
   * @param isFinishing A flag indicating whether the host is finishing.
   * @param changingConfiguration A flag integer indicating what type of config change occurred.  Pass in
   *   the return value from {@link android.app.Activity#getChangingConfigurations()}.
   */
  public void onActivityPause(boolean isRetaining, boolean isFinishing, int changingConfiguration) {
    // Pause the video handler
    videoHandler.onPause(isRetaining, isFinishing, changingConfiguration);
  }

  /**
   * Tell the videoHandler we are destroying it
   */
  public void onActivityDestroy() {
    videoHandler.onDestroy();
  }

  /**
   * Returns the application's audio service, or the fullscreen context's window service while in fullscreen video mode;
   * otherwise null.
   */
  public Object onActivityGetSystemService(String name) {
    // Audio always comes from the application context; the window service is returned only while
    // in fullscreen and while that activity is still reachable.
    if (name.equals(Context.AUDIO_SERVICE) && activity != null) {
      return activity.getApplicationContext().getSystemService(name);
    } else if (webChromeClient != null && webChromeClient.isInFullscreenVideoMode()) {
      // If this web view is in fullscreen, return the fullscreen context's window service
      Context fullscreenActivity = fullscreenContext.get();
      if (fullscreenActivity != null && name.equals(Context.WINDOW_SERVICE)) {
        return fullscreenActivity.getSystemService(name);
      }
    }

    // Every other service name, and the fullscreen case without a reachable activity, yields null.
    return null;
  }

  /**
   * This override will ensure that the <code>webViewClient</code> is actually a VideoWebViewClient.
   */
  @Override
  public void setWebViewClient(WebViewClient webViewClient) {
    // Clients from the MOAT package are accepted as well
    if (!(webViewClient.getClass().getPackage().getName().contains("moat") || webViewClient instanceof VideoWebViewClient)) {
      throw new IllegalStateException("client is not instance of VideoWebViewClient");
    }

    // Only a VideoWebViewClient triggers onWebViewClientSet; an accepted MOAT client goes straight
    // to the base class.
    if (webViewClient instanceof VideoWebViewClient) {
      onWebViewClientSet(webViewClient);
    }

    super.setWebViewClient(webViewClient);
  }

  /**
   * Called when a {@link VideoWebViewClient} is set.  Does nothing by default.
   */
  protected void onWebViewClientSet(WebViewClient webViewClient) {
  }

  /**
   * Overridden to ensure that <code>webChromeClient</code> is actually a VideoWebChromeClient.
   */
  @Override
  public void setWebChromeClient(WebChromeClient webChromeClient) {
    // Null fails this check as well, so it also throws.
    if (!(webChromeClient instanceof VideoWebChromeClient)) {
      throw new IllegalStateException("client is not instance of VideoWebChromeClient");
    }

    // Kept typed so pause and onActivityGetSystemService can ask whether fullscreen video is
    // active.
    this.webChromeClient = (VideoWebChromeClient) webChromeClient;

    // Set the chrome client on the parent class
    super.setWebChromeClient(webChromeClient);
  }

  /**
   * Fully resumes the webview.
   */
  @SuppressLint("NewApi")
  public void resume() {
    // Only undoes a pause made by pauseNow; when not paused this does nothing.
    if (paused) {
      // WebView.onResume is public only from API 11, so older versions reach it by reflection; on
      // failure the flag is still cleared.
      if (Build.VERSION.SDK_INT >= 11) {
        onResume();
      } else {
        try {
          WebView.class.getMethod("onResume").invoke(this);
        } catch (Exception e) {
          AdSdkLogger.logDebug("Could not call onResume from VideoWebView!");
        }
      }

      // Clear the paused flag
      paused = false;
    }
  }

  /**
   * Pauses the webview unless it is currently in fullscreen video mode.
   */
  public void pause() {
    // Skip the pause if we are in fullscreen
    if (webChromeClient != null && webChromeClient.isInFullscreenVideoMode()) {
      // Skipped so the video is not stopped while it plays in the fullscreen activity.
      AdSdkLogger.logDebug("Pausing video web view " + hashCode() + " - CANCELED!!!");
    } else {
      pauseNow();
    }
  }

  /**
   * Immediately pauses the web view.
   */
  @SuppressLint("NewApi")
  public void pauseNow() {
    // WebView.onPause is public only from API 11; older versions use reflection, and the flag is
    // raised even if that fails.
    if (Build.VERSION.SDK_INT >= 11) {
      onPause();
    } else {
      try {
        WebView.class.getMethod("onPause").invoke(this);
      } catch (Exception e) {
        AdSdkLogger.logDebug("Could not call onPause from VideoWebView!");
      }
    }

    // Raise the paused flag
    paused = true;
  }

  /**
   * Destroys this webview, ends the IAS session and calls
   * {@link com.garrotor.advert.internal.webvideo.VideoWebChromeClient#destroy()} on the
   * <code>webChromeClient</code>.
   */
  @Override
  public void destroy() {
    // The session and chrome client are released before the base destroy; activity is nulled last.
    if (avidSession != null) {
      avidSession.endSession();
      avidSession = null;
    }

    if (webChromeClient != null) {
      webChromeClient.destroy();
      webChromeClient = null;
    }

    super.destroy();
    destroyed = true;
    activity = null;
  }

  /**
   * Returns whether this webview is paused.  A webview is paused by calling
   * {@link #pauseNow()}.
   */
  @Override
  public boolean isPaused() {
    return paused;
  }

  /**
   * Returns whether this webview was destroyed by calling {@link #destroy()}.
   */
  public boolean isDestroyed() {
    return destroyed;
  }

  /**
   * Enables whole-document drawing, mixed content and third party cookies on API 21+.
   */
  @SuppressLint("NewApi")
  private void configureDrawing() {
    // Whole-document drawing, mixed content and third-party cookies are all set only from API 21.
    if (Build.VERSION.SDK_INT >= 21) {
      enableSlowWholeDocumentDraw();

      // Allow mixed content
      getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

      // Allow saving cookies
      CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);
    }
  }

  /**
   * Loads html data in the same manner as {@link WebView#loadDataWithBaseURL(String, String, String, String, String)},
   * after binding viewability tracking.
   */
  @Override
  public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String failUrl) {
    // Interstitials start MOAT in setActivityContext instead.
    if (!interstitial && !splashAd) {
      initMoat(activity);
    }
    // Rebinds an existing IAS session to the current activity, or starts one if none exists.
    refreshIasSession();
    super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, failUrl);
  }

  private void refreshIasSession() {
    if (iasEnabled && !splashAd) {
      if (avidSession != null) {
        avidSession.registerAdView(this, activity);
      } else {
        initIas(activity);
      }
    }
  }

  private void setUpSampleKeyword() {
    if (sampleKeywordEnabled) {
      // Built and added only on the first call with the flag on.
      if (friendlyFrame == null) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.TRANSPARENT);
        background.setCornerRadius(0);
        background.setStroke(Utils.pixFromDip(getContext(), 2), Color.RED);

        friendlyFrame = new FrameLayout(getContext());
        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT,
                FrameLayout.LayoutParams.FILL_PARENT);
        frameLayoutParams.gravity = Gravity.CENTER;
        friendlyFrame.setLayoutParams(frameLayoutParams);
        // setBackground exists from API 16; older versions use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= 16) {
          friendlyFrame.setBackground(background);
        } else {
          friendlyFrame.setBackgroundDrawable(background);
        }

        keywordView = new TextView(getContext());
        FrameLayout.LayoutParams keywordLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        keywordLayoutParams.gravity = Gravity.CENTER;
        keywordView.setLayoutParams(keywordLayoutParams);
        keywordView.setText(SAMPLE_KEYWORD);
        keywordView.setTextColor(Color.RED);
        friendlyFrame.addView(keywordView);
        FrameLayout.LayoutParams webViewLayoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        webViewLayoutParams.gravity = Gravity.TOP;
        addView(friendlyFrame, webViewLayoutParams);
        // Without an IAS session this only logs; initIas registers the frame again once a session
        // starts.
        registerFriendlyView(friendlyFrame);
        invalidate();
      } else {
        friendlyFrame.setVisibility(GONE);
      }
      registerFriendlyView(friendlyFrame);
      registerFriendlyView(keywordView);
    }
  }

  @Nullable
  private Configuration loadConfiguration(Context context) {

    try {
      // The configuration comes from a private static method of VerveAdSDK reached by reflection;
      // any failure is logged and null is returned.
      Method method = VerveAdSDK.class.getDeclaredMethod("gopzzs", Context.class);
      method.setAccessible(true);
      return (Configuration) method.invoke(null, context);
    } catch (Exception e) {
      AdSdkLogger.logDebug("error: " + e.getMessage());
    }
    return null;
  }
}
