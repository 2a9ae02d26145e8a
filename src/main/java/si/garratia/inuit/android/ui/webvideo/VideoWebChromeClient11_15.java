/*
 * Bridges a WebView's fullscreen custom-view requests to a separate fullscreen activity on older
 * platform versions. onShowCustomView stores the offered FrameLayout and its callback and launches
 * FullscreenVideoActivity. That activity later calls addFullscreenVideoView to take the stored
 * view, and removeFullscreenVideoView to end fullscreen through the client. onHideCustomView
 * detaches the view, notifies the callback and clears both fields, so a non-null callback is what
 * marks fullscreen as open. Pausing reaches the platform's video object by reflection from the
 * view's focused child.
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
 * Android WebView fullscreen html5 video player for android API 11-15
 *
 */
public class VideoWebChromeClient11_15 implements VideoWebChromeClientProvider {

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
    public VideoWebChromeClient11_15(VideoWebChromeClient client) {
        this.client = client;
    }

    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        Logger.d("VideoWebChromeClient - API 11-18 - onShowCustomView");

        // Views that are not a FrameLayout are ignored entirely: nothing is stored and no activity
        // starts.
        if (view instanceof FrameLayout) {
            // If view is already opened, then close
            if (customViewCallback != null) {
                // A stored callback means fullscreen is already open, so a second show request
                // closes it through the client instead of opening another.
                client.onHideCustomView();
                return;
            }

            fullscreenVideoView = view;
            customViewCallback = callback;

            // The intent is built from the web view's own context but started from the hosting
            // activity returned by getActivityContext.
            VideoWebView videoWebView = client.getVideoWebView();
            Context context = videoWebView.getContext();
            Intent intent = FullscreenVideoActivity.createIntent(context, client);
            videoWebView.getActivityContext().startActivity(intent);
        }
    }

    @Override
    public void onHideCustomView() {
        Logger.d("VideoWebChromeClient - API 11-18 - onHideCustomView");

        if (fullscreenVideoView != null) {
            // The focused child is read before the view is detached from its parent.
            View focusedChild = ((FrameLayout) fullscreenVideoView).getFocusedChild();

            // Remove fullscreen video view from parent
            ViewParent viewParent = fullscreenVideoView.getParent();
            // removeAllViews empties the whole parent, so any sibling views sharing that parent
            // are removed along with the video view.
            if (viewParent instanceof ViewGroup) {
                ((ViewGroup) viewParent).removeAllViews();
            }

            // Clear listener info of the focused child
            if (focusedChild != null) {
                Reflection.clearViewListenerInfo(focusedChild);
            }
        }

        // Notify web chrome client about the state
        if (customViewCallback != null && !customViewCallback.getClass().getName().contains(".chromium.")) {
            // A callback whose class name contains ".chromium." is skipped and only has its
            // reference cleared below; any other stored callback is told the view is hidden.
            customViewCallback.onCustomViewHidden();
        }

        // Clean up variables
        fullscreenVideoView = null;
        customViewCallback = null;
    }

    @Override
    public boolean addFullscreenVideoView(FullscreenVideoActivity activity) {
        Logger.d("VideoWebChromeClient - API 11-18 - addFullscreenVideoView");

        // Returns false when nothing is stored or when the view already has a parent, so an
        // attached view is not handed to a second parent.
        if (fullscreenVideoView == null || fullscreenVideoView.getParent() != null) {
            return false;
        }

        // Registers the activity as a weak reference in the web view, which
        // onActivityGetSystemService uses to answer WINDOW_SERVICE while in fullscreen video mode.
        client.getVideoWebView().setFullscreenActivityContext(activity);
        activity.setVideoView(fullscreenVideoView);

        return true;
    }

    @Override
    public void removeFullscreenVideoView() {
        Logger.d("VideoWebChromeClient - API 11-18 - removeFullscreenVideoView");
        // This version does no detaching here; it only calls the client's onHideCustomView.
        client.onHideCustomView();
    }

    @Override
    public void pauseFullscreenVideoView() {
        Logger.d("VideoWebChromeClient - API 11-18 - pauseFullscreenVideoView");

        if (fullscreenVideoView != null) {
            View focusedChild = ((FrameLayout) fullscreenVideoView).getFocusedChild();
            // Any failure is caught and logged: a missing class or field, a null focused child, or
            // a child of another type all end in the catch without pausing.
            try {
                // this$0 => outer instance field of the video surface view
                Field html5VideoViewProxy_field = Class.forName("android.webkit.HTML5VideoFullScreen$VideoSurfaceView").getDeclaredField("this$0");
                html5VideoViewProxy_field.setAccessible(true);

                // pause => method of the outer class's superclass (HTML5VideoView)
                Class<?> html5VideoViewProxy_class = html5VideoViewProxy_field.getType().getSuperclass();
                // getMethod finds only public methods, including inherited ones, so pause must be
                // public on that superclass or one of its ancestors.
                Method html5VideoViewProxy_method = html5VideoViewProxy_class.getMethod("pause");

                // this$0 => get outer instance of the focused child
                Object html5VideoViewProxy_instance = html5VideoViewProxy_field.get(focusedChild);

                // pause => pause HTML5VideoView
                html5VideoViewProxy_method.invoke(html5VideoViewProxy_instance);

            } catch (Exception e) {
                Logger.w("Failed to pause fullscreen video. Not instance of HTML5VideoView!?", e);
            }
        }
    }

    @Override
    public void showFullscreenMediaControls() {
        // Nothing to do
    }
}
