/*
 * Connects an ad's web view to the native ad view using MRAID 2.0. Calls from the page enter
 * through the inner script interface, which is wrapped in a proxy and exposed under a fixed
 * JavaScript name. The first proxied call, or a request for the MRAID script, marks the ad as
 * MRAID and tells the detect listener once. Native events such as ready, size, viewability, state
 * and errors flow back to the page as javascript: URLs posted to the main thread. Both directions
 * share the bridge's state: internal state, viewability, custom close, sizes and positions. The
 * expected order is construction, then initJavascriptInterface on the web view, then onReady once
 * the page has loaded, which fills the sizes the script getters need.
 */
package com.garrotor.advert.internal;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.FloatRange;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewParent;
import android.webkit.JavascriptInterface;

import com.garrotor.advert.AdSdkLogger;
import com.garrotor.advert.AdView;
import com.garrotor.advert.MRAIDJavascriptInterface;
import com.garrotor.advert.MRAIDListener;
import com.garrotor.advert.MRAIDState;
import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.adattribution.VerveSupportService;
import com.garrotor.advert.internal.mraidtools.DeviceSupport;
import com.garrotor.advert.internal.mraidtools.Dialogs;
import com.garrotor.advert.internal.mraidtools.DownloadImageHandler;
import com.garrotor.advert.internal.mraidtypes.CalendarEvent;
import com.garrotor.advert.internal.mraidtypes.ExpandProperties;
import com.garrotor.advert.internal.mraidtypes.MraidSize;
import com.garrotor.advert.internal.mraidtypes.OrientationProperties;
import com.garrotor.advert.internal.mraidtypes.OrientationPropertiesListener;
import com.garrotor.advert.internal.mraidtypes.Position;
import com.garrotor.advert.internal.mraidtypes.ResizeProperties;
import com.garrotor.advert.internal.urlhandling.BrowserUrlOpener;
import com.garrotor.advert.internal.urlhandling.SMSUrlOpener;
import com.garrotor.advert.internal.urlhandling.TelUrlOpener;
import com.garrotor.advert.internal.urlhandling.UrlHandler;
import com.garrotor.advert.internal.urlhandling.UrlOpener;
import com.garrotor.advert.permissions.Permission;
import com.garrotor.advert.permissions.PermissionHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

/**
 * Implements the proxy's first-call callback, so that any MRAID call from the page flags the ad as
 * an MRAID ad.
 */
public class MRAIDBridge implements MRAIDJavascriptCallsProxy.MRAIDFirstCallListener {
    /**
     * INTERSTITIAL and SPLASH_AD follow the same rules in most places here: they cannot expand or
     * resize, and positions and sizes come from the ad view rather than the container.
     */
    public enum AdType {
        INLINE, INTERSTITIAL, SPLASH_AD
    }

    /**
     * Finer than MRAIDState. EXPANDED_WEBVIEW_LOADING counts as expanded for listeners and
     * viewability, but stateToString reports it to the page as loading. WEBVIEW_DESTROYED maps to
     * loading in both places.
     */
    public enum InternalState {
        LOADING, DEFAULT, EXPANDED, RESIZED, HIDDEN, EXPANDED_WEBVIEW_LOADING, WEBVIEW_DESTROYED
    }

    /**
     * Name under which initJavascriptInterface exposes the proxied script interface to the page's
     * JavaScript.
     */
    static final String JS_INTERFACE_NAME = "inova_android_mraid";
    /**
     * getVersion returns this value unchanged.
     */
    private static final String MRAID_VERSION = "2.0";

    /**
     * Host callbacks, held weakly. getVisibleContext is the first choice when findVisibleContext
     * needs a context for dialogs, intents and dip conversion.
     */
    public interface MraidHandler {
        void onClose();

        void onUseCustomCloseChanged(boolean useCustomClose);

        Context getVisibleContext();
    }

    /**
     * Told at most once, the first time the page uses MRAID or requests its script.
     */
    public interface MraidAdDetectListener {
        void onMraidAdDetected();
    }

    private final DeviceSupport deviceSupport;
    private final AdType adType;

    /**
     * maxSize, screenSize and defaultPosition are in dip, while visibleArea is in pixels. All four
     * stay null until updateScreenSizes (or updateDefaultPosition) sets them, and the script
     * getters report an error to the page while they are null.
     */
    private MraidSize maxSize;
    private Rect visibleArea;
    private MraidSize screenSize;
    private Position defaultPosition;

    private OrientationProperties orientationProperties;
    private ResizeProperties resizeProperties;

    /**
     * Guarded by the bridge's monitor in its synchronized methods. It is also read without that
     * lock from the inner interface and from tasks posted to the main thread.
     */
    private InternalState internalState;
    /**
     * Last viewability sent to the page. setViewableIfChanged compares against it, so repeated
     * values produce no duplicate events.
     */
    private boolean viewable;
    private boolean useCustomClose;

    private AdWebView container;

    /**
     * Held weakly so the bridge does not keep the ad view alive. Every use fetches it and checks
     * for null, and the constructor reads it directly once.
     */
    private WeakReference<AdView> adViewRef = new WeakReference<AdView>(null);
    private boolean adViewDestroyed = false;

    private WeakReference<OrientationPropertiesListener> orientationListenerRef = new WeakReference<OrientationPropertiesListener>(null);
    private WeakReference<MraidHandler> mraidHandlerRef = new WeakReference<MraidHandler>(null);
    private WeakReference<MRAIDListener> mraidListenerRef = new WeakReference<MRAIDListener>(null);
    private WeakReference<MraidAdDetectListener> adDetectListenerRef = new WeakReference<MraidAdDetectListener>(null);

    /**
     * Holds strong references to in-flight download listeners until each one removes itself on
     * completion or failure.
     */
    private List<DownloadImageHandler.DownloadImageHandlerListener> downloadListeners;
    private DownloadPermissionReceiver downloadPermissionReceiver;

    private final MRAIDJavascriptInterface jsInterface;

    /**
     * Latched to true by notifyMraidAdDetected and never reset.
     */
    private boolean mraidAdDetected = false;

    /**
     * Created lazily by getExpandPropertiesObject at full screen size in dip. Outside the expanded
     * states, updateScreenSizes resets it back to the screen size.
     */
    private ExpandProperties expandProperties;

    /**
     * Starts in LOADING, with viewable and custom close off. adView must be non-null because its
     * context and hardware-acceleration flag are read at once to build DeviceSupport.
     */
    public MRAIDBridge(AdType adType, AdView adView, AdWebView container) {
        this.useCustomClose = false;
        this.adType = adType;
        this.adViewRef = new WeakReference<AdView>(adView);
        this.container = container;
        this.internalState = InternalState.LOADING;
        this.viewable = false;

        deviceSupport = new DeviceSupport(adView.getContext(), adView.isHardwareAccelerationEnabled());

        // The proxy is what the page actually calls. It forwards to MraidScriptInterface and
        // reports the first call back to this bridge.
        MRAIDJavascriptCallsProxy proxy = new MRAIDJavascriptCallsProxy(new MraidScriptInterface());
        proxy.setFirstCallListener(this);
        jsInterface = proxy;

        initOrientationProperties();
    }

    private Context getContainerContext() {
        return container.getContext();
    }

    public void setContainer(AdWebView container) {
        this.container = container;
    }

    public AdWebView getContainer() {
        return container;
    }

    private void initOrientationProperties() {
        orientationProperties = new OrientationProperties(true, OrientationProperties.Orientation.NONE);
    }

    /**
     * Acts only on API 23 and above. It creates and registers at most one receiver on the local
     * broadcast manager. When the permission result arrives, the receiver downloads the URL it was
     * given, but only if the storage request code came back granted, and then unregisters itself
     * whatever the result.
     */
    private void registerDownloadPermissionReceiver() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (downloadPermissionReceiver == null) {
                downloadPermissionReceiver = new DownloadPermissionReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // A missing extra gives 0 and a missing result gives false. Either way the
                        // download is skipped, but the receiver still unregisters.
                        int reqCode = intent.getIntExtra("RequestPermissionActivity.BroadCast.RequestCode", 0);
                        boolean permitted = intent.getBooleanExtra("RequestPermissionActivity.BroadCast.Result", false);

                        if (reqCode == VerveSupportService.REQUEST_STORAGE_PERMISSIONS_MRAID_CODE && permitted) {
                            downloadImage(getUrl());
                        }
                        unregisterDownloadPermissionReceiver();
                    }
                };

                LocalBroadcastManager.getInstance(getContainerContext().getApplicationContext()).registerReceiver(downloadPermissionReceiver,
                        new IntentFilter("RequestPermissionActivity.Broadcast"));
            }
        }
    }

    /**
     * Clearing the field lets a later storePicture register a fresh receiver.
     */
    private void unregisterDownloadPermissionReceiver() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (downloadPermissionReceiver != null) {
                LocalBroadcastManager.getInstance(getContainerContext().getApplicationContext()).unregisterReceiver(downloadPermissionReceiver);
                downloadPermissionReceiver = null;
            }
        }
    }

    /**
     * Every web view that must reach the bridge needs this call, for example a new container after
     * setContainer. All of them share the same proxy instance.
     */
    public void initJavascriptInterface(AdWebView webView) {
        webView.addJavascriptInterface(jsInterface, JS_INTERFACE_NAME);
    }

    /**
     * Also tells GlobalState whether an ad is expanded, counting EXPANDED_WEBVIEW_LOADING as
     * expanded. It sends nothing to the page or the listener; setStateAndNotify does that.
     */
    public synchronized void setState(InternalState internalState) {
        this.internalState = internalState;
        boolean adExpanded = (internalState == InternalState.EXPANDED || internalState == InternalState.EXPANDED_WEBVIEW_LOADING);
        GlobalState.setAdExpanded(adExpanded);
    }

    /**
     * Goes through the same proxied interface the page uses, so a native close is filtered by the
     * same state and placement rules.
     */
    public void close() {
        jsInterface.close();
    }

    public boolean isAdViewDestroyed() {
        return adViewDestroyed;
    }

    /**
     * Detaching only ever reports not viewable. A later visibility or state change brings
     * viewability back through updateViewability.
     */
    public void onAdViewDetached() {
        setViewableIfChanged(false);
    }

    /**
     * Only sets the flag that isAdViewDestroyed returns.
     */
    public void onAdViewDestroyed() {
        this.adViewDestroyed = true;
    }

    private void notifyLeaveApplication() {
        // Posted to the main thread because it can be reached from a JavaScript interface call,
        // which runs off the main thread.
        runOnMainThread(new Runnable() {
            public void run() {
                AdView adView = adViewRef.get();
                if (adView != null) {
                    adView.onLeaveApplication();
                }
            }
        });
    }

    // mraid listener

    private MRAIDState toMraidState(InternalState internalState) {
        MRAIDState mraidState;

        // Both expanded variants map to EXPANDED. Any other value, such as WEBVIEW_DESTROYED,
        // falls back to LOADING.
        switch (internalState) {
            case LOADING:
                mraidState = MRAIDState.LOADING;
                break;

            case DEFAULT:
                mraidState = MRAIDState.DEFAULT;
                break;

            case EXPANDED_WEBVIEW_LOADING:
            case EXPANDED:
                mraidState = MRAIDState.EXPANDED;
                break;

            case HIDDEN:
                mraidState = MRAIDState.HIDDEN;
                break;

            case RESIZED:
                mraidState = MRAIDState.RESIZED;
                break;

            default:
                mraidState = MRAIDState.LOADING;
                break;
        }

        return mraidState;
    }

    // Javascript Script Calls (into the AdWebView) {{

    private void executeJavascript(final String script) {
        // Each script reaches the page as a javascript: URL on the main thread. The destroyed
        // check runs when the task executes, so scripts queued before destruction are dropped
        // instead of loaded into a dead view.
        runOnMainThread(new Runnable() {
            public void run() {
                if (!container.isDestroyed())
                    container.loadUrl("javascript:" + script);
            }
        });
    }

    private void runOnMainThread(Runnable task) {
        // Creates a new Handler each time. Tasks are posted even when already on the main thread,
        // so they always run after the current call returns.
        new Handler(Looper.getMainLooper()).post(task);
    }

    // escapes text placed inside a single-quoted javascript string literal
    private static String escapeForJs(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are escaped first so the backslashes added for quotes and line breaks are
        // not doubled. For example a'b becomes a\'b and a line break becomes \n inside the
        // literal.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Sizes are filled and the default position is scheduled before the ready event is queued, so
     * getMaxSize and getScreenSize already have values inside the page's ready handler. The
     * default position itself is measured in a task posted to the ad view.
     */
    public void onReady() {
        AdSdkLogger.logDebug("MRAID onReady");
        updateScreenSizes();
        updateDefaultPosition();
        executeJavascript("mraid.notifyReadyEventListeners();");
    }

    public void onError(String message, String action) {
        // Both values sit inside single quotes, so they are escaped. A null message or action
        // becomes the text null in the script, because String.format prints null that way.
        executeJavascript(String.format("mraid.notifyErrorEventListeners('%s','%s');", escapeForJs(message), escapeForJs(action)));

        AdSdkLogger.logDebug(String.format("MRAID error - action = [%s] message = [%s]", action, message));
    }

    public void onStateChange(final InternalState currentState) {
        AdSdkLogger.logDebug("MRAID onStateChange: " + currentState);
        // The page gets the MRAID string, in which an expanded-while-loading state reads as
        // loading. The native listener gets the mapped MRAIDState on the main thread.
        executeJavascript(String.format("mraid.notifyStateChangeEventListeners('%s');", stateToString(currentState)));

        final MRAIDListener mraidListener = mraidListenerRef.get();
        if (mraidListener != null) {
            runOnMainThread(new Runnable() {
                public void run() {
                    mraidListener.onStateChange(toMraidState(currentState));
                }
            });
        }
    }

    public void onViewableChange(boolean viewable) {
        AdSdkLogger.logDebug("MRAID onViewableChange: " + viewable);
        // %b prints true or false, which are valid JavaScript literals.
        executeJavascript(String.format("mraid.notifyViewableChangeEventListeners(%b);", viewable));
    }

    public void onSizeChange(int widthPx, int heightPx) {
        AdSdkLogger.logDebug("MRAID onSizeChange " + widthPx + " x " + heightPx + " (in pixels)");
        Context context = findVisibleContext();
        // Pixel sizes are sent to the page in dip, converted with the context from
        // findVisibleContext. Locale.US keeps the digits ASCII.
        executeJavascript(String.format(Locale.US, "mraid.notifySizeChangeEventListeners(%d,%d);", Utils.dipFromPix(context, widthPx), Utils.dipFromPix(context, heightPx)));
    }

    // }}

    public synchronized void setStateAndNotify(InternalState internalState) {
        // The order matters: store the state, tell the page and the listener, then recompute
        // viewability for the new state. For example HIDDEN forces not viewable, and RESIZED or
        // EXPANDED forces viewable.
        setState(internalState);
        onStateChange(internalState);
        updateViewability();
    }

    // stateToString{{

    private String stateToString(InternalState currentState) {
        String stateStr;

        // The default branch covers LOADING, EXPANDED_WEBVIEW_LOADING and WEBVIEW_DESTROYED, so
        // the page sees all three as loading.
        switch (currentState) {
            case DEFAULT:
                stateStr = "default";
                break;

            case EXPANDED:
                stateStr = "expanded";
                break;

            case HIDDEN:
                stateStr = "hidden";
                break;

            case RESIZED:
                stateStr = "resized";
                break;

            default:
                stateStr = "loading";
                break;
        }

        return stateStr;
    }

    // }}

    WeakReference<AdView> getAdViewRef() {
        return adViewRef;
    }

    // Setting and Getting MraidHandler{{

    public void setMraidHandler(MraidHandler handler) {
        AdSdkLogger.logDebug("MRAID mraid handler: " + (handler != null ? handler.getClass() : "null"));
        // A new weak reference replaces the old one. Passing null clears the handler, and
        // getMraidHandler then returns null.
        mraidHandlerRef = new WeakReference<MraidHandler>(handler);
    }

    public MraidHandler getMraidHandler() {
        return mraidHandlerRef == null ? null : mraidHandlerRef.get();
    }

    // }}


    public void setMraidListener(MRAIDListener mraidListener) {
        AdSdkLogger.logDebug("MRAID mraid listener: " + (mraidListener != null ? mraidListener.getClass() : "null"));
        this.mraidListenerRef = new WeakReference<MRAIDListener>(mraidListener);
    }

    public void setMraidAdDetectListener(MraidAdDetectListener mraidAdDetectListener) {
        this.adDetectListenerRef = new WeakReference<MraidAdDetectListener>(mraidAdDetectListener);
    }

    public void callHandlerClose() {
        // Runs later on the main thread, with the handler told before the ad view. close() changes
        // state right after calling this, so both see the new state when they run.
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                MraidHandler handler = mraidHandlerRef.get();
                if (handler != null) {
                    handler.onClose();
                }

                AdView adView = adViewRef.get();

                if (adView != null) {
                    adView.onMraidClose();
                }
            }
        });
    }

    public void callHandlerUseCustomChanged() {
        // The handler is captured now, but useCustomClose is read when the task runs, so the
        // latest value is sent.
        final MraidHandler handler = mraidHandlerRef.get();

        if (handler != null) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    handler.onUseCustomCloseChanged(useCustomClose);
                }
            });
        }
    }

    // viewable handling {{

    public void appOnAdViewVisibilityChanged(int visibility) {
        // Any value other than VISIBLE, such as INVISIBLE or GONE, reports not viewable at once.
        // VISIBLE re-runs the state-based check instead of forcing true.
        if (visibility == View.VISIBLE) {
            updateViewability();
        } else {
            setViewableIfChanged(false);
        }
    }


    /**
     * RESIZED and both expanded states count as viewable regardless of geometry, and HIDDEN never
     * does. DEFAULT uses the half-visible test. LOADING and WEBVIEW_DESTROYED leave the flag
     * unchanged, as does DEFAULT with no ad view.
     */
    private void updateViewability() {
        if (internalState == InternalState.RESIZED) {
            setViewableIfChanged(true);
        } else if (internalState == InternalState.HIDDEN) {
            setViewableIfChanged(false);
        } else if (internalState == InternalState.EXPANDED || internalState == InternalState.EXPANDED_WEBVIEW_LOADING) {
            setViewableIfChanged(true);
        } else {
            AdView adView = adViewRef.get();

            if (internalState == InternalState.DEFAULT && adView != null) {
                setViewableIfChanged(isAdMostlyVisible(adView, 0.5f));
            }
        }
    }

    /**
     * Compares pixel areas. For example a 320x50 ad is 16000 px; if 320x30 of it is visible that
     * is 9600 px, which passes at ratio 0.5 because 9600 >= 8000. Returns false when
     * getLocalVisibleRect reports no visible part.
     */
    private boolean isAdMostlyVisible(AdView adView, @FloatRange(from = 0.0, to = 1.0) float visibleRatio) {
        Rect visibleRect = new Rect();
        if (adView.getLocalVisibleRect(visibleRect)) {
            int visibleArea = visibleRect.width() * visibleRect.height();
            int adArea = adView.getWidth() * adView.getHeight();

            return (visibleArea >= (((float) adArea) * visibleRatio));
        }

        return false;
    }

    /**
     * The only place that suppresses duplicate notifications. Every state and visibility path goes
     * through here.
     */
    private void setViewableIfChanged(boolean viewable) {
        if (this.viewable != viewable) {
            this.viewable = viewable;
            onViewableChange(this.viewable);
        }
    }

    /**
     * Unlike setViewableIfChanged, this always notifies the page, even when the value is
     * unchanged.
     */
    public synchronized void setViewable(boolean viewable) {
        this.viewable = viewable;
        onViewableChange(viewable);
    }

    // }}

    public synchronized InternalState getStateType() {
        return internalState;
    }


    public synchronized boolean getUseCustomClose() {
        return useCustomClose;
    }

    public DeviceSupport getDeviceSupport() {
        return deviceSupport;
    }

    /**
     * Prefers the handler's context, then the context of the ad view's parent. Returns null when
     * neither is available, for example for a detached ad view with no handler. The cast assumes
     * the parent is a View.
     */
    private Context findVisibleContext() {
        MraidHandler handler = mraidHandlerRef.get();
        if (handler != null) {
            Context handlerContext = handler.getVisibleContext();
            if (handlerContext != null) {
                return handlerContext;
            }
        }

        AdView adView = adViewRef.get();

        if (adView != null) {
            ViewParent parent = adView.getParent();

            if (parent != null) {
                return ((View) parent).getContext();
            }
        }

        return null;
    }

    public synchronized void appOnSizeChanged(int w, int h) {
        // Ignored while loading, since onReady fills the sizes first. In the default state and for
        // full-screen placements the given size is reported. An inline ad that is expanded or
        // resized reports the container's size instead.
        if (internalState != InternalState.LOADING) {
            updateScreenSizes();

            if (internalState == InternalState.DEFAULT || adType == AdType.INTERSTITIAL || adType == AdType.SPLASH_AD) {
                onSizeChange(w, h);
            } else {
                onSizeChange(container.getWidth(), container.getHeight());
            }
        }
    }

    /**
     * Outside the expanded states it also resets any existing expand properties to the full screen
     * size in dip and marks them as default size. Max size is the visible area and screen size is
     * the whole screen, both converted from pixels to dip.
     */
    private synchronized void updateScreenSizes() {
        AdView adView = adViewRef.get();
        if (adView == null) {
            return;
        }

        if (expandProperties != null && (internalState != InternalState.EXPANDED && internalState != InternalState.EXPANDED_WEBVIEW_LOADING)) {
            //If the ad is not expanded, reset the expand size to the default size
            Point screenSize = Utils.getScreenSize(adView.getContext());
            expandProperties.setWidth(Utils.dipFromPix(adView.getContext(), screenSize.x));
            expandProperties.setHeight(Utils.dipFromPix(adView.getContext(), screenSize.y));
            expandProperties.setIsDefaultSize(true);
        }
        Context context = adView.getContext();
        this.visibleArea = Utils.getVisibleArea(context);
        // For example a visible area from top 75 to bottom 1920 is 1845 px high. At density 3 that
        // gives a max height of 615 dip.
        int maxWidth = Utils.dipFromPix(context, visibleArea.right - visibleArea.left);
        int maxHeight = Utils.dipFromPix(context, visibleArea.bottom - visibleArea.top);
        this.maxSize = new MraidSize(maxWidth, maxHeight);
        Point screenSize = Utils.getScreenSize(context);
        int screenWidth = Utils.dipFromPix(context, screenSize.x);
        int screenHeight = Utils.dipFromPix(context, screenSize.y);
        this.screenSize = new MraidSize(screenWidth, screenHeight);

        AdSdkLogger.logDebug("MRAID updateScreenSizes - maxSize: " + maxSize.getWidth() + "x" + maxSize.getHeight() + ", screenSize: " + this.screenSize.getWidth() + "x" + this.screenSize.getHeight());
    }

    synchronized void updateDefaultPosition() {
        // Does nothing until updateScreenSizes has set visibleArea, because getPositionOf offsets
        // by it. Measuring in a task posted to the ad view lets pending layout finish first.
        if (visibleArea != null) {
            final AdView adView = adViewRef.get();
            if (adView != null) {
                adView.post(new Runnable() {
                    @Override
                    public void run() {
                        Position defPos = getPositionOf(adView);
                        setDefaultPosition(defPos);
                        AdSdkLogger.logDebug("MRAID defaultPosition: " + defaultPosition.getX() + ", " + defaultPosition.getY() + "  " + defaultPosition.getWidth() + "x" + defaultPosition.getHeight());
                    }
                });
            }
        }
    }

    public synchronized void onScrollChanged() {
        // Scrolling moves an inline ad, so its default position is measured again.
        updateDefaultPosition();
    }

    synchronized void setDefaultPosition(Position defaultPosition) {
        this.defaultPosition = defaultPosition;
    }

    public synchronized Rect getVisibleArea() {
        return visibleArea;
    }

    public synchronized ExpandProperties getExpandPropertiesObject() throws IllegalStateException {
        // In LOADING it reports an error to the page and then throws. The script setter and getter
        // both catch this. After that it creates the properties on first use at full screen size
        // in dip.
        if (internalState == InternalState.LOADING) {
            onError("getExpandProperties called while state is still loading", "getExpandProperties");

            throw new IllegalStateException("Cannot be called while state == loading");
        }

        if (expandProperties == null) {
            Context context = getContainerContext();
            Point screenSize = Utils.getScreenSize(context);
            int screenWidth = Utils.dipFromPix(context, screenSize.x);
            int screenHeight = Utils.dipFromPix(context, screenSize.y);
            expandProperties = new ExpandProperties(screenWidth, screenHeight, null);
        }
        return expandProperties;
    }

    public synchronized void setOrientationPropertiesListener(WeakReference<OrientationPropertiesListener> listener) {
        orientationListenerRef = listener;
    }

    public synchronized OrientationProperties getOrientationPropertiesObj() {
        return orientationProperties;
    }

    public synchronized MraidSize getMaxSizeObj() {
        return maxSize;
    }

    public synchronized MraidSize getScreenSizeObj() {
        return screenSize;
    }

    public synchronized ResizeProperties getResizePropertiesObj() {
        return this.resizeProperties;
    }

    public synchronized Position getCurrentPositionObj() {
        Position position;

        // Full-screen placements and the default state measure the ad view. An inline ad that is
        // expanded or resized measures the container. Returns null when the ad view is gone.
        if (internalState == InternalState.DEFAULT || adType == AdType.INTERSTITIAL || adType == AdType.SPLASH_AD) {
            AdView view = adViewRef.get();
            position = (view == null) ? null : getPositionOf(view);
        } else {
            position = getPositionOf(container);
        }

        return position;
    }

    /**
     * Starts from window coordinates in pixels. Inline ads that are not expanded are shifted so
     * they are relative to the visible area. For example window y 500 with a visible top of 75
     * gives 425, which is 141 dip at density 3. The width and height come from the view itself.
     */
    private Position getPositionOf(View view) {
        int[] loc = new int[2];
        view.getLocationInWindow(loc);

        if (adType != AdType.SPLASH_AD && adType != AdType.INTERSTITIAL && internalState != InternalState.EXPANDED && internalState != InternalState.EXPANDED_WEBVIEW_LOADING) {
            loc[0] -= visibleArea.left;
            loc[1] -= visibleArea.top;
        }

        Context containerContext = getContainerContext();
        return new Position(Utils.dipFromPix(containerContext, loc[0]), Utils.dipFromPix(containerContext, loc[1]), Utils.dipFromPix(containerContext, view.getWidth()),
                Utils.dipFromPix(containerContext, view.getHeight()));
    }

    public synchronized Position getDefaultPositionObj() {
        return defaultPosition;
    }

    public synchronized AdType getPlacementTypeObj() {
        return adType;
    }

    // DownloadImageHandlerListener list
    private void addDownloadListener(DownloadImageHandler.DownloadImageHandlerListener listener) {
        // The list is created lazily on the first download.
        if (downloadListeners == null) {
            downloadListeners = new ArrayList<>();
        }

        downloadListeners.add(listener);
    }

    private void removeDownloadListener(DownloadImageHandler.DownloadImageHandlerListener listener) {
        if (downloadListeners != null) {
            downloadListeners.remove(listener);
        }
    }

    // download image
    private void downloadImage(final String url) {
        // Each listener stays in downloadListeners while its download runs, then removes itself on
        // either outcome.
        DownloadImageHandler.DownloadImageHandlerListener listener = new DownloadImageHandler.DownloadImageHandlerListener() {
            @Override
            public void onFail(String imageUrl) {
                removeDownloadListener(this);
            }

            @Override
            public void onCompleted(String imageUrl) {
                removeDownloadListener(this);
            }
        };

        addDownloadListener(listener);
        // Uses the application context, so the download does not depend on the activity that
        // showed the dialog.
        DownloadImageHandler downloadImageHandler = new DownloadImageHandler(listener, getContainerContext().getApplicationContext(), url);
        downloadImageHandler.startDownload();
    }

    private void notifyClose(final InternalState state) {
        // The listener is captured now and called on the main thread with the state the ad closed
        // into.
        final MRAIDListener listener = mraidListenerRef.get();
        if (listener != null) {
            runOnMainThread(new Runnable() {
                public void run() {
                    listener.onClose(toMraidState(state));
                }
            });
        }
    }

    @Override
    public void onMraidFirstCall() {
        notifyMraidAdDetected();
    }

    public void onMraidJsRequested() {
        // Requesting the MRAID script counts as detection, just like the first proxied call.
        notifyMraidAdDetected();
    }

    private void notifyMraidAdDetected() {
        // The flag is set even when no listener is registered, so a listener set later is never
        // told.
        if (!mraidAdDetected) {
            mraidAdDetected = true;
            MraidAdDetectListener listener = adDetectListenerRef.get();
            if (listener != null) {
                listener.onMraidAdDetected();
            }
        }
    }

    public boolean isMraidAd() {
        return this.mraidAdDetected;
    }

    /**
     * The methods the page calls through the proxy. Work that touches views is posted to the main
     * thread, because JavaScript interface calls arrive off it. The synchronized methods here lock
     * this inner instance, while the bridge's own synchronized methods lock the bridge.
     */
    private class MraidScriptInterface implements MRAIDJavascriptInterface {

        @JavascriptInterface
        @Override
        public synchronized String getState() {
            // EXPANDED_WEBVIEW_LOADING is reported as loading here, through stateToString.
            String state = stateToString(internalState);

            AdSdkLogger.logDebug("MRAID getState: " + state);

            return state;
        }

        @JavascriptInterface
        @Override
        public String getVersion() {
            return MRAID_VERSION;
        }

        @JavascriptInterface
        @Override
        public synchronized String getPlacementType() {
            // SPLASH_AD is reported as interstitial as well, since only INLINE gives inline.
            return adType == AdType.INLINE ? "inline" : "interstitial";
        }

        @JavascriptInterface
        @Override
        public synchronized void useCustomClose(boolean b) {
            AdSdkLogger.logDebug("MRAID useCustomClose: " + b);
            // Also reached from setExpandProperties when its JSON carries a useCustomClose value.
            useCustomClose = b;

            callHandlerUseCustomChanged();
        }

        @JavascriptInterface
        @Override
        public synchronized void expand() {
            // A null URL means the ad view decides what to expand without loading a new page.
            expand(null);
        }

        @JavascriptInterface
        @Override
        public synchronized void expand(final String url) {
            AdSdkLogger.logDebug("MRAID expand()");
            // the state is checked on the main thread, when the expand actually runs
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // Expand is refused silently, with no error to the page, for full-screen
                    // placements and while loading, hidden or already expanded. The state becomes
                    // EXPANDED only if the ad view reports success.
                    if (internalState != InternalState.LOADING && internalState != InternalState.EXPANDED_WEBVIEW_LOADING
                            && internalState != InternalState.EXPANDED && internalState != InternalState.HIDDEN
                            && adType != AdType.INTERSTITIAL && adType != AdType.SPLASH_AD) {
                        AdView adView = adViewRef.get();
                        if (adView != null) {
                            boolean result = adView.expand(url);
                            if (result) {
                                setStateAndNotify(InternalState.EXPANDED);
                            }
                        }
                    }
                }
            });
        }

        @JavascriptInterface
        @Override
        public synchronized void resize() {
            AdSdkLogger.logDebug("MRAID resize()");
            // Silently ignored while loading, while hidden, or for full-screen placements.
            // Resizing again from RESIZED is allowed.
            if (internalState != InternalState.LOADING && internalState != InternalState.HIDDEN
                    && adType != AdType.INTERSTITIAL && adType != AdType.SPLASH_AD) {
                // Errors go to the page when no resize properties were set or the ad is expanded.
                if (resizeProperties == null) {
                    onError("resize properties are not setted", "resize");
                    return;
                }

                if (internalState == InternalState.EXPANDED || internalState == InternalState.EXPANDED_WEBVIEW_LOADING) {
                    onError("Ad is in expanded state", "resize");
                    return;
                }

                final AdView adView = adViewRef.get();
                if (adView != null) {
                    runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // The state becomes RESIZED, and so viewable, only if the ad view
                            // reports that the resize worked.
                            boolean result = adView.resizeWebView();
                            if (result) {
                                setStateAndNotify(InternalState.RESIZED);
                            }
                        }
                    });
                }
            }

        }

        @JavascriptInterface
        @Override
        public synchronized void setResizeProperties(String properties) {
            AdSdkLogger.logDebug("MRAID setResizeProperties: " + (properties != null ? properties : ""));
            // Parses into a fresh object and swaps it in only when parsing succeeds, so bad JSON
            // keeps the previous properties. Any throwable is reported with its message.
            ResizeProperties resizePropertiesObject = new ResizeProperties();
            try {
                resizePropertiesObject.parseFromJson(properties);
                resizeProperties = resizePropertiesObject;
            } catch (Throwable e) {
                onError(e.getMessage(), "setResizeProperties");
            }
        }

        @JavascriptInterface
        @Override
        public synchronized String getResizeProperties() {
            // Returns an empty string on either failure, after reporting an error to the page.
            String res = "";
            if (resizeProperties == null) {
                onError("Resize properties has never been setted", "getResizeProperties");
            } else {
                try {
                    res = resizeProperties.getJson();
                } catch (JSONException e) {
                    onError("generating json failed", "getExpandProperties");
                }
            }
            return res;
        }

        @JavascriptInterface
        @Override
        public synchronized void close() {
            AdSdkLogger.logDebug("MRAID close()");
            // closing is ignored while loading, when hidden and for splash ads
            if (internalState == InternalState.LOADING || internalState == InternalState.HIDDEN || adType == AdType.SPLASH_AD) {
                return;
            }

            // An interstitial hides on close from any state the check above lets through. The host
            // is asked to close before the state changes and before the listener's onClose.
            if (adType == AdType.INTERSTITIAL) {
                callHandlerClose();
                setStateAndNotify(InternalState.HIDDEN);
                updateViewability();
                notifyClose(InternalState.HIDDEN);
            } else {
                // An inline ad returns to DEFAULT only when it is expanded or resized. When
                // already in DEFAULT, close only sends the ad view's size and viewability again.
                if (internalState != InternalState.DEFAULT) {
                    callHandlerClose();
                    setStateAndNotify(InternalState.DEFAULT);
                    notifyClose(InternalState.DEFAULT);
                }
                AdView adView = adViewRef.get();
                if (adView != null) {
                    // The size comes from the ad view, since the content is back in its inline
                    // slot.
                    onSizeChange(adView.getWidth(), adView.getHeight());
                    updateViewability();
                }
            }
        }

        @JavascriptInterface
        @Override
        public synchronized boolean isViewable() {
            return viewable;
        }

        /**
         * Nothing native is tracked when the page adds or removes event listeners.
         */
        @JavascriptInterface
        @Override
        public void onAddEventListener() {
        }

        @JavascriptInterface
        @Override
        public void onRemoveEventListener() {
        }

        @JavascriptInterface
        @Override
        public synchronized void open(String url) {
            AdSdkLogger.logDebug("MRAID open: " + url);

            // Without a visible context the URL is dropped silently, with no error sent to the
            // page.
            Context context = findVisibleContext();
            if (context == null) {
                return;
            }

            UrlOpener.UrlOpenerListener urlOpenerListener = new UrlOpener.UrlOpenerListener() {
                @Override
                public void onLeaveApplication() {
                    notifyLeaveApplication();
                }
            };

            // Openers are added in the order SMS, telephone, browser, and the UrlHandler picks
            // which one takes the URL. Any opener that leaves the app reports it to the ad view
            // through notifyLeaveApplication.
            UrlHandler urlHandler = new UrlHandler();
            urlHandler.addUrlOpener(new SMSUrlOpener(context, urlOpenerListener));
            urlHandler.addUrlOpener(new TelUrlOpener(context, urlOpenerListener));
            urlHandler.addUrlOpener(new BrowserUrlOpener(context, urlOpenerListener));
            urlHandler.handleUrl(url);
        }

        @JavascriptInterface
        @Override
        public synchronized void setExpandProperties(String properties) {
            AdSdkLogger.logDebug("MRAID setExpandProperties: " + (properties != null ? properties : ""));
            ExpandProperties expandPropertiesObject;
            try {
                // Fails while loading. The error is sent twice in that case: once from
                // getExpandPropertiesObject and once here.
                expandPropertiesObject = getExpandPropertiesObject();
            } catch (Exception e) {
                onError("called while ad is still in loading state", "setExpandProperties");
                return;
            }

            try {
                // The custom close value is cleared before parsing, so only a value present in
                // this JSON triggers useCustomClose and an older value is not applied again.
                expandPropertiesObject.setUseCustomClose(null);
                expandPropertiesObject.parseFromJson(properties);
                Boolean useCustomClose = expandPropertiesObject.isUseCustomClose();
                if (useCustomClose != null) {
                    useCustomClose(useCustomClose);
                }
            } catch (JSONException e) {
                onError("parsing properties failed", "setExpandProperties");
            }
        }

        @JavascriptInterface
        @Override
        public synchronized String getExpandProperties() {
            AdSdkLogger.logDebug("MRAID getExpandProperties()");
            String properties = "";
            ExpandProperties expandPropertiesObject;
            try {
                // While loading this returns an empty string after the error is reported.
                expandPropertiesObject = getExpandPropertiesObject();
            } catch (Exception e) {
                onError("called while ad is still in loading state", "getExpandProperties");
                return properties;
            }
            try {
                properties = expandPropertiesObject.getJson();
            } catch (JSONException e) {
                onError("parsing properties failed", "getExpandProperties");
            }
            return properties;
        }

        @JavascriptInterface
        @Override
        public synchronized void setOrientationProperties(String properties) {
            try {
                AdSdkLogger.logDebug("MRAID setOrientationProperties: " + (properties != null ? properties : ""));
                // Resets to defaults first, so keys missing from this JSON fall back to defaults
                // instead of keeping older values.
                orientationProperties.resetToDefault();
                orientationProperties.parseFromJson(properties);
                final OrientationPropertiesListener listener = orientationListenerRef.get();
                if (listener != null) {
                    // The listener receives the shared properties object on the main thread, read
                    // through the bridge's synchronized getter.
                    runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.orientationPropertiesChanges(getOrientationPropertiesObj());
                        }
                    });
                }
            } catch (JSONException e) {
                onError("parsing properties failed", "setOrientationProperties");
            }
        }

        @JavascriptInterface
        @Override
        public synchronized String getOrientationProperties() {
            String properties = "";
            try {
                // Returns an empty string if building the JSON fails.
                properties = orientationProperties.getJson();
            } catch (JSONException e) {
                onError("parsing properties failed", "getOrientationProperties");
            }
            return properties;
        }

        @JavascriptInterface
        @Override
        public synchronized String getMaxSize() {
            // The page gets null before updateScreenSizes has run, but an empty string when
            // building the JSON fails. The two cases look different to the page.
            String maxSizeAsString = null;
            if (maxSize == null) {
                onError("called before mraid is ready", "getMaxSize");
            } else {
                AdSdkLogger.logDebug("MRAID getMaxSize(), return " + maxSize.getWidth() + "x" + maxSize.getHeight());
                maxSizeAsString = "";
                try {
                    maxSizeAsString = maxSize.getJson();
                } catch (JSONException e) {
                }
            }
            return maxSizeAsString;
        }

        @JavascriptInterface
        @Override
        public synchronized String getScreenSize() {
            // Same rules as getMaxSize: null with an error before the sizes are known, and an
            // empty string on a JSON failure.
            String screenSizeAsString = null;
            if (screenSize == null) {
                onError("called before mraid is ready", "getScreenSize");
            } else {
                AdSdkLogger.logDebug("MRAID getScreenSize(), return " + screenSize.getWidth() + "x" + screenSize.getHeight());
                screenSizeAsString = "";
                try {
                    screenSizeAsString = screenSize.getJson();
                } catch (JSONException e) {
                }
            }
            return screenSizeAsString;
        }

        @JavascriptInterface
        @Override
        public synchronized String getCurrentPosition() {
            // Returns an empty string when the ad view is gone or the JSON fails, and no error is
            // sent in either case.
            try {
                Position position = getCurrentPositionObj();
                if (position != null) {
                    return position.getJson();
                }
            } catch (JSONException e) {
            }
            return "";
        }

        @JavascriptInterface
        @Override
        public synchronized String getDefaultPosition() {
            String defaultPositionAsString = null;
            // Null with an error until the posted task from updateDefaultPosition has stored a
            // position.
            if (defaultPosition == null) {
                onError("called before mraid is ready", "getDefaultPosition");
            } else {
                defaultPositionAsString = "";
                try {
                    defaultPositionAsString = defaultPosition.getJson();
                } catch (JSONException e) {
                }
            }
            return defaultPositionAsString;
        }

        @JavascriptInterface
        @Override
        public synchronized boolean supports(String feature) {
            AdSdkLogger.logDebug("MRAID supports(" + (feature != null ? feature : "null") + ")");
            boolean result = false;
            // A null feature is simply unsupported. Any other name is checked by DeviceSupport.
            if (feature != null) {
                result = deviceSupport.isSupported(feature);
            }
            return result;
        }

        @JavascriptInterface
        @Override
        public synchronized void storePicture(final String uri) {
            // Both early exits report an error to the page and show no dialog.
            if (uri == null) {
                onError("URI is not defined", "storePicture");
                return;
            }

            // A context from an attached view is needed to show the confirmation dialog.
            final Context context = findVisibleContext();
            if (context == null) {
                onError("ad view is not attached to window", "storePicture");
                return;
            }

            AdSdkLogger.logDebug("MRAID storePicture: " + uri);

            Dialogs.ConfirmationDialogListener listener = new Dialogs.ConfirmationDialogListener() {
                @Override
                public void onConfirmed() {
                    // Defaults to asking for permission on API 23 and above. The SDK setting
                    // overrides this when it can be read; if reading it throws, the API-level
                    // default stays.
                    boolean handle = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
                    try {
                        handle = VerveAdSDK.instance().handleStoragePermission();
                    } catch (Exception e) {
                    }

                    // Without storage permission and with handling on, the URL is stored on the
                    // receiver and a permission request is started, so the download runs only once
                    // the granted result is broadcast. Otherwise the download starts at once, even
                    // without permission when handling is off.
                    if (!PermissionHelper.hasStoragePermission(context) && handle) {
                        registerDownloadPermissionReceiver();
                        downloadPermissionReceiver.setUrl(uri);

                        Context applicationContext = MRAIDBridge.this.getContainerContext().getApplicationContext();
                        PermissionHelper.requestPermission(applicationContext, Permission.WRITE_STORAGE, VerveSupportService.REQUEST_STORAGE_PERMISSIONS_MRAID_CODE);
                    } else {
                        downloadImage(uri);
                    }
                }

                @Override
                public void onCancel() {
                    // Declining the dialog is reported to the page as an error for storePicture.
                    onError("User cancelled download", "storePicture");
                }
            };

            Dialogs.showConfirmationDialog(context, listener, "Add picture to gallery?", "Yes", "No");
        }

        @JavascriptInterface
        @Override
        public synchronized void createCalendarEvent(String eventJSON) {
            AdSdkLogger.logDebug("MRAID createCalendarEvent: " + (eventJSON != null ? eventJSON : "null"));

            // Checked before parsing, so on devices without calendar support the JSON is never
            // read.
            if (!deviceSupport.isCalendarSupported()) {
                onError("Calendar is not supported", "createCalendarEvent");
            } else {
                CalendarEvent calendarEvent = new CalendarEvent();
                try {
                    // Any throwable from parsing, from finding the context or from starting the
                    // activity is reported to the page with its message.
                    calendarEvent.parseFromJson(eventJSON);
                    findVisibleContext().startActivity(calendarEvent.createCalendarIntent());

                    // Leaving the app is reported only after startActivity returns without
                    // throwing.
                    notifyLeaveApplication();
                } catch (Throwable e) {
                    onError(e.getMessage(), "createCalendarEvent");
                }
            }
        }

        @JavascriptInterface
        @Override
        public synchronized void playVideo(String url) {
            // A null URL is rejected before any intent is built.
            if (url == null) {
                onError("URI is undefined", "playVideo");
                return;
            }

            AdSdkLogger.logDebug("MRAID playVideo: " + url);

            try {
                // Asks the system for an app that can view the URL as video. Any failure,
                // including no matching app, is reported to the page as an error.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), "video/*");
                findVisibleContext().startActivity(i);

                // As with the calendar, leaving the app is reported only when the activity
                // started.
                notifyLeaveApplication();
            } catch (Exception e) {
                onError("Video cannot be played", "playVideo");
            }
        }
    }

}
