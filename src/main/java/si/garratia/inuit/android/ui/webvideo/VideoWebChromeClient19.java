/*
 * Bridges a WebView's fullscreen custom-view requests to a separate fullscreen activity on newer
 * platform versions. onShowCustomView stores the offered FrameLayout and callback and launches
 * FullscreenVideoActivity, which then takes the stored view through addFullscreenVideoView.
 * onHideCustomView only notifies the callback and clears state. removeFullscreenVideoView first
 * detaches the view from its parent and then asks the client to hide it. A non-null callback marks
 * fullscreen as open, and pausing reaches the player object by reflection from the view's focused
 * child.
 */
package si.garratia.inuit.android.ui.webvideo;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import si.garratia.inuit.android.log.Logger;

/**
 *
 * Android WebView fullscreen html5 video player for android API 19+
 *
 */
public class VideoWebChromeClient19 implements VideoWebChromeClientProvider {

    /**
     * Fullscreen video view
     */
    private View fullscreenVideoView;

    /**
     * Video client
     */
    private VideoWebChromeClient client;

    /**
     * Custom view callback
     */
    private WebChromeClient.CustomViewCallback customViewCallback;

    /**
     * Constructor
     *
     * @param client Video client
     */
    public VideoWebChromeClient19(VideoWebChromeClient client) {
        this.client = client;
    }

    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        Logger.d("VideoWebChromeClient - API 19+ - onShowCustomView");

        // Non-FrameLayout views are ignored, leaving stored state unchanged.
        if (view instanceof FrameLayout) {
            // If view is already opened, then close
            if (customViewCallback != null) {
                // A second show while a callback is stored closes fullscreen through the client
                // rather than replacing the stored view.
                client.onHideCustomView();
                return;
            }

            fullscreenVideoView = view;
            customViewCallback = callback;

            VideoWebView videoWebView = client.getVideoWebView();
            Context context = videoWebView.getContext();
            Intent intent = FullscreenVideoActivity.createIntent(context, client);
            videoWebView.getActivityContext().startActivity(intent);
        }
    }

    @Override
    public void onHideCustomView() {
        Logger.d("VideoWebChromeClient - API 19+ - onHideCustomView");

        // Notify web chrome client about the state
        if (customViewCallback != null && !customViewCallback.getClass().getName().contains(".chromium.")) {
            // Skipped for callbacks whose class name contains ".chromium."; those only have their
            // reference cleared below.
            customViewCallback.onCustomViewHidden();
        }

        // Clean up variables
        fullscreenVideoView = null;
        customViewCallback = null;
    }

    @Override
    public boolean addFullscreenVideoView(FullscreenVideoActivity activity) {
        Logger.d("VideoWebChromeClient - API 19+ - addFullscreenVideoView");

        // False when nothing is stored or the view is still attached to some parent, so the same
        // view is never given a second parent.
        if (fullscreenVideoView == null || fullscreenVideoView.getParent() != null) {
            return false;
        }

        // The weak reference set here lets the web view answer WINDOW_SERVICE from the fullscreen
        // activity while fullscreen video mode is on.
        client.getVideoWebView().setFullscreenActivityContext(activity);
        activity.setVideoView(fullscreenVideoView);

        return true;
    }

    @Override
    public void removeFullscreenVideoView() {
        Logger.d("VideoWebChromeClient - API 19+ - removeFullscreenVideoView");

        // Remove fullscreen video view from parent
        if (fullscreenVideoView != null) {
            ViewParent viewParent = fullscreenVideoView.getParent();
            // Only this view is removed, leaving any siblings in place; detaching first frees it
            // for a later addFullscreenVideoView, whose check rejects views that still have a
            // parent.
            if (viewParent != null && viewParent instanceof ViewGroup) {
                ((ViewGroup) viewParent).removeView(fullscreenVideoView);
            }
        }

        // Called even when no view was stored, so the client is asked to hide in every case.
        client.onHideCustomView();
    }

    @Override
    public void pauseFullscreenVideoView() {
        Logger.d("VideoWebChromeClient - API 19+ - pauseFullscreenVideoView");

        if (fullscreenVideoView != null) {
            View focusedChild = ((FrameLayout) fullscreenVideoView).getFocusedChild();
            // Here the type of the this$0 field itself provides pause, with no superclass step; a
            // null focused child, a child of another type or a missing class all throw and are
            // only logged below.
            try {
                // this$0 => outer instance field of type ContentVideoView
                Field contentVideoView_field = Class.forName("com.android.org.chromium.content.browser.ContentVideoView$VideoSurfaceView").getDeclaredField("this$0");
                contentVideoView_field.setAccessible(true);

                // pause => method of ContentVideoView
                Class<?> contentVideoView_class = contentVideoView_field.getType();
                Method contentVideoView_method = contentVideoView_class.getMethod("pause");

                // this$0 => get instance of ContentVideoView
                Object contentVideoView_instance = contentVideoView_field.get(focusedChild);

                // pause => pause ContentVideoView
                contentVideoView_method.invoke(contentVideoView_instance);

            } catch (Exception e) {
                Logger.w("Failed to pause fullscreen video. Not instance of ContentVideoView!?", e);
            }
        }
    }

    @Override
    public void showFullscreenMediaControls() {
        Logger.d("VideoWebChromeClient - API 19+ - showFullscreenMediaControls");
        // Nothing to do
    }
}
