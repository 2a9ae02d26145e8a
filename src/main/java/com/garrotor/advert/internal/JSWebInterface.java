package com.garrotor.advert.internal;

import android.webkit.JavascriptInterface;

/**
 * javascript interface that is used to communicate between JS functions on the HTML content
 * and the containing Android app/webview
 */
public class JSWebInterface {
    /**
     * May be null, in which case every bridge call is ignored.
     */
    private final OnImageSizeKnown callback;

    public JSWebInterface(OnImageSizeKnown callback) {
        this.callback = callback;
    }

    /**
     * Only methods annotated this way are callable from page JS. They run on a WebView bridge
     * thread, not the UI thread.
     */
    @JavascriptInterface
    public void onImageSizeKnown(String imgRectInJson) {
        if(callback != null) {
            callback.onImageSizeKnown(imgRectInJson);
        }
    }

    @JavascriptInterface
    public void onAnimationTick(int heightPx, boolean isExpand) {
        if(callback != null) {
            callback.onAnimationTick(heightPx, isExpand);
        }
    }

    @JavascriptInterface
    public void onExpand() {
        if(callback != null) {
            callback.onExpand();
        }
    }

    /**
     * listen to custom events
     */
    public interface OnImageSizeKnown {
        void onImageSizeKnown(String imgRectInJson);
        void onAnimationTick(int heightPx, boolean isExpand);
        void onExpand();
    }
}
