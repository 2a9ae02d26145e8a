/*
 * Releases a platform video player that still points at a given web view, reaching the player
 * through reflection. The constructor resolves the proxy class, its mWebView field and
 * WebViewClassic.getWebView once. process reads the player's static current proxy and video view
 * and uses proxyContainsWebView to check that the proxy belongs to the passed web view. It then
 * pauses, resets and releases the player and clears the static proxy. Every failure is swallowed,
 * so on a platform without these members process does nothing.
 */
package si.garratia.inuit.android.ui.webvideo;

import android.webkit.WebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 *
 * Clean memory for android API 11-18
 *
 */
public class VideoWebViewCleanMemoryAPI11_18 implements VideoWebViewTask {

    /**
     * Resolved once in the constructor; stays null when the platform lacks the class.
     */
    private Class<?> html5VideoViewProxy_class;

    /**
     * Accessible mWebView field of the proxy, read by proxyContainsWebView.
     */
    private Field HTML5VideoViewProxy_mWebView;

    /**
     * Used to unwrap a WebViewClassic into its WebView before comparing.
     */
    private Method WebViewClassic_getWebView;

    /**
     * Constructor
     */
    public VideoWebViewCleanMemoryAPI11_18() {
        // A failure part way through leaves the remaining fields null; proxyContainsWebView then
        // fails inside its own catch and returns false.
        try {
            html5VideoViewProxy_class = Class.forName("android.webkit.HTML5VideoViewProxy");
            HTML5VideoViewProxy_mWebView = html5VideoViewProxy_class.getDeclaredField("mWebView");
            HTML5VideoViewProxy_mWebView.setAccessible(true);

            Class<?> webViewClassicClass = Class.forName("android.webkit.WebViewClassic");
            WebViewClassic_getWebView = webViewClassicClass.getDeclaredMethod("getWebView");
        } catch (Exception ignore) {
        }
    }

    @Override
    public void process(VideoWebView webView) {
        try {
            Class<?> html5VideoView_class = Class.forName("android.webkit.HTML5VideoView");
            Class<?> videoPlayer_class = Class.forName("android.webkit.HTML5VideoViewProxy$VideoPlayer");

            /**
             * Clean video views
             */
            Field field_mCurrentProxy = videoPlayer_class.getDeclaredField("mCurrentProxy");
            field_mCurrentProxy.setAccessible(true);
            // get(null) reads a static field, so the current proxy is shared across all web views
            // rather than held per view.
            Object mCurrentProxy = field_mCurrentProxy.get(null);
            // Cleanup runs only when that shared proxy points at the passed web view, leaving
            // another view's video alone.
            if (mCurrentProxy != null && proxyContainsWebView(mCurrentProxy, webView)) {
                Field field_mHTML5VideoView = videoPlayer_class.getDeclaredField("mHTML5VideoView");
                field_mHTML5VideoView.setAccessible(true);
                Object mHTML5VideoView = field_mHTML5VideoView.get(null);
                if (mHTML5VideoView != null) {
                    // Each of the three calls is tried on its own, so a method absent on this
                    // platform is skipped while the others still run; any other exception aborts
                    // the whole cleanup.
                    try {
                        Method method_pauseAndDispatch_mHTML5VideoView = html5VideoView_class.getDeclaredMethod("pauseAndDispatch", html5VideoViewProxy_class);
                        method_pauseAndDispatch_mHTML5VideoView.invoke(mHTML5VideoView, mCurrentProxy); // pauseAndDispatch(proxy)
                    } catch (NoSuchMethodException e) {
                        // Method not available on this platform version
                    }

                    try {
                        Method method_reset_mHTML5VideoView = html5VideoView_class.getDeclaredMethod("reset");
                        method_reset_mHTML5VideoView.invoke(mHTML5VideoView); // reset()
                    } catch (NoSuchMethodException e) {
                        // Method not available on this platform version
                    }

                    try {
                        Method method_release_mHTML5VideoView = html5VideoView_class.getDeclaredMethod("release");
                        method_release_mHTML5VideoView.invoke(mHTML5VideoView); // release()
                    } catch (NoSuchMethodException e) {
                        // Method not available on this platform version
                    }
                }

                // The static proxy is cleared even when no video view was present.
                field_mCurrentProxy.set(null, null);
            }

        } catch (Exception ignore) {
        }
    }

    /**
     * Check if proxy object contains specific web view instance
     *
     * @param proxy   Proxy object
     * @param webView Specific web view
     *
     * @return True if web view is locked in proxy
     */
    private boolean proxyContainsWebView(Object proxy, WebView webView) {
        try {
            Object mWebViewObject = HTML5VideoViewProxy_mWebView.get(proxy);
            if (mWebViewObject != null) {
                // Unwrap WebViewClassic to its WebView
                if (mWebViewObject.getClass().getName().equals("android.webkit.WebViewClassic")) {
                    // A WebViewClassic is unwrapped first so the value compared is the WebView it
                    // belongs to.
                    mWebViewObject = WebViewClassic_getWebView.invoke(mWebViewObject); // invokes mWebViewObject.getWebView()
                }

                // Compare by hash code
                return mWebViewObject.hashCode() == webView.hashCode();
            }
        } catch (Exception ignore) {
        }
        // A null mWebView or any reflection failure counts as not containing the view.
        return false;
    }
}
