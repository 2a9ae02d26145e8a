package si.garratia.inuit.android.ui.webvideo;

import si.garratia.inuit.android.log.Logger;

/**
 *
 * Destroy web view
 *
 */
public class VideoWebViewDestroyTask implements VideoWebViewTask {

    @Override
    public void process(VideoWebView webView) {
        Logger.d("Destroying video web view " + webView.hashCode());
        if (!webView.isDestroyed()) {
            webView.destroy();
        }
    }
}
