package com.garrotor.advert.internal.webvideo;

import android.content.Context;

/**
 * After the base detach, runs the audio-manager cleanup for the activity context, the web view
 * context when one is still attached, and the application context.
 */
public class VideoHandlerFullscreenBelowKitkat extends VideoHandlerFullscreen {
    private final Context context;
    private final VideoWebChromeClient chromeClient;

    public VideoHandlerFullscreenBelowKitkat(Context context, VideoWebChromeClient webChromeClient) {
        super(webChromeClient);
        this.context = context;
        this.chromeClient = webChromeClient;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // clear fullscreen videos held by the audio manager of this context
        Reflection.clearAudioManagerFullscreenVideos(context);

        // also do it for the webview's context
        VideoWebView webView = chromeClient.getWebView();
        if (webView != null) {
            Reflection.clearAudioManagerFullscreenVideos(webView.getContext());
        }

        // also do it on application context
        Reflection.clearAudioManagerFullscreenVideos(context.getApplicationContext());
    }
}
