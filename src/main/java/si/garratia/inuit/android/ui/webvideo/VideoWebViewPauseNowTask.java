/*
 * Pauses the given web view at once through pauseNow, which does so even during fullscreen video;
 * exceptions are swallowed.
 */
package si.garratia.inuit.android.ui.webvideo;

import si.garratia.inuit.android.log.Logger;

/**
 *
 * Pause web view immediately
 *
 */
public class VideoWebViewPauseNowTask implements VideoWebViewTask {

    @Override
    public void process(VideoWebView webView) {
        Logger.d("Pausing video web view " + webView.hashCode());
        try {
            webView.pauseNow();
        } catch (Exception ignore) {
        }
    }
}
