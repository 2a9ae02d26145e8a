/*
 * Stands between the WebView's JavaScript and an MRAID implementation, forwarding each call to the
 * delegate. Calls that trigger actions (expand, resize, open, the setters, storePicture,
 * createCalendarEvent, playVideo, useCustomClose) must first pass canCall, which limits them
 * within a one-second window. Getters and the event-listener hooks are never limited. Every method
 * except close marks the first MRAID call, and that notifies the listener once on the main thread.
 */
package com.garrotor.advert.internal;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.garrotor.advert.MRAIDJavascriptInterface;

/**
 * A proxy class between the MRAID Javascript calls and its implementation; it prevents MRAID calls from being performed too often
 */
public class MRAIDJavascriptCallsProxy implements MRAIDJavascriptInterface {

    public interface MRAIDFirstCallListener {
        void onMraidFirstCall();
    }

    /**
     * Because canCall increments the count before comparing, only 24 calls get through in each
     * window.
     */
    private static final short MAX_CALLS_PER_SECOND = 25;

    private int callCount = 0;
    /**
     * Start time of the current one-second window; the first call after a full second resets it to
     * that call's time.
     */
    private long windowStartMillis = 0;
    private final MRAIDJavascriptInterface delegate;
    /**
     * Cleared by the first call, so the listener fires at most once per proxy.
     */
    private boolean firstCallPending = true;
    private MRAIDFirstCallListener firstCallListener;

    public MRAIDJavascriptCallsProxy(MRAIDJavascriptInterface mraidImpl) {
        delegate = mraidImpl;
    }

    public void setFirstCallListener(MRAIDFirstCallListener listener) {
        firstCallListener = listener;
    }

    /**
     * Decides whether the MRAID call can be performed, on the basis of the maximal number of calls per second allowed.
     *
     * @return true if the call can be performed
     */
    private boolean canCall() {
        long now = System.currentTimeMillis();

        // Windows are not aligned to clock seconds. With windowStartMillis=0, a call at 5000 ms
        // starts a new window, and calls up to 5999 ms count against it.
        if (now - windowStartMillis >= 1000) {
            windowStartMillis = now;
            callCount = 0;
        }

        // Rejected calls are counted too, so a burst stays blocked until the window expires.
        callCount++;

        // Calls 1 to 24 in a window return true; the 25th and later return false.
        if (callCount < MAX_CALLS_PER_SECOND) {
            return true;
        } else {
            Logger.logDebug("MRAID ignoring call (too many calls per second!)");
            return false;
        }
    }

    private void onMethodCalled() {
        if (firstCallPending) {
            // The flag is cleared even when no listener is set, so a listener registered after the
            // first call is never notified.
            firstCallPending = false;
            if (firstCallListener != null) {
                // The listener is copied into a final local, so a later setFirstCallListener does
                // not change which listener the posted Runnable calls.
                final MRAIDFirstCallListener listener = firstCallListener;
                // The callback is posted to the main looper so it runs on the UI thread, whatever
                // thread delivered the JavaScript call.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onMraidFirstCall();
                    }
                });
            }
        }
    }

    @JavascriptInterface
    @Override
    public String getState() {
        onMethodCalled();
        return delegate.getState();
    }

    @JavascriptInterface
    @Override
    public String getVersion() {
        onMethodCalled();
        return delegate.getVersion();
    }

    @JavascriptInterface
    @Override
    public String getPlacementType() {
        onMethodCalled();
        return delegate.getPlacementType();
    }

    @JavascriptInterface
    @Override
    public void useCustomClose(boolean useCustomClose) {
        // A rejected call neither reaches the delegate nor counts as the first call.
        if (canCall()) {
            onMethodCalled();
            delegate.useCustomClose(useCustomClose);
        }
    }

    @JavascriptInterface
    @Override
    public void expand() {
        if (canCall()) {
            onMethodCalled();
            delegate.expand();
        }
    }

    @JavascriptInterface
    @Override
    public void expand(String url) {
        if (canCall()) {
            onMethodCalled();
            delegate.expand(url);
        }
    }

    @JavascriptInterface
    @Override
    public void resize() {
        if (canCall()) {
            onMethodCalled();
            delegate.resize();
        }
    }

    @JavascriptInterface
    @Override
    public void setResizeProperties(String jsonObject) {
        if (canCall()) {
            onMethodCalled();
            delegate.setResizeProperties(jsonObject);
        }
    }

    @JavascriptInterface
    @Override
    public String getResizeProperties() {
        onMethodCalled();
        return delegate.getResizeProperties();
    }

    @JavascriptInterface
    @Override
    public void close() {
        // not rate-limited, so close() always reaches the implementation
        delegate.close();
    }

    @JavascriptInterface
    @Override
    public boolean isViewable() {
        onMethodCalled();
        return delegate.isViewable();
    }

    @JavascriptInterface
    @Override
    public void open(String url) {
        if (canCall()) {
            onMethodCalled();
            delegate.open(url);
        }
    }

    @JavascriptInterface
    @Override
    public void setExpandProperties(String jsonObject) {
        if (canCall()) {
            onMethodCalled();
            delegate.setExpandProperties(jsonObject);
        }
    }

    @JavascriptInterface
    @Override
    public String getExpandProperties() {
        onMethodCalled();
        return delegate.getExpandProperties();
    }

    @JavascriptInterface
    @Override
    public void setOrientationProperties(String jsonObject) {
        if (canCall()) {
            onMethodCalled();
            delegate.setOrientationProperties(jsonObject);
        }
    }

    @JavascriptInterface
    @Override
    public String getOrientationProperties() {
        onMethodCalled();
        return delegate.getOrientationProperties();
    }

    @JavascriptInterface
    @Override
    public String getMaxSize() {
        onMethodCalled();
        return delegate.getMaxSize();
    }

    @JavascriptInterface
    @Override
    public String getScreenSize() {
        onMethodCalled();
        return delegate.getScreenSize();
    }

    @JavascriptInterface
    @Override
    public String getCurrentPosition() {
        onMethodCalled();
        return delegate.getCurrentPosition();
    }

    @JavascriptInterface
    @Override
    public String getDefaultPosition() {
        onMethodCalled();
        return delegate.getDefaultPosition();
    }

    @JavascriptInterface
    @Override
    public boolean supports(String feature) {
        onMethodCalled();
        return delegate.supports(feature);
    }

    @JavascriptInterface
    @Override
    public void storePicture(String url) {
        if (canCall()) {
            onMethodCalled();
            delegate.storePicture(url);
        }
    }

    @JavascriptInterface
    @Override
    public void createCalendarEvent(String jsonObject) {
        if (canCall()) {
            onMethodCalled();
            delegate.createCalendarEvent(jsonObject);
        }
    }

    @JavascriptInterface
    @Override
    public void playVideo(String url) {
        if (canCall()) {
            onMethodCalled();
            delegate.playVideo(url);
        }
    }

    @JavascriptInterface
    @Override
    public void onAddEventListener() {
        // Nothing is forwarded; the call only counts toward the first-call notification.
        onMethodCalled();
    }

    @JavascriptInterface
    @Override
    public void onRemoveEventListener() {
        onMethodCalled();
    }
}
