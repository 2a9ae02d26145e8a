/*
 * A WebView that runs VerveUtils.handleLollipopWebViewChanges on itself in each of its three
 * constructors, so the adjustment applies whether the view is built in code or inflated from a
 * layout.
 */
package com.garrotor.droid.journalcourier.common;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.garrotor.droid.journalcourier.v2.VerveUtils;

public class BadgeWebView extends WebView {
    public BadgeWebView(Context context) {
        super(context);
        VerveUtils.handleLollipopWebViewChanges(this);
    }

    public BadgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        VerveUtils.handleLollipopWebViewChanges(this);
    }

    public BadgeWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        VerveUtils.handleLollipopWebViewChanges(this);
    }
}
