package com.garrotor.droid.journalcourier.v2.detailshandling;

import android.webkit.JavascriptInterface;

/**
 *   Interface to implement interfacing between Java and Javascript.
 */
public interface JSWebInterface {

    /**
     * Page script can call this once the object is added to a WebView. WebView calls it off the
     * main thread.
     */
    @JavascriptInterface
    void onImageSizeKnown(String imgRectInJson);
}
