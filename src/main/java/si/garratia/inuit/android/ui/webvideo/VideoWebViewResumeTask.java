/*
 * Resumes a video web view as one task step: it logs the view, gives it focus, then resumes it.
 */
package si.garratia.inuit.android.ui.webvideo;

import si.garratia.inuit.android.log.Logger;

public class VideoWebViewResumeTask implements VideoWebViewTask {
    @Override
    public void process(VideoWebView webView) {
        Logger.d("Resuming video web view " + webView.hashCode());
        webView.requestFocus();
        webView.resume();
    }
}
