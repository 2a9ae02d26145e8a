package com.garrotor.advert.internal;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.lang.ref.WeakReference;

import si.garratia.inuit.android.ui.webvideo.VideoWebViewClient;

/**
 * The web view client of an ad: when the ad's page has loaded it moves the MRAID state on (loading to default, or
 * to expanded in the expanded view) and tells the bridge the ad is ready; a request for mraid.js marks the ad as an
 * MRAID ad (the SDK injects the MRAID script itself).
 */
public class AdWebViewClient extends VideoWebViewClient {

    /** Hears that a page finished loading. */
    public interface PageFinishedListener {
        void onPageFinished(WebView view, String url);
    }

    private final MRAIDBridge mraidBridge;
    private WeakReference<PageFinishedListener> pageFinishedListenerRef = new WeakReference<PageFinishedListener>(null);

    public AdWebViewClient(MRAIDBridge mraidBridge) {
        this.mraidBridge = mraidBridge;
    }

    public void setPageFinishedListener(WeakReference<PageFinishedListener> listener) {
        pageFinishedListenerRef = listener;
    }

    /** The MRAID state the ad is in once its page has loaded. */
    public MRAIDBridge.InternalState getMraidLoadedState() {
        return MRAIDBridge.InternalState.DEFAULT;
    }

    /**
     * Handles a URL the ad navigates to (a click).
     *
     * @return true when the URL was handled and the web view shall not load it
     */
    public boolean overrideUrlLoading(WebView view, String url) {
        return false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        PageFinishedListener listener = pageFinishedListenerRef.get();
        if (listener != null) {
            listener.onPageFinished(view, url);
        }
        if (mraidBridge != null) {
            MRAIDBridge.InternalState state = mraidBridge.getStateType();
            if (state == MRAIDBridge.InternalState.LOADING || state == MRAIDBridge.InternalState.EXPANDED_WEBVIEW_LOADING) {
                mraidBridge.setStateAndNotify(getMraidLoadedState());
                mraidBridge.onReady();
            }
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        if (mraidBridge != null && url != null && url.endsWith("mraid.js")) {
            mraidBridge.onMraidJsRequested();
            return new WebResourceResponse("text/javascript", "UTF-8", new ByteArrayInputStream(new byte[0]));
        }
        return super.shouldInterceptRequest(view, url);
    }
}
