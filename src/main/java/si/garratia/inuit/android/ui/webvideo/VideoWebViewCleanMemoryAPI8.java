/*
 * Drops references held by a static configuration callback inside the platform WebView internals
 * on the oldest versions. The callback is found through declared field types:
 * WebView.mWebViewCore, then mBrowserFrame, then the static sConfigCallback. Because of this, no
 * instance of the passed web view is read. Its handler list is emptied, its window manager
 * reference is nulled, and the static field itself is cleared; any failure is swallowed.
 */
package si.garratia.inuit.android.ui.webvideo;

import android.webkit.WebView;

import java.lang.reflect.Field;
import java.util.ArrayList;

import si.garratia.inuit.android.log.Logger;

/**
 *
 * Clean memory for android API 8
 *
 */
public class VideoWebViewCleanMemoryAPI8 implements VideoWebViewTask {

    /**
     * Constructor
     */
    public VideoWebViewCleanMemoryAPI8() {
        // Nothing to do
    }

    @Override
    public void process(VideoWebView webView) {
        Logger.d("Cleaning memory");
        cleanMemory8();
    }

    /**
     * Clean memory for android version 8
     */
    private void cleanMemory8() {
        try {
            // Only the declared types of these first two fields are used, so they need no
            // setAccessible.
            Field field_mWebViewCore = WebView.class.getDeclaredField("mWebViewCore");
            Field field_mBrowserFrame = field_mWebViewCore.getType().getDeclaredField("mBrowserFrame");
            Field field_sConfigCallback = field_mBrowserFrame.getType().getDeclaredField("sConfigCallback");
            field_sConfigCallback.setAccessible(true);

            Object sConfigCallback = field_sConfigCallback.get(null);
            if (sConfigCallback == null) {
                return;
            }

            Field field_sConfigCallback_mHandlers = field_sConfigCallback.getType().getDeclaredField("mHandlers");
            field_sConfigCallback_mHandlers.setAccessible(true);
            Object mHandlers = field_sConfigCallback_mHandlers.get(sConfigCallback);
            // The handler value is cast to ArrayList; any other type throws and ends the cleanup
            // silently.
            if (mHandlers != null) {
                ((ArrayList<?>) mHandlers).clear();
            }

            Field field_sConfigCallback_mWindowManager = field_sConfigCallback.getType().getDeclaredField("mWindowManager");
            field_sConfigCallback_mWindowManager.setAccessible(true);
            field_sConfigCallback_mWindowManager.set(sConfigCallback, null);

            field_sConfigCallback.set(null, null);

        } catch (Exception ignore) {
        }
    }

}
