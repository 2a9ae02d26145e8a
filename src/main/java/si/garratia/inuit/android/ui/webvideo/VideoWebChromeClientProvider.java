package si.garratia.inuit.android.ui.webvideo;

import android.view.View;
import android.webkit.WebChromeClient;

/**
 *
 * Android WebView fullscreen html5 video provider
 *
 */
public interface VideoWebChromeClientProvider {

    /**
     * Show video in fullscreen mode
     *
     * @param view Fullscreen video view
     * @param callback Video callback
     */
    void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback);

    /**
     * Hide video fullscreen view
     */
    void onHideCustomView();

    /**
     * Create/add fullscreen video view if needed
     *
     * @param activity Fullscreen video activity
     *
     * @return True if fullscreen video view is added/created
     */
    boolean addFullscreenVideoView(FullscreenVideoActivity activity);

    /**
     * Remove fullscreen video view
     */
    void removeFullscreenVideoView();

    /**
     * Pause fullscreen video view
     */
    void pauseFullscreenVideoView();

    /**
     * Show fullscreen media controls if needed
     */
    void showFullscreenMediaControls();
}
