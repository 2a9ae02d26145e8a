/*
 * Stand-in for the Moat analytics SDK (com.moat.analytics.mobile), which no registry serves: tracks one web view;
 * track() starts tracking once (nothing is measured or sent) and says whether it started. Called members only.
 */
package com.moat.analytics.mobile.vrv;

import android.webkit.WebView;

public class WebAdTracker {
    private final WebView webView;
    private boolean tracking;

    WebAdTracker(WebView webView) {
        this.webView = webView;
    }

    public boolean track() {
        if (tracking || webView == null) {
            return false;
        }
        tracking = true;
        return true;
    }
}
