/*
 * VideoHandler for old Android versions, where pause and resume do nothing and teardown is the
 * only work.
 */
package com.garrotor.advert.internal.webvideo;

public class VideoHandlerOldAndroids implements VideoHandler {
    private final VideoWebView webView;

    public VideoHandlerOldAndroids(VideoWebView webView) {
        this.webView = webView;
    }

    @Override
    public void onResume() {
        // do nothing
    }

    @Override
    public void onPause(boolean hasMediaControllerOnScreen, boolean isFinishing, int changingConfigurations) {
        // do nothing
    }

    @Override
    public void onDestroy() {
        // The destroy task runs first, then the memory cleanup task, on the same web view.
        new VideoWebViewDestroyTask().process(webView);
        new VideoWebViewCleanMemoryAPI8().process(webView);
    }
}
