/*
 * Extends a video-capable WebView so ad HTML runs with a JavaScript bridge, its own navigation
 * history and viewability tracking. loadDataWithBaseURL, the back and forward reloads and fetched
 * expansion pages all pass through loadDataWithInjectedScript, which puts a script defining the
 * vrvsdk and mraid controllers into the page head before handing it to the WebView.
 * onPageFinished, reported by the AdWebViewClient set on the view, feeds addToHistory unless
 * goBack or goForward started the load. Touches are filtered against ignore zones and the MRAID
 * default position read from the bridge. IAS AVID sessions and Moat trackers depend on
 * configuration flags read in the Activity constructor, the ad kind (interstitial or splash) and
 * the host activity.
 */
package com.garrotor.advert.internal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garrotor.advert.internal.mraidtypes.Position;
import com.garrotor.advert.AdSdkLogger;
import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.configuration.Configuration;
import com.garrotor.advert.configuration.ViewabilityConfig;
import com.integralads.avid.library.verve.session.AvidAdSessionManager;
import com.integralads.avid.library.verve.session.AvidDisplayAdSession;
import com.integralads.avid.library.verve.session.ExternalAvidAdSessionContext;
import com.moat.analytics.mobile.vrv.MoatFactory;

import si.garratia.inuit.android.ui.webvideo.VideoWebView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Main {@link android.webkit.WebView} used by the ads.
 * <p>
 * This class' purpose is to:
 * <ul>
 * <li>handle logic and events related to HTML and javascript code inside ad
 * displayed in this {@link android.webkit.WebView};</li>
 * <li>maintain a navigation history state;</li>
 * </ul>
 */
public class AdWebView extends VideoWebView implements AdWebViewClient.PageFinishedListener {

	/**
	 * Observe size changes.
	 */
	public static interface OnSizeChangeListener {
		/**
		 * Invoked from onSizeChanged after the superclass has handled the change; all four values
		 * are in pixels as the View framework reports them, with the old values 0 on the first
		 * layout.
		 */
		public void onWebViewSizeChanged(int width, int height, int oldWidth, int oldHeight);
	}
	
	/**
	 * MRAID bridge.
	 * 
	 * @see #setMraidBridge(MRAIDBridge)
	 */
	private WeakReference<MRAIDBridge> mraidBridgeRef = new WeakReference<MRAIDBridge>(null);
	
    /**
     * Environment information.
     */
    private String environmentInfo;

    /**
     * Regions where touches shall be ignored.
     */
    private List<AdTouchZone> touchIgnoreZones;
	
	/**
	 * Stores page navigation history.
	 */
	private final ArrayList<String> history = new ArrayList<String>();
	
	/**
	 * Currently displayed page position inside navigation history list.
	 */
	private int historyPosition = -1;
	
	/**
	 * Specifies what page is currently being displayed:
	 * <ul>
	 * <li>Currently downloaded ad</li> 
	 * <li>Page from navigation history</li>
	 * </ul> 
	 */
	private boolean navigatingHistory = false;
	
	/**
	 * Base URL for any page being displayed.
	 */
	private String baseUrl = null;
	
	/**
	 * Task loading the content of an expansion URL.
	 * 
	 * @see AdWebViewLoadTask
	 */
	private AdWebViewLoadTask loadTask = null;
	
	/**
	 * Custom {@link android.webkit.WebViewClient} object.
	 */
	private WeakReference<WebViewClient> webViewClientRef = new WeakReference<WebViewClient>(null);
	
	/**
	 * A reference to the object, interested in view size changes.
	 */
	private WeakReference<OnSizeChangeListener> sizeChangeListenerRef = new WeakReference<AdWebView.OnSizeChangeListener>(null);
	
	/**
	 * Stored last html data, loaded into the WebView.
	 */
	private String lastLoadedData;
	
	/**
	 * Constructor. Creates a new {@link AdWebView} with a specified {@link Activity}.
	 *
	 * @param context			{@link Activity} into which the view shall be placed
	 */
	public AdWebView(Activity context)
	{
		super(context);
		// Runs after super so getContext and getSettings work; it sets iasEnabled and moatEnabled,
		// which the IAS and Moat methods check before acting, and the AVID context that initIas
		// uses.
		setUpViewability();
		configureDrawing();
	}
	
	/**
	 * Constructor. Creates a new {@link AdWebView} with a specified {@link Context} and 
	 * additional view attributes.
	 *
	 * @param context			{@link Context} of the view
	 * @param attrs				view attributes
	 */
	@SuppressWarnings("unused")
	private AdWebView(Context context, AttributeSet attrs)
	{
		// These attribute constructors skip setUpViewability and configureDrawing, so a view built
		// through them keeps iasEnabled and moatEnabled false and avidContext null.
		super(context, attrs);
	}
	
	@SuppressWarnings("unused")
	private AdWebView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

    public void setMraidBridge(MRAIDBridge mraidBridge) {
        // Held weakly: if no other object keeps the bridge reachable, get returns null and
        // dispatchTouchEvent stops filtering touches.
        mraidBridgeRef = new WeakReference<MRAIDBridge>(mraidBridge);
    }

    public void setEnvironmentInfo(String environmentInfo) {
        // Inserted verbatim as JavaScript at the start of the injected script on the next
        // injecting load, so it must be valid script text; null or empty adds nothing, and pages
        // already loaded are not affected.
        this.environmentInfo = environmentInfo;
    }

    public void setTouchIgnoreZones(List<AdTouchZone> touchIgnoreZones) {
        // The list is kept as given, so later changes by the caller change which touches are
        // dropped; null or an empty list turns filtering off.
        this.touchIgnoreZones = touchIgnoreZones;
    }

	@Override
	public void destroy()
	{
        // Cancels any pending expansion fetch first so its result cannot load into this view after
        // destroy; the AVID session is ended and cleared before the WebView itself is torn down.
        setUp();
		if (avidSession != null) {
			avidSession.endSession();
			avidSession = null;
		}
		super.destroy();
	}

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // With no zones every event goes straight to the WebView.
        if(touchIgnoreZones == null || touchIgnoreZones.isEmpty())
            return super.dispatchTouchEvent(event);

        // Without a live bridge there is no default position to compare with, so the event is
        // delivered unfiltered.
        MRAIDBridge mraid = (mraidBridgeRef != null && mraidBridgeRef.get() !=null) ? mraidBridgeRef.get() : null;
        if(mraid == null)
            return super.dispatchTouchEvent(event);

        // getRawX and getRawY are screen coordinates in pixels; they are converted to dip, and the
        // default position and zone bounds are compared with them directly, so those are taken to
        // be in dip too.
        float x = Utils.dipFromPix(getContext(), (int)event.getRawX());
        float y = Utils.dipFromPix(getContext(), (int)event.getRawY());

        // The default position is read on each event, so a change to it applies from the next
        // touch.
        Position defaultPosition = mraid.getDefaultPositionObj();
        int left = defaultPosition.getX();
        int top = defaultPosition.getY();
        int width = defaultPosition.getWidth();
        int height = defaultPosition.getHeight();

        // touches outside the ad's default position are dropped when they hit an ignore zone
        if(x < left || x >= left + width || y < top || y >= top + height)
        {
            // Example: a default position at x 0, y 0, width 320, height 50 and a touch at (100,
            // 200) dip lies outside it; a zone with origin (80, 180) and size 40 by 40 covers x 80
            // to 119 and y 180 to 219, so the loop returns false.
            for(int i = 0; i < touchIgnoreZones.size(); ++i)
            {

                AdTouchZone touchZone = touchIgnoreZones.get(i);
                // The origin's x is compared with the touch x and its y with the touch y; each
                // zone box includes its left and top edges and excludes its right and bottom
                // edges.
                int currentIgnoreZoneTop = touchZone.getOrigin().x;
                int currentIgnoreZoneLeft = touchZone.getOrigin().y;

                if(x >= currentIgnoreZoneTop && x < currentIgnoreZoneTop + touchZone.getSize().getWidth() &&
                        y >= currentIgnoreZoneLeft && y < currentIgnoreZoneLeft + touchZone.getSize().getHeight()) {
                    // Returning false without calling super means neither the WebView nor its
                    // child views see the event.
                    return false;
                }
            }
        }

        // Touches inside the default position, or outside every zone, are delivered normally.
        return super.dispatchTouchEvent(event);
    }

	@Override
	public void invalidate()
	{
		// Only defers to the superclass; setUpSampleKeyword calls it after adding the overlay
		// frame.
		super.invalidate();
	}
	
	/**
	 * Cancels a pending load task.
	 */
	private void setUp()
	{
		// Called from destroy, startLoadTask and loadDataWithBaseURL, so at most one fetch runs
		// and a direct data load supersedes a fetch still in flight; cancel(true) also interrupts
		// the running worker thread.
		if (null != loadTask)
		{
			loadTask.cancel(true);
			loadTask = null;
		}
	}
	
	@SuppressLint("NewApi")
	private void startLoadTask(String expandUrl)
	{
		setUp();
		// A fresh task is created per URL because an AsyncTask instance can execute only once.
		loadTask = new AdWebViewLoadTask(new LoadResultListener(), expandUrl);
		// From API 11 plain execute runs tasks one at a time on a shared serial executor; the
		// thread pool lets this fetch run alongside other AsyncTasks in the app.
		if (Build.VERSION.SDK_INT >= 11)
			loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			loadTask.execute();
	}
	
	private void setBaseUrl(final String urlStr)
	{
		// Only the first non-null URL is kept: later expansions, fetched pages and data loads
		// leave baseUrl unchanged, and goBack and goForward reuse it when they reload entry 0.
		if (null == baseUrl && null != urlStr)
		{
			baseUrl = urlStr;
		}
	}

	@Override
	public void loadDataWithBaseURL(final String baseUrl, final String data, final String mimeType,
			final String encoding, final String historyUrl)
	{
		// Cancels a pending expansion fetch so its late result cannot replace the data loaded
		// here.
		setUp();
		// Ads that are neither interstitial nor splash start Moat on each data load; interstitials
		// start it in setActivityContext instead.
		if (!interstitial && !splashAd) {
			// getActivityContext is cast to Activity, so it must be an Activity or null; initMoat
			// skips null.
			initMoat((Activity) getActivityContext());
		}
		// Binds the AVID session to the current activity, or starts one, before the content loads.
		refreshIasSession();
		// The raw markup, before injection, is stored so that goBack and goForward can reload
		// entry 0 and have the script injected once rather than twice.
		lastLoadedData = data;
		// we always inject this first

        loadDataWithInjectedScript(baseUrl, data, mimeType, encoding, historyUrl);
	}

	private void loadDataWithInjectedScript(final String baseUrl, final String data, final String mimeType,
                                            final String encoding, final String historyUrl)
    {
        setBaseUrl(baseUrl);

        final StringBuilder script = new StringBuilder();

        // Order inside the tag is environmentInfo, then the vrvsdk controller, then the mraid
        // controller, so environmentInfo runs before either controller object is created.
        script.append("<script type=\"text/javascript\">");
        if(!TextUtils.isEmpty(environmentInfo))
            script.append(environmentInfo);

        // Defines the vrvsdk object. A call given a callback registers it under its own source
        // text and passes that key to inova_android_vrvsdk, or passes an empty string when there
        // is none; executeCallback parses the JSON reply and runs the registered function, or
        // evaluates the key as an expression if it was never registered. Scroll-data and
        // device-attribute listeners sit in two arrays that executeListener and
        // executeDeviceAttributesListener call in order, and a listener already present is not
        // added again.
        script.append("function VRVSDKController() {\n" +
                "\n" +
                "var thisInstance = this;\n" +
                "    this.eventListeners = new Array();\n" +
                "    this.deviceAttributesListeners = new Array();\n" +
                "    this.callbacks = {};\n" +
                "\n" +
                "this.registerCallback = function(callback) {\n" +
                "var sCallback = callback.toString();\n" +
                "if (typeof callback === 'function') thisInstance.callbacks[sCallback] = callback;\n" +
                "return sCallback;\n" +
                "};\n" +
                "\n" +
                "this.executeCallback = function(sJson, sCallback) {\n" +
                "var json = JSON.parse(sJson);\n" +
                "var callback = thisInstance.callbacks.hasOwnProperty(sCallback) ? thisInstance.callbacks[sCallback] : new Function('return ' + sCallback + ';')();\n" +
                "callback(json);\n" +
                "};\n" +
                "\n" +
                "this.executeListener = function(sJson) {\n" +
                "    var json = JSON.parse(sJson);\n" +
                "    for(var i = 0; i < thisInstance.eventListeners.length; i++) {\n" +
                "    thisInstance.eventListeners[i](json);\n" +
                "    }\n" +
                "    };\n" +
                "\n" +
                "    this.executeDeviceAttributesListener = function(sJson) {\n" +
                "        var json = JSON.parse(sJson);\n" +
                "       for(var i = 0; i < thisInstance.deviceAttributesListeners.length; i++) {\n" +
                "            thisInstance.deviceAttributesListeners[i](json);\n" +
                "        }\n" +
                "    }\n" +
                "\n" +
                "this.canOpen = function(url, callback) {\n" +
                "if (callback == undefined) {\n" +
                "inova_android_vrvsdk.canOpen(url, '');\n" +
                "} else {\n" +
                "inova_android_vrvsdk.canOpen(url, thisInstance.registerCallback(callback));\n" +
                "}\n" +
                "};\n" +
                "\n" +
                "this.share = function(service, text, url, imageUrl, callback) {\n" +
                "if (callback == undefined) {\n" +
                "inova_android_vrvsdk.share(service, text, url, imageUrl, '');\n" +
                "} else {\n" +
                "inova_android_vrvsdk.share(service, text, url, imageUrl, thisInstance.registerCallback(callback));\n" +
                "}\n" +
                "};\n" +
                "\n" +
                "this.scheduleLocalNotification = function(text, date, callback) {\n" +
                "if (callback == undefined) {\n" +
                "inova_android_vrvsdk.scheduleLocalNotification(text, date.toUTCString(), '');\n" +
                "} else {\n" +
                "inova_android_vrvsdk.scheduleLocalNotification(text, date.toUTCString(), thisInstance.registerCallback(callback));\n" +
                "}\n" +
                "};\n" +
                "\n" +
                "this.setWindowTransparent = function(callback) {\n" +
                "if (callback == undefined) {\n" +
                "inova_android_vrvsdk.setWindowTransparent('');\n" +
                "} else {\n" +
                "inova_android_vrvsdk.setWindowTransparent(thisInstance.registerCallback(callback));\n" +
                "}\n" +
                "};\n" +
                "\n" +
                "    this.sendScrollDataEvent = function(jsonObject) {\n" +
                "        inova_android_vrvsdk.sendScrollDataEvent(jsonObject);\n" +
                "    };\n" +
                "\n" +
                "    this.subscribeDeviceAttributesListener = function(listener, callback) {\n" +
                "    if (listener == undefined) {\n" +
                "            return;\n" +
                "        }\n" +
                "\n" +
                "    if (thisInstance.deviceAttributesListenerExists(listener)) {\n" +
                "            return;\n" +
                "        }\n" +
                "\n" +
                "        thisInstance.deviceAttributesListeners.push(listener);\n" +
                "        if(callback != undefined) {\n" +
                "        inova_android_vrvsdk.subscribeDeviceAttributesListener(thisInstance.registerCallback(callback));\n" +
                "    } else {\n" +
                "    inova_android_vrvsdk.subscribeDeviceAttributesListener('');\n" +
                "    }\n" +
                "    };\n" +
                "\n" +
                "    this.unsubscribeDeviceAttributesListener = function(listener, callback) {\n" +
                "        if (listener == undefined) {\n" +
                "            return;\n" +
                "        }\n" +
                "\n" +
                "        var arr = thisInstance.deviceAttributesListeners;\n" +
                "        if (arr == undefined) {\n" +
                "            return;\n" +
                "        }\n" +
                "\n" +
                "        for (var i = 0; i < arr.length; i++) {\n" +
                "            if (arr[i] === listener) {\n" +
                "                arr.splice(i, 1);\n" +
                "                break;\n" +
                "            }\n" +
                "        }\n" +
                "\n" +
                "        thisInstance.deviceAttributesListeners = arr;\n" +
                "        if(callback != undefined) {\n" +
                "            inova_android_vrvsdk.unsubscribeDeviceAttributesListener(thisInstance.registerCallback(callback));\n" +
                "        } else {\n" +
                "            inova_android_vrvsdk.unsubscribeDeviceAttributesListener('');\n" +
                "        }\n" +
                "    };\n" +
                "\n" +
                "    this.subscribeScrollDataListener = function(listener, callback) {\n" +
                "        if (listener == undefined) {\n" +
                "            return;\n" +
                "        }\n" +
                "\n" +
                "        if (thisInstance.listenerExists(listener)) {\n" +
                "            thisInstance.notifyErrorEventListeners(\"Listener is already registered. Ignoring call.\", \"addEventListener\");\n" +
                "        return;\n" +
                "        }\n" +
                "\n" +
                "        thisInstance.eventListeners.push(listener);\n" +
                "        if(callback != undefined) {\n" +
                "            inova_android_vrvsdk.onSubscribeScrollDataListener(thisInstance.registerCallback(callback));\n" +
                "        } else {\n" +
                "            inova_android_vrvsdk.onSubscribeScrollDataListener('');\n" +
                "        }\n" +
                "    };\n" +
                "\n" +
                "    this.unsubscribeScrollDataListener = function(listener, callback) {\n" +
                "    if (listener == undefined) {\n" +
                "    return;\n" +
                "    }\n" +
                "\n" +
                "    var arr = thisInstance.eventListeners;\n" +
                "    if (arr == undefined) {\n" +
                "    return;\n" +
                "    }\n" +
                "\n" +
                "    for (var i = 0; i < arr.length; i++) {\n" +
                "    if (arr[i] === listener) {\n" +
                "    arr.splice(i, 1);\n" +
                "    break;\n" +
                "    }\n" +
                "    }\n" +
                "\n" +
                "        thisInstance.eventListeners = arr;\n" +
                "        if(callback != undefined) {\n" +
                "            inova_android_vrvsdk.onUnsubscribeScrollDataListener(thisInstance.registerCallback(callback));\n" +
                "    } else {\n" +
                "        inova_android_vrvsdk.onUnsubscribeScrollDataListener('');\n" +
                "    }\n" +
                "    };\n" +
                "\n" +
                "    this.listenerExists = function(listener) {\n" +
                "        var arr = thisInstance.eventListeners;\n" +
                "        if (arr === undefined || arr.length == 0) {\n" +
                "            return false;\n" +
                "        }\n" +
                "\n" +
                "        for (var i = 0; i < arr.length; i++) {\n" +
                "            if (arr[i] === listener) {\n" +
                "            return true;\n" +
                "        }\n" +
                "    }\n" +
                "        return false;\n" +
                "    };\n" +
                "\n" +
                "    this.deviceAttributesListenerExists = function(listener) {\n" +
                "        var arr = thisInstance.deviceAttributesListeners;\n" +
                "        if (arr === undefined || arr.length == 0) {\n" +
                "            return false;\n" +
                "        }\n" +
                "\n" +
                "        for (var i = 0; i < arr.length; i++) {\n" +
                "            if (arr[i] === listener) {\n" +
                "                return true;\n" +
                "            }\n" +
                "        }\n" +
                "        return false;\n" +
                "    };\n" +
                "\n" +
                "    this.getMediaPlaybackRequiresUserAction = function(callback) {\n" +
                "        if(callback == undefined) {\n" +
                "            inova_android_vrvsdk.getMediaPlaybackRequiresUserAction('');\n" +
                "        } else {\n" +
                "            inova_android_vrvsdk.getMediaPlaybackRequiresUserAction(thisInstance.registerCallback(callback));\n" +
                "        }\n" +
                "    };\n" +
                "\n" +
                "    this.setTouchIgnoreZones = function(zones, callback) {\n" +
                "        if(callback == undefined) {\n" +
                "            inova_android_vrvsdk.setTouchIgnoreZones(JSON.stringify(zones), '');\n" +
                "        } else {\n" +
                "            inova_android_vrvsdk.setTouchIgnoreZones(JSON.stringify(zones), thisInstance.registerCallback(callback));\n" +
                "        }\n" +
                "    };\n" +
                "\n" +
                "    this.getDeviceAttributes = function(callback) {\n" +
                "        if(callback == undefined) {\n" +
                "            inova_android_vrvsdk.getDeviceAttributes('');\n" +
                "        } else {\n" +
                "            inova_android_vrvsdk.getDeviceAttributes(thisInstance.registerCallback(callback));\n" +
                "        }\n" +
                "    };\n" +
                "}\n" +
                "var vrvsdk = new VRVSDKController();\n");

        // Defines the mraid object, whose getters and actions forward to inova_android_mraid,
        // sending object arguments as JSON strings and parsing position and property results from
        // JSON. Listeners are stored per event name; addEventListener and removeEventListener
        // always end by calling onAddEventListener or onRemoveEventListener, even when nothing
        // changed. The notify functions call each listener registered for ready, error,
        // stateChange, viewableChange or sizeChange with that event's arguments, and expand with
        // more than one argument reports an error instead of expanding.
        script.append("function MRAIDController() {\r\n" +
                "\tvar thisInstance = this;\r\n\t\r\n" +
                "\tthis.eventListeners = new Array(); // ['event'] = Array(listener1, listener2, ...)\r\n" +
                "\tthis.eventListenersLength = 0;\r\n\t\r\n" +
                "\t/**** MRAID methods ****/\r\n" +
                "\tthis.getState = function() {\r\n" +
                "\t\treturn inova_android_mraid.getState();\r\n" +
                "\t};\r\n\t\r\n" +
                "\tthis.getVersion = function() {\r\n" +
                "\t\treturn inova_android_mraid.getVersion();\r\n" +
                "\t};\r\n\t\r\n" +
                "\tthis.getPlacementType = function() {\r\n" +
                "\t\treturn inova_android_mraid.getPlacementType();\r\n" +
                "\t};\r\n\t\r\n" +
                "\tthis.isViewable = function() {\r\n" +
                "\t\treturn inova_android_mraid.isViewable();\r\n" +
                "\t};\r\n\t\r\n" +
                "\tthis.open = function(url) {\r\n" +
                "\t\tinova_android_mraid.open(url);\r\n" +
                "\t};\r\n\t\r\n" +
                "\tthis.close = function() {\r\n" +
                "\t\tinova_android_mraid.close();\r\n" +
                "\t};\r\n\t\r\n" +
                "\tthis.useCustomClose = function(useCustom) {\r\n" +
                "\t\tinova_android_mraid.useCustomClose(useCustom);\r\n" +
                "\t};\r\n\t\r\n" +
                "\tthis.expand = function() {\r\n" +
                "\t\tvar countArgs = arguments.length;\r\n" +
                "\t\tif (countArgs == 0) {\r\n" +
                "\t\t\tinova_android_mraid.expand();\r\n" +
                "\t\t} else if (countArgs == 1) {\r\n" +
                "\t\t\tif (arguments[0] == undefined || arguments[0].length == 0) {\r\n" +
                "\t\t\t\tinova_android_mraid.expand();\r\n" +
                "\t\t\t} else {\r\n" +
                "\t\t\t\tinova_android_mraid.expand(arguments[0]);\r\n" +
                "\t\t\t}\r\n" +
                "\t\t} else {\r\n" +
                "\t\t\tthisInstance.notifyErrorEventListeners(\"Invalid number of arguments\", \"expand\");\r\n" +
                "\t\t}\r\n" +
                "\t};\r\n\t\r\n" +
                "\tthis.resize = function() {\r\n" +
                "\t\tinova_android_mraid.resize();\r\n" +
                "\t};\r\n\t\r\n" +
                "\tthis.getDefaultPosition = function() {\r\n" +
                "\t\treturn JSON.parse(inova_android_mraid.getDefaultPosition());\r\n" +
                "\t};\r\n\t\r\n" +
                "\tthis.getCurrentPosition = function() {\r\n" +
                "\t\treturn JSON.parse(inova_android_mraid.getCurrentPosition());\r\n" +
                "\t};\r\n\t\r\n" +
                "\tthis.getMaxSize = function() {\r\n" +
                "\t\treturn JSON.parse(inova_android_mraid.getMaxSize());\r\n" +
                "\t};\r\n\t\r\n" +
                "\tthis.getScreenSize = function() {\r\n" +
                "\t\treturn JSON.parse(inova_android_mraid.getScreenSize());\r\n" +
                "\t};\r\n\t\r\n" +
                "\tthis.getExpandProperties = function() {\r\n" +
                "\t\treturn JSON.parse(inova_android_mraid.getExpandProperties());\r\n" +
                "\t};\r\n\t\r\n" +
                "\tthis.setExpandProperties = function(properties) {\r\n" +
                "\t\tinova_android_mraid.setExpandProperties(JSON.stringify(properties));\r\n" +
                "\t};\r\n\t\r\n" +
                "\tthis.getResizeProperties = function() {\r\n" +
                "\t\treturn JSON.parse(inova_android_mraid.getResizeProperties());\r\n" +
                "\t};\r\n\t\r\n" +
                "\tthis.setResizeProperties = function(properties) {\r\n" +
                "\t\tinova_android_mraid.setResizeProperties(JSON.stringify(properties));\r\n" +
                "\t};\r\n\t\r\n" +
                "\tthis.getOrientationProperties = function() {\r\n" +
                "\t\treturn JSON.parse(inova_android_mraid.getOrientationProperties());\r\n" +
                "\t};\r\n\t\r\n" +
                "\tthis.setOrientationProperties = function(properties) {\r\n" +
                "\t\tinova_android_mraid.setOrientationProperties(JSON.stringify(properties));\r\n" +
                "\t};\r\n\t\r\n" +
                "\tthis.supports = function(value) {\r\n" +
                "\t\treturn inova_android_mraid.supports(value);\r\n" +
                "\t};\r\n\t\r\n" +
                "\tthis.storePicture = function(uri) {\r\n" +
                "\t\tinova_android_mraid.storePicture(uri);\r\n" +
                "\t};\r\n\t\r\n" +
                "\tthis.createCalendarEvent = function(parameters) {\r\n" +
                "\t\tinova_android_mraid.createCalendarEvent(JSON.stringify(parameters));\r\n" +
                "\t};\r\n\t\r\n" +
                "\tthis.playVideo = function(uri) {\r\n" +
                "\t\tinova_android_mraid.playVideo(uri);\r\n" +
                "\t};\r\n\t\r\n" +
                "\t/**\r\n" +
                "\t *  @param1 event - string, name of event to listen for\r\n" +
                "\t *  @param2 listener - function to execute\r\n" +
                "\t */\r\n" +
                "\tthis.addEventListener = function(event, listener) {\r\n" +
                "\t\tif (thisInstance.listenerExists(event, listener)) {\r\n" +
                "\t\t\tthisInstance.notifyErrorEventListeners(\"Listener is already registered. Ignoring call.\", \"addEventListener\");\r\n" +
                "\t\t\tinova_android_mraid.onAddEventListener();\r\n" +
                "\t\t\treturn;\r\n" +
                "\t\t}\r\n\t\t\r\n" +
                "\t\tif (thisInstance.eventListeners[event] == undefined) {\r\n" +
                "\t\t\tthisInstance.eventListeners[event] = new Array();\r\n" +
                "\t\t\tthisInstance.eventListenersLength++;\r\n" +
                "\t\t}\r\n\t\t\r\n" +
                "\t\tthisInstance.eventListeners[event].push(listener);\r\n" +
                "\t\tinova_android_mraid.onAddEventListener();\r\n" +
                "\t};\r\n\t\r\n" +
                "\t/**\r\n" +
                "\t * If no listener function is specified, then all functions listening to the event will be removed. \r\n" +
                "\t */\r\n" +
                "\tthis.removeEventListener = function(event, listener) {\r\n" +
                "\t\tif (listener == undefined) {\r\n" +
                "\t\t\tthisInstance.removeAllEventListeners(event);\r\n" +
                "\t\t\tinova_android_mraid.onRemoveEventListener();\r\n" +
                "\t\t\treturn;\r\n" +
                "\t\t}\r\n\t\t\r\n" +
                "\t\tvar arr = thisInstance.eventListeners[event];\r\n" +
                "\t\tif (arr == undefined) {\r\n" +
                "\t\t\tinova_android_mraid.onRemoveEventListener();\r\n" +
                "\t\t\treturn;\r\n" +
                "\t\t}\r\n\t\t\r\n" +
                "\t\tvar removed = false;\r\n" +
                "\t\tfor (var i = 0; i < arr.length; i++) {\r\n" +
                "\t\t\tif (arr[i] === listener) {\r\n" +
                "\t\t\t\tif (arr.length == 1) {\r\n" +
                "\t\t\t\t\tthisInstance.removeAllEventListeners(event);\r\n" +
                "\t\t\t\t} else {\r\n" +
                "\t\t\t\t\tarr.splice(i, 1);\r\n" +
                "\t\t\t\t}\r\n" +
                "\t\t\t\tremoved = true;\r\n" +
                "\t\t\t\tbreak;\r\n" +
                "\t\t\t}\r\n" +
                "\t\t}\r\n\t\t\r\n" +
                "\t\tinova_android_mraid.onRemoveEventListener();\r\n" +
                "\t};\r\n\t\r\n" +
                "\t/**** end of MRAID methods ****/\r\n\t\r\n" +
                "\tthis.removeAllEventListeners = function(event) {\r\n" +
                "\t\tif (thisInstance.eventListeners.hasOwnProperty(event)) {\r\n" +
                "\t\t\tdelete this.eventListeners[event];\r\n" +
                "\t\t\tthisInstance.eventListenersLength--;\r\n" +
                "\t\t}\r\n" +
                "\t};\r\n\t\r\n" +
                "\tthis.listenerExists = function(event, listener) {\r\n" +
                "\t\tvar arr = thisInstance.eventListeners[event];\r\n" +
                "\t\tif (arr === undefined || arr.length == 0) {\r\n" +
                "\t\t\treturn false;\r\n" +
                "\t\t}\r\n\t\t\r\n" +
                "\t\tfor (var i = 0; i < arr.length; i++) {\r\n" +
                "\t\t\tif (arr[i] === listener) {\r\n" +
                "\t\t\t\treturn true;\r\n" +
                "\t\t\t}\r\n" +
                "\t\t}\r\n" +
                "\t};\r\n\t\t\r\n" +
                "\tthis.notifyEventListeners = function(event, callObject) {\r\n" +
                "\t\tvar arr = thisInstance.eventListeners[event];\r\n" +
                "\t\tif (arr === undefined) {\r\n" +
                "\t\t\treturn;\r\n" +
                "\t\t}\r\n\t\t\r\n" +
                "\t\tfor (var i = 0; i < arr.length; i++) {\r\n" +
                "\t\t\tcallObject.call(arr[i]);\r\n" +
                "\t\t}\r\n" +
                "\t};\r\n\t\r\n" +
                "\tthis.notifyReadyEventListeners = function() {\r\n" +
                "\t\tthisInstance.notifyEventListeners(\"ready\", new function() {\r\n" +
                "\t\t\tthis.call = function(ref) {\r\n" +
                "\t\t\t\tref();\r\n" +
                "\t\t\t};\r\n" +
                "\t\t});\r\n" +
                "\t};\r\n\t\r\n" +
                "\tthis.notifyErrorEventListeners = function(message, error) {\r\n" +
                "\t\tthisInstance.notifyEventListeners(\"error\", new function() {\r\n" +
                "\t\t\tthis.call = function(ref) {\r\n" +
                "\t\t\t\tref(message, error);\r\n" +
                "\t\t\t};\r\n" +
                "\t\t});\r\n" +
                "\t};\r\n\t\r\n" +
                "\tthis.notifyStateChangeEventListeners = function(state) {\r\n" +
                "\t\tthisInstance.notifyEventListeners(\"stateChange\", new function() {\r\n" +
                "\t\t\tthis.call = function(ref) {\r\n" +
                "\t\t\t\tref(state);\r\n" +
                "\t\t\t};\r\n" +
                "\t\t});\r\n" +
                "\t};\r\n\t\r\n" +
                "\tthis.notifyViewableChangeEventListeners = function(onScreen) {\r\n" +
                "\t\tthisInstance.notifyEventListeners(\"viewableChange\", new function() {\r\n" +
                "\t\t\tthis.call = function(ref) {\r\n" +
                "\t\t\t\tref(onScreen);\r\n" +
                "\t\t\t};\r\n" +
                "\t\t});\r\n" +
                "\t};\r\n\t\r\n" +
                "\tthis.notifySizeChangeEventListeners = function(width, height) {\r\n" +
                "\t\tthisInstance.notifyEventListeners(\"sizeChange\", new function() {\r\n" +
                "\t\t\tthis.call = function(ref) {\r\n" +
                "\t\t\t\tref(width, height);\r\n" +
                "\t\t\t};\r\n" +
                "\t\t});\r\n" +
                "\t};\r\n" +
                "}\r\n" +
                "var mraid = new MRAIDController();");
        script.append("</script>");
        Logger.logDebug("MRAID injecting javascript");
        // data must not be null, since contains is called on it. Markup containing the exact text
        // <html> gets the script after each literal <head> tag, so such a document without that
        // exact tag loads with no script; anything else is wrapped as a fragment, e.g.
        // <div>ad</div> becomes <!DOCTYPE
        // html><html><head><script>...</script></head><body><div>ad</div></body></html>.
        String adFinalHtml = (data.contains("<html>")) ? data.replace("<head>","<head>"+script.toString()) :
                "<!DOCTYPE html><html><head>" + script.toString() + "</head><body>" + data + "</body></html>";
        // Calls the WebView implementation directly, bypassing this class's override, so no second
        // injection, task cancel or viewability refresh happens here.
        super.loadDataWithBaseURL(baseUrl, adFinalHtml, mimeType, encoding, historyUrl);
    }
	
	private void loadDataRaw(final String baseUrl, final String data, final String mimeType,
			final String encoding, final String historyUrl)
	{
		// Loads the markup as given with no script, so vrvsdk and mraid are undefined in such a
		// page; loadFailed's error page is the one page loaded this way.
		setBaseUrl(baseUrl);
		super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
	}
	
	/**
	 * Load the page with a given expansion URL.
	 * 
	 * @param expandUrl		URL to load the page content from.
	 */
	public void loadExpandUrl(final String expandUrl)
	{
		// A null URL does nothing.
		if (null == expandUrl) return;
		// about:blank is not fetched; it goes through loadDataWithBaseURL with empty data, which
		// also sets lastLoadedData to the empty string and injects the script into an empty body.
		if (expandUrl.equals("about:blank"))
			loadDataWithBaseURL(null, "", "text/html", "UTF-8", null);
		else
		{			
			// Sets baseUrl only if none is set yet; the page itself arrives later through
			// LoadResultListener.
			setBaseUrl(expandUrl);
			startLoadTask(expandUrl);
		}
	}
	
	private void addToHistory(final String url)
	{
		// if the last item equals the url we're adding do not add it again
		final int historySize = history.size();
		
		// A repeat of the newest URL is skipped only while the position is at the newest entry;
		// the same URL arriving after goBack is still recorded.
		if ((historySize > 0) && (historyPosition == (historySize - 1)) &&
            (url.equals(history.get(historySize - 1))))
			return;
		
		// Example: history [A, B, C] at position 0 after two goBack calls, then D finishes: the
		// position becomes 1, which differs from size 3, so indices 2 and 1 are removed, leaving
		// [A], and appending D gives [A, D] at position 1.
		historyPosition++;
		int pos = history.size();
		
		if (historyPosition != pos) // drop every entry after the new position
		{
			pos--;
			while (pos >= historyPosition)
			{
				Logger.logDebug("remove item from history list - pos:" + pos);
				history.remove(pos--);				
			}
		}
		// After the trim the new URL always lands at index historyPosition.
		history.add(url);
	}
	
	@Override public boolean canGoBack()
	{
		// Position 0 is the first page recorded, so there is nothing earlier to return to.
		return (historyPosition > 0);
	}
	
	@Override public boolean canGoForward()
	{
		// True only after goBack has moved the position below the newest entry, because
		// addToHistory drops everything ahead of the position.
		return ((historyPosition + 1) < history.size());
	}
	
	@Override public void goBack()
	{
		// Callers must check canGoBack first: at position 0 the index becomes -1 and history.get
		// throws.
		historyPosition--;
		String url = history.get(historyPosition);
		// Set before the load starts so the matching onPageFinished skips addToHistory and clears
		// the flag.
		navigatingHistory = true;
		// Entry 0 is rebuilt from lastLoadedData and baseUrl rather than loaded from its recorded
		// URL; going through the override also cancels any fetch and refreshes viewability.
		if (historyPosition == 0)
		{
			Logger.logDebug("goBack to pos:" + historyPosition + " - show currentad_html");
			loadDataWithBaseURL(baseUrl, lastLoadedData, "text/html", "utf-8", baseUrl);
		}
		else
		{
			Logger.logDebug("goBack to pos:" + historyPosition + " url:" + url);
			loadUrl(url);			
		}
	}
	
	@Override public void goForward()
	{
		// Callers must check canGoForward first; past the newest entry history.get throws.
		historyPosition++;
		String url = history.get(historyPosition);
		navigatingHistory = true;
		if (historyPosition == 0)
		{
			Logger.logDebug("goForward to pos:" + historyPosition + " - show currentad_html");
			loadDataWithBaseURL(baseUrl, lastLoadedData, "text/html", "utf-8", baseUrl);
		}
		else
		{
			Logger.logDebug("goForward to pos:" + historyPosition + " url:" + url);
			loadUrl(url);			
		}
	}
	
	@Override public WebViewClient getWebViewClient()
	{
		// Returns the client stored by onSetWebViewClientEx, or null before one is set or after it
		// has been garbage collected, since it is held only weakly.
		return webViewClientRef.get();
	}
	
	@Override protected void onSetWebViewClientEx(WebViewClient webViewClient)
	{
		super.onSetWebViewClientEx(webViewClient);
		webViewClientRef = new WeakReference<WebViewClient>(webViewClient);
		// The cast requires each client passed here to be an AdWebViewClient; any other
		// WebViewClient type throws ClassCastException.
		AdWebViewClient client = (AdWebViewClient)webViewClient;
		// Registers this view weakly as the client's page-finished listener, which is how
		// onPageFinished and so the history receive events.
		client.setPageFinishedListener(new WeakReference<AdWebViewClient.PageFinishedListener>(this));
	}
	
	//////////////////
	//
	// AdWebViewClient.PageFinishedListener implementation
	//
	//////////////////
	
	@Override public void onPageFinished(WebView view, final String url)
	{		
		// A page finished outside history navigation is recorded; one started by goBack or
		// goForward only resets the flag, so each history move skips exactly one report.
		if (!navigatingHistory) addToHistory(url);
		else navigatingHistory = false;
	}
	
	//////////////////
	//
	// subclassed View implementation
	//
	//////////////////
	
	@Override protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		
		// The listener is held weakly; once it is collected, size changes are no longer forwarded.
		OnSizeChangeListener listener = sizeChangeListenerRef.get();
		if (null != listener) listener.onWebViewSizeChanged(w, h, oldw, oldh);
	}
	
	public void setOnSizeChangeListener(WeakReference<OnSizeChangeListener> sizeChangeListenerRef)
	{
		// The reference itself must not be null, since onSizeChanged calls get on it; pass a
		// WeakReference to null to clear the listener.
		this.sizeChangeListenerRef = sizeChangeListenerRef;
	}
	
	public void setBackgroundTransparent()
	{
		setBackgroundColor(Color.TRANSPARENT);
	}
	
	//////////////////
	//
	// Viewability (IAS AVID, Moat)
	//
	//////////////////

	/**
	 * Supplies views that should be registered as friendly obstructions with the IAS session.
	 */
	public interface VideoWebViewAvidListener {
		/**
		 * Called by initIas on each new session; null references and cleared entries are skipped,
		 * and each live view is registered as a friendly obstruction.
		 */
		List<WeakReference<View>> onRequireFriendlyViews();
	}

	/**
	 * Text shown in the red-bordered overlay built by setUpSampleKeyword.
	 */
	private static final String SAMPLE_KEYWORD = "TEST KEYWORD";

	/**
	 * Overlay frame covering the view, created once and registered as a friendly obstruction
	 * together with keywordView.
	 */
	private FrameLayout friendlyFrame;
	private TextView keywordView;
	/**
	 * interstitial and splashAd are kept mutually exclusive by their setters; an interstitial
	 * starts Moat in setActivityContext, and splashAd stops the IAS and Moat methods from creating
	 * or registering anything.
	 */
	private boolean interstitial = false;
	private boolean splashAd = false;
	private boolean sampleKeywordEnabled = false;
	/**
	 * Both flags come from the configuration in setUpViewability and stay false if it could not be
	 * loaded.
	 */
	private boolean iasEnabled = false;
	private boolean moatEnabled = false;
	/**
	 * Created once per view with the SDK version and reused for every session that initIas starts.
	 */
	private ExternalAvidAdSessionContext avidContext;
	/**
	 * At most one session is live: initIas ends the previous one before starting another, and
	 * destroy ends and clears it.
	 */
	private AvidDisplayAdSession avidSession;
	/**
	 * Read only when initIas starts a session, so views it supplies later reach the session only
	 * when a new one is started.
	 */
	private VideoWebViewAvidListener avidListener;

	private void setUpViewability() {
		// loadConfiguration returns null on any reflection failure, which leaves both flags false.
		Configuration configuration = loadConfiguration(getContext());
		if (configuration != null) {
			ViewabilityConfig viewabilityConfig = configuration.getViewabilityConfig();
			iasEnabled = viewabilityConfig.isIas();
			moatEnabled = viewabilityConfig.isMoat();
		}
		// From API 17, media in the ad may start playing without a user gesture.
		if (Build.VERSION.SDK_INT >= 17) {
			getSettings().setMediaPlaybackRequiresUserGesture(false);
		}
		avidContext = new ExternalAvidAdSessionContext(VerveAdSDK.sdkVersion(), false);
		// At construction sampleKeywordEnabled is still false, so this call adds no overlay;
		// setIsSampleKeyword(true) builds it later.
		setUpSampleKeyword();
	}

	public void setAvidListener(VideoWebViewAvidListener listener) {
		avidListener = listener;
	}

	/** Registers the expanded activity with the viewability session. */
	public void onExpand(Activity activity) {
		// Registers this view with the expanded activity; does nothing for splash ads or before a
		// session exists.
		if (iasEnabled && !splashAd && avidSession != null) {
			avidSession.registerAdView(this, activity);
		}
	}

	/** Registers the host activity again after an expanded view closed. */
	public void onCollapse() {
		if (iasEnabled && !splashAd && avidSession != null) {
			// The host context must be an Activity for this cast to succeed.
			avidSession.registerAdView(this, (Activity) getActivityContext());
		}
	}

	public void initIas(Activity hostActivity) {
		if (iasEnabled && !splashAd) {
			// hostActivity must not be null here, since its class name is read for the log.
			AdSdkLogger.logDebug("Ias binding to activity: " + hostActivity.getClass().getName());
			if (avidSession != null) {
				// Ending the previous session before replacing it keeps a single session tracking
				// this view.
				avidSession.endSession();
			}
			avidSession = AvidAdSessionManager.startAvidDisplayAdSession(getContext(), avidContext);
			avidSession.registerAdView(this, hostActivity);
			if (avidListener != null) {
				// The listener's views, then the overlay frame and keyword text if built, are
				// registered as friendly obstructions on the new session.
				for (WeakReference<View> view : avidListener.onRequireFriendlyViews()) {
					if (view != null && view.get() != null) {
						avidSession.registerFriendlyObstruction(view.get());
					}
				}
			}
			if (friendlyFrame != null) {
				avidSession.registerFriendlyObstruction(friendlyFrame);
			}
			if (keywordView != null) {
				avidSession.registerFriendlyObstruction(keywordView);
			}
		}
	}

	public void initMoat(Activity activity) {
		if (moatEnabled && !splashAd && activity != null) {
			// Each call builds a tracker for this view through MoatFactory and starts it; the
			// value returned by track is only logged.
			AdSdkLogger.logDebug("MOAT tracking: " + MoatFactory.create(activity).createWebAdTracker(this).track());
		}
	}

	/** Sets the host activity and rebinds viewability tracking to it. */
	@Override
	public void setActivityContext(Activity activityContext) {
		// After the superclass stores the activity, the AVID session is rebound to it or started
		// if none exists.
		super.setActivityContext(activityContext);
		refreshIasSession();
		// Interstitials start Moat here, once the activity is known, because loadDataWithBaseURL
		// skips them; for splash ads initMoat itself does nothing.
		if (interstitial || splashAd) {
			initMoat(activityContext);
		}
	}

	public void setIsInterstitial() {
		// Clearing the other flag keeps the two kinds exclusive; whichever setter runs last wins.
		interstitial = true;
		splashAd = false;
	}

	public void setIsSplashAd() {
		splashAd = true;
		interstitial = false;
	}

	public void setIsSampleKeyword(boolean isSampleKeyword) {
		sampleKeywordEnabled = isSampleKeyword;
		// Passing true builds and registers the overlay the first time; a later true while the
		// frame exists hides it with GONE, and false leaves whatever is already shown unchanged.
		if (isSampleKeyword) {
			setUpSampleKeyword();
		}
	}

	public void registerFriendlyView(View view) {
		// Does nothing until a session exists, and views passed earlier are not kept for later
		// sessions.
		if (iasEnabled && !splashAd && avidSession != null) {
			avidSession.registerFriendlyObstruction(view);
		}
	}

	public boolean isIasInitialized() {
		// True from the moment initIas starts a session until destroy clears it.
		return avidSession != null;
	}

	private void refreshIasSession() {
		if (iasEnabled && !splashAd) {
			// An existing session only gets the current activity registered again; a new one is
			// started only when none exists.
			if (avidSession != null) {
				avidSession.registerAdView(this, (Activity) getActivityContext());
			} else {
				initIas((Activity) getActivityContext());
			}
		}
	}

	@SuppressLint("NewApi")
	private void configureDrawing() {
		// All three settings below need API 21.
		if (Build.VERSION.SDK_INT >= 21) {
			// Makes the WebView draw the whole document, not only the visible part, so a capture
			// of the view includes content off screen.
			enableSlowWholeDocumentDraw();
			// Lets an HTTPS page load HTTP subresources.
			getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
			// Third-party cookies are accepted for this WebView.
			CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);
		}
	}

	private void setUpSampleKeyword() {
		// Runs only while sampleKeywordEnabled is true.
		if (sampleKeywordEnabled) {
			if (friendlyFrame == null) {
				GradientDrawable background = new GradientDrawable();
				background.setColor(Color.TRANSPARENT);
				// The border is 2 dip wide, converted to pixels for the drawable.
				background.setStroke(Utils.pixFromDip(getContext(), 2), Color.RED);
				friendlyFrame = new FrameLayout(getContext());
				friendlyFrame.setBackground(background);
				keywordView = new TextView(getContext());
				FrameLayout.LayoutParams keywordLayoutParams = new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
				keywordView.setLayoutParams(keywordLayoutParams);
				keywordView.setText(SAMPLE_KEYWORD);
				keywordView.setTextColor(Color.RED);
				friendlyFrame.addView(keywordView);
				// The frame fills the view as a child laid over the ad content, with the keyword
				// text centered in it.
				addView(friendlyFrame, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT, Gravity.TOP));
				invalidate();
			} else {
				friendlyFrame.setVisibility(GONE);
			}
			// Both overlay views are offered to the AVID session; before a session exists these
			// calls do nothing, and initIas registers them when it starts one.
			registerFriendlyView(friendlyFrame);
			registerFriendlyView(keywordView);
		}
	}

	private static Configuration loadConfiguration(Context context) {
		try {
			// Looks up the gopzzs(Context) method declared on VerveAdSDK and invokes it with a
			// null target, as for a static method; setAccessible allows the call even when that
			// method is not public.
			Method method = VerveAdSDK.class.getDeclaredMethod("gopzzs", Context.class);
			method.setAccessible(true);
			return (Configuration) method.invoke(null, context);
		} catch (Exception e) {
			AdSdkLogger.logDebug("error: " + e.getMessage());
		}
		return null;
	}

	//////////////////
	//
	// private AdWebViewLoadTask.LoadTaskListener implementation
	//
	//////////////////
	
	private class LoadResultListener implements AdWebViewLoadTask.LoadTaskListener
	{	
		/**
		 * Called when the expansion URL has been fetched; loads the fetched HTML
		 * with the injected script.
		 * 
		 * @param url    URL that was fetched.
		 * @param result HTML data loaded from the URL.
		 */
		@Override public void loadSuccesfull(String url, String result)
		{
			// pass on the result to proper load
			lastLoadedData = result;
			// The fetched URL serves as base and history URL, though setBaseUrl keeps any earlier
			// base; calling the injecting loader directly skips loadDataWithBaseURL, so no task
			// cancel or viewability refresh runs, and the replaced lastLoadedData means a later
			// return to entry 0 shows this fetched page.
			loadDataWithInjectedScript(url, result, "text/html", "UTF-8", url);
		}
		
		/**
		 * Called when the expansion URL could not be fetched; shows a
		 * "Webpage not available" page.
		 */
		@Override public void loadFailed(String url)
		{
			// The URL goes through Html.fromHtml, which strips markup and decodes entities, and
			// then htmlEncode, so it appears as plain text in both the link and the message; every
			// ###URL### placeholder is replaced.
			String errorPage = "<!DOCTYPE html>\r\n<html>\r\n<head>\r\n\t<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\">\r\n\t<title>Webpage not available</title>\r\n\t<style type=\"text/css\">\r\n\t\tbody { margin-top: 0px; padding-top: 0px; }\r\n\t\th2   { margin-top: 5px; padding-top: 0px; }\r\n\t</style>\r\n</head>\r\n<body>\r\n\t<h2>Webpage not available</h2>\r\n\t<p>The webpage at <a href=\"###URL###\">###URL###</a> might be temporarily down or it may have moved permanently to a new web address.</p>\r\n\t<p><b>Suggestions:</b></p>\r\n\t<ul>\r\n\t\t<li>Make sure you have a data connection</li>\r\n\t\t<li>Reload this webpage later</li>\r\n\t\t<li>Check the address you entered</li>\r\n\t</ul>\r\n</body>\r\n</html>"
					.replace("###URL###", TextUtils.htmlEncode(Html.fromHtml(url).toString()));
			// Loaded without the script and with a null base URL; setBaseUrl ignores null, so
			// baseUrl is unchanged.
			loadDataRaw(null, errorPage, "text/html", "UTF-8", null);
		}
	}
}
