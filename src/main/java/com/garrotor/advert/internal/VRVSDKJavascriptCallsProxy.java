/*
 * Wraps another VRVSDKJavascriptInterface and forwards each call only while a per-second budget
 * allows it. A refused call never reaches the delegate, so this proxy does not invoke its JS
 * callback either. Ordinary calls are checked by canCall and sendScrollDataEvent by
 * canCallCallback. Both checks share one counter and one window start, so scroll events and all
 * other calls draw from the same one-second budget.
 */
package com.garrotor.advert.internal;

import android.webkit.JavascriptInterface;

import com.garrotor.advert.VRVSDKJavascriptInterface;

/**
 * Limits the calls (to at most MAX_CALLS_PER_SECOND) to the delegate
 */
public class VRVSDKJavascriptCallsProxy implements VRVSDKJavascriptInterface{

    /**
     * The count is incremented before the strict comparison, so at most 24 ordinary calls pass per
     * window and the 25th is refused.
     */
    private static final short MAX_CALLS_PER_SECOND = 25;
    /**
     * The same rule lets at most 59 scroll events pass per window, and each one also uses up the
     * counter that ordinary calls check.
     */
    private static final short MAX_CALLBACKS_PER_SECOND = 60;

    private final VRVSDKJavascriptInterface delegate;

    /** How many functions calls per second has been made so far */
    private int callCount = 0;

    /** Start of the measurement window */
    private long windowStartMillis = 0;

    public VRVSDKJavascriptCallsProxy(VRVSDKJavascriptInterface delegate) {
        super();
        this.delegate = delegate;
    }

    /**
     * A new window opens once at least 1000 ms have passed since windowStartMillis, and because
     * that starts at 0 the first call always opens one. Refused calls still increment callCount,
     * so calls stay blocked until the window expires.
     */
    private boolean canCall() {
        long currentTime = System.currentTimeMillis();

        //Reset window and count
        if (currentTime - windowStartMillis >= 1000) {
            windowStartMillis = currentTime;
            callCount = 0;
        }

        callCount++;
        boolean result = callCount < MAX_CALLS_PER_SECOND;

        if (!result) {
            Logger.logDebug("VRVSDK ignoring call (too many calls per second!)");
        }

        return result;
    }

    /*
     * A separate method for the callbacks is needed to increase the frequency but stay on the safe side with the other calls
     */
    private boolean canCallCallback() {
    	 // Example: 30 scroll events in one window leave callCount at 30, so every following
    	 // canCall in that window returns false (31 is not below 25). Further scroll events still
    	 // pass until the count reaches 60.
    	 long currentTime = System.currentTimeMillis();

         //Reset window and count
         if (currentTime - windowStartMillis >= 1000) {
             windowStartMillis = currentTime;
             callCount = 0;
         }

         callCount++;
         boolean result = callCount < MAX_CALLBACKS_PER_SECOND;

         if (!result) {
             Logger.logDebug("VRVSDK ignoring call (too many calls per second!)");
         }

         return result;
    }

    @Override
    @JavascriptInterface
    public void canOpen(String url, String js_callback) {

        if (canCall()) {
            delegate.canOpen(url,js_callback);
        }

    }

    @Override
    @JavascriptInterface
    public void share(String service, String text, String url, String imageUrl, String js_callback) {

        if (canCall()) {
            delegate.share(service,text,url,imageUrl,js_callback);
        }

    }

    @Override
    @JavascriptInterface
    public void scheduleLocalNotification(String text, String date, String js_callback) {

        if (canCall()) {
            delegate.scheduleLocalNotification(text,date,js_callback);
        }

    }

    @Override
    @JavascriptInterface
    public void setWindowTransparent(String js_callback) {

        if (canCall()) {
            delegate.setWindowTransparent(js_callback);
        }

    }

    @Override
    @JavascriptInterface
    public void onSubscribeScrollDataListener(String js_callback) {

        if (canCall()) {
            delegate.onSubscribeScrollDataListener(js_callback);
        }

    }

    @Override
    @JavascriptInterface
    public void onUnsubscribeScrollDataListener(String js_callback) {

        if (canCall()) {
            delegate.onUnsubscribeScrollDataListener(js_callback);
        }

    }

    @Override
    @JavascriptInterface
    public void sendScrollDataEvent(String jsonObject) {
        if (canCallCallback()) {
            delegate.sendScrollDataEvent(jsonObject);
        }

    }

	@Override
	@JavascriptInterface
	public void getMediaPlaybackRequiresUserAction(String jsCallback) {
		  if (canCall()) {
	          delegate.getMediaPlaybackRequiresUserAction(jsCallback);
	      }
		
	}
	
	@Override
	@JavascriptInterface
	public void setTouchIgnoreZones(String json, String js_callback) {
		  if (canCall()) {
	          delegate.setTouchIgnoreZones(json, js_callback);
	      }		
	}

	@Override
	@JavascriptInterface
	public void getDeviceAttributes(String jsCallback) {
		 if (canCall()) {
	          delegate.getDeviceAttributes(jsCallback);
	      }		
		
	}

	@Override
	@JavascriptInterface
	public void subscribeDeviceAttributesListener(String js_callback) {
		 if (canCall()) {
	          delegate.subscribeDeviceAttributesListener(js_callback);
	      }		
		
	}

	@Override
	@JavascriptInterface
	public void unsubscribeDeviceAttributesListener(String js_callback) {
		 if (canCall()) {
	          delegate.unsubscribeDeviceAttributesListener(js_callback);
	      }		
		
	}

	@Override
	public void handleDownload(String service, String text, String url, String imageUrl,
			String js_callback) {
        if (canCall()) {
            delegate.handleDownload(service,text,url,imageUrl,js_callback);
        }		
	}

	@Override
	public void runShareIntent(String service, String text, String url, String imageSdFullPath,
			String js_callback) {
        if (canCall()) {
            delegate.runShareIntent(service,text,url,imageSdFullPath,js_callback);
        }		
	}

	

}
