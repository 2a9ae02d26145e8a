package com.garrotor.advert.internal;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.garrotor.advert.AdView;
import com.garrotor.advert.internal.urlhandling.BrowserUrlOpener;
import com.garrotor.advert.internal.urlhandling.SMSUrlOpener;
import com.garrotor.advert.internal.urlhandling.TelUrlOpener;
import com.garrotor.advert.internal.urlhandling.UrlHandler;

import java.lang.ref.WeakReference;

/**
 * The expanded state of an MRAID ad (mraid.expand): fullscreen, with a close region. Without a URL the ad's own
 * web view moves here and goes back to its ad view on close; with a URL a second web view loads it, driven by the
 * same MRAID bridge.
 */
public class ExpandedAdActivity extends AdActivityBase implements MRAIDBridge.MraidHandler {

    /** What {@link com.garrotor.advert.AdView#expand(String)} hands over. */
    public static class ExpandedAdActivityData {
        final MRAIDBridge bridge;
        final String url;
        final AdWebView webView;
        final ExpandedAdClickListenerObserver clickObserver;

        public ExpandedAdActivityData(MRAIDBridge bridge, String url, AdWebView webView,
                                      ExpandedAdClickListenerObserver clickObserver) {
            this.bridge = bridge;
            this.url = url;
            this.webView = webView;
            this.clickObserver = clickObserver;
        }
    }

    private MRAIDBridge bridge;
    private AdWebView webView;
    private boolean ownWebView;
    private AdWebView originalContainer;
    private ViewGroup originalParent;
    private ViewGroup.LayoutParams originalLayoutParams;
    private CloseControl closeControl;
    private OrientationHandlerInterface orientationHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Activity activity = getActivity();
        Object data = getIntentData();
        if (!(data instanceof ExpandedAdActivityData)) {
            activity.finish();
            return;
        }
        final ExpandedAdActivityData expandData = (ExpandedAdActivityData) data;
        bridge = expandData.bridge;
        originalContainer = bridge.getContainer();
        FrameLayout container = new FrameLayout(activity);
        if (expandData.url == null && expandData.webView != null) {
            webView = expandData.webView;
            ViewParent parent = webView.getParent();
            if (parent instanceof ViewGroup) {
                originalParent = (ViewGroup) parent;
                originalLayoutParams = webView.getLayoutParams();
                originalParent.removeView(webView);
            }
        } else {
            ownWebView = true;
            webView = new AdWebView(activity);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebChromeClient(new AdWebChromeClient(webView));
            webView.setWebViewClient(new AdWebViewClient(bridge) {
                @Override
                public MRAIDBridge.InternalState getMraidLoadedState() {
                    return MRAIDBridge.InternalState.EXPANDED;
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return overrideUrlLoading(view, url);
                }

                @Override
                public boolean overrideUrlLoading(WebView view, String url) {
                    if (expandData.clickObserver != null && expandData.clickObserver.getListener() != null
                            && expandData.clickObserver.getListener().onAdClicked(null, Uri.parse(url))) {
                        return true;
                    }
                    UrlHandler urlHandler = new UrlHandler();
                    urlHandler.addUrlOpener(new SMSUrlOpener(activity, null));
                    urlHandler.addUrlOpener(new TelUrlOpener(activity, null));
                    urlHandler.addUrlOpener(new BrowserUrlOpener(activity, null));
                    return urlHandler.handleUrl(url);
                }
            });
            bridge.setContainer(webView);
            bridge.initJavascriptInterface(webView);
            bridge.setState(MRAIDBridge.InternalState.EXPANDED_WEBVIEW_LOADING);
            webView.loadExpandUrl(expandData.url);
        }
        container.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        closeControl = new CloseControl(activity, "top-right", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bridge.close();
            }
        }, !bridge.getUseCustomClose());
        container.addView(closeControl);
        activity.setContentView(container);
        webView.setActivityContext(activity);
        webView.onExpand(activity);
        bridge.setMraidHandler(this);
        orientationHandler = new MRAIDOrientationHandler(activity, bridge);
    }

    @Override
    public OrientationHandlerInterface getOrientationHandler() {
        return orientationHandler != null ? orientationHandler : super.getOrientationHandler();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && bridge != null) {
            bridge.close();
            return true;
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (bridge == null) {
            return;
        }
        if (bridge.getStateType() == MRAIDBridge.InternalState.EXPANDED
                || bridge.getStateType() == MRAIDBridge.InternalState.EXPANDED_WEBVIEW_LOADING) {
            // the activity went away without mraid.close(): close the ad too
            bridge.close();
        }
        ViewParent parent = webView.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(webView);
        }
        if (ownWebView) {
            bridge.setContainer(originalContainer);
            webView.destroy();
        } else {
            WeakReference<AdView> adViewRef = bridge.getAdViewRef();
            if (originalParent != null) {
                originalParent.addView(webView, Math.min(1, originalParent.getChildCount()), originalLayoutParams);
            }
            webView.setActivityContext((Activity) (adViewRef.get() != null ? adViewRef.get().getContext() : getActivity()));
            webView.onCollapse();
        }
    }

    @Override
    public void onClose() {
        getActivity().finish();
    }

    @Override
    public void onUseCustomCloseChanged(boolean useCustomClose) {
        if (closeControl != null) {
            closeControl.setShowDefaultIndicator(!useCustomClose);
        }
    }

    @Override
    public Context getVisibleContext() {
        return getActivity();
    }
}
