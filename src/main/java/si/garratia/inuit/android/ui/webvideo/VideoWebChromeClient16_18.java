package si.garratia.inuit.android.ui.webvideo;

import android.view.View;
import android.webkit.WebChromeClient;

/**
 *
 * Android WebView fullscreen html5 video player for android API 16-18
 *
 */
public class VideoWebChromeClient16_18 extends VideoWebChromeClient11_15 {

    /**
     * Constructor
     *
     * @param client Video client
     */
    public VideoWebChromeClient16_18(VideoWebChromeClient client) {
        super(client);
    }

    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        // Cancel pending timer before showing fullscreen video
        TimerFix.getInstance().cancelTimer();
        // The timer is cancelled before the superclass runs, so this happens even when the view is
        // ignored or an open one is closed instead.
        super.onShowCustomView(view, callback);
    }
}
