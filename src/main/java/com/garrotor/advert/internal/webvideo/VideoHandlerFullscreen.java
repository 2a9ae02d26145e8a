/*
 * Adapts the VideoHandler lifecycle to a video shown fullscreen through a VideoWebChromeClient,
 * sending each call to the client or its web view.
 */
package com.garrotor.advert.internal.webvideo;

public class VideoHandlerFullscreen implements VideoHandler {
    private final VideoWebChromeClient webChromeClient;

    public VideoHandlerFullscreen(VideoWebChromeClient webChromeClient) {
        this.webChromeClient = webChromeClient;
    }

    @Override
    public void onResume() {
        // Null once the client's destroy has run, in which case nothing is resumed.
        VideoWebView webView = webChromeClient.getWebView();
        if( webView != null){
            new VideoWebViewResumeTask().process(webView);
        }
    }

    @Override
    public void onPause(boolean hasMediaControllerOnScreen, boolean isFinishing, int changingConfigurations) {
        webChromeClient.pauseFullscreenVideo();
    }

    @Override
    public void onDestroy() {
        webChromeClient.detachFullscreenVideo();
        // The completion listener is cleared so a late playback completion cannot reach an
        // activity that has been torn down.
        webChromeClient.setOnCompletionListener(null);
    }
}
