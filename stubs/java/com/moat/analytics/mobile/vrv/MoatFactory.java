/*
 * Stand-in for the Moat analytics SDK (com.moat.analytics.mobile), which no registry serves: makes web ad trackers.
 * Called members only.
 */
package com.moat.analytics.mobile.vrv;

import android.app.Activity;
import android.webkit.WebView;

public class MoatFactory {
    private MoatFactory() {
    }

    public static MoatFactory create(Activity activity) {
        return new MoatFactory();
    }

    public WebAdTracker createWebAdTracker(WebView webView) {
        return new WebAdTracker(webView);
    }
}
