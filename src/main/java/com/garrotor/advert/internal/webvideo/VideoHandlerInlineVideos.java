/*
 * Runs the web view's pause, resume and destroy work through VideoWebViewTask objects, for videos
 * playing inline in the web view.
 */
package com.garrotor.advert.internal.webvideo;

public class VideoHandlerInlineVideos implements VideoHandler {

    protected final VideoWebView webView;

    public VideoHandlerInlineVideos(VideoWebView webView) {
        this.webView = webView;
    }

    @Override
    public void onResume() {
        runTask( new VideoWebViewResumeTask());
    }

    @Override
    public void onPause(boolean hasMediaControllerOnScreen, boolean isFinishing, int changingConfigurations) {
        runTask(new VideoWebViewPauseTask());
    }

    @Override
    public void onDestroy() {
        // The web view is paused first if it is still running, and only then is the destroy task
        // run.
        if (!webView.isPaused() ) {
            // make sure the webview is paused before destroying it
            webView.pause();
        }
        runTask(new VideoWebViewDestroyTask());
    }

    /**
     * This is the single point through which every task passes, and subclasses can override it to
     * change how tasks run.
     */
    protected void runTask( VideoWebViewTask task){
        task.process(webView);
    }
}
