/*
 * Pauses the given web view through pause, which does nothing while in fullscreen video mode;
 * exceptions are swallowed.
 */
package si.garratia.inuit.android.ui.webvideo;

import si.garratia.inuit.android.log.Logger;

/**
 *
 * Pause web view
 *
 */
public class VideoWebViewPauseTask implements VideoWebViewTask {

    @Override
    public void process(VideoWebView webView) {
        Logger.d("Pausing video web view " + webView.hashCode());
        try {
            webView.pause();
        } catch (Exception ignore) {
        }
    }
}
