/*
 * Defines a single action that an implementation performs on the video web view passed to it.
 */
package si.garratia.inuit.android.ui.webvideo;

public interface VideoWebViewTask {
    void process(VideoWebView webView);
}
