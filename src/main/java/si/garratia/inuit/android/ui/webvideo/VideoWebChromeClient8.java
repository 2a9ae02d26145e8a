/*
 * Handles fullscreen video for the oldest platform versions, where the fullscreen FrameLayout's
 * focused child is expected to be a VideoView. onShowCustomView stores the view, callback and
 * VideoView, registers this object as the player's prepared, completion and error listener, and
 * launches FullscreenVideoActivity. When that activity calls addFullscreenVideoView, a
 * MediaController is created on it and attached to the VideoView. onPrepared later removes the
 * loading view and shows those controls. onHideCustomView notifies the callback and clears all
 * four fields together.
 */
package si.garratia.inuit.android.ui.webvideo;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import si.garratia.inuit.android.log.Logger;

/**
 *
 * Android WebView fullscreen html5 video player for android API <11
 *
 */
public class VideoWebChromeClient8 implements VideoWebChromeClientProvider, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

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
     * Video view
     */
    private VideoView videoView;

    /**
     * Fullscreen video controls
     */
    private MediaController mediaControls;

    /**
     * Constructor
     *
     * @param client Video client
     */
    public VideoWebChromeClient8(VideoWebChromeClient client) {
        this.client = client;
    }

    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        Logger.d("VideoWebChromeClient - API <11 - onShowCustomView");

        if (view instanceof FrameLayout) {
            // If view is already opened, then close
            if (customViewCallback != null) {
                client.onHideCustomView();
                return;
            }

            // State is stored before the VideoView check so that the failure path below can still
            // notify the callback through onHideCustomView.
            fullscreenVideoView = view;
            customViewCallback = callback;

            View focusedChild = ((FrameLayout) view).getFocusedChild();

            // Only a VideoView focused child proceeds; a null child or any other type takes the
            // error branch.
            if (focusedChild instanceof VideoView) {
                videoView = (VideoView) focusedChild;
                // Registering this object routes preparation, completion and errors to the
                // listener methods of this class.
                videoView.setOnPreparedListener(this);
                videoView.setOnCompletionListener(this);
                videoView.setOnErrorListener(this);

                VideoWebView videoWebView = client.getVideoWebView();
                Context context = videoWebView.getContext();
                Intent intent = FullscreenVideoActivity.createIntent(context, client);
                videoWebView.getActivityContext().startActivity(intent);

            } else {

                // Close on error
                onHideCustomView();

                Logger.w("Failed to show fullscreen video. Not instance of VideoView!?");
            }
        }
    }

    @Override
    public void onHideCustomView() {
        Logger.d("VideoWebChromeClient - API <11 - onHideCustomView");

        // Notify web chrome client about the state
        if (customViewCallback != null && !customViewCallback.getClass().getName().contains(".chromium.")) {
            // Skipped for callbacks whose class name contains ".chromium."; those are only cleared
            // below.
            customViewCallback.onCustomViewHidden();
        }

        // Clean up variables
        fullscreenVideoView = null;
        customViewCallback = null;
        // videoView and mediaControls are cleared too, so later pause or show-controls calls log a
        // warning instead of acting on an old player.
        videoView = null;
        mediaControls = null;
    }

    /**
     * Controls appear only if addFullscreenVideoView has already created them; otherwise
     * showFullscreenMediaControls just logs a warning.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        // Remove loading view
        client.destroyVideoLoadingProgressView();

        // Show fullscreen controls
        showFullscreenMediaControls();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false reports the error as unhandled, which MediaPlayer follows by calling the
        // completion listener, so errors end in onCompletion below.
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Forwards completion to the client's listener when one is set; with none, completion is
        // dropped.
        MediaPlayer.OnCompletionListener completionListener = client.getOnCompletionListener();
        if (completionListener != null) {
            completionListener.onCompletion(mp);
        }
    }

    @Override
    public boolean addFullscreenVideoView(FullscreenVideoActivity activity) {
        Logger.d("VideoWebChromeClient - API <11 - addFullscreenVideoView");

        // False when nothing is stored or the view already has a parent, so the view is never
        // attached twice and the controls are not rebuilt.
        if (fullscreenVideoView == null || fullscreenVideoView.getParent() != null) {
            return false;
        }

        activity.setVideoView(fullscreenVideoView);
        // Runs after the view is placed in the activity, building the controls on the activity's
        // context.
        fixFullscreenMediaControls(activity);

        return true;
    }

    @Override
    public void removeFullscreenVideoView() {
        Logger.d("VideoWebChromeClient - API <11 - removeFullscreenVideoView");

        // Remove fullscreen video view from parent
        if (fullscreenVideoView != null) {
            ViewParent viewParent = fullscreenVideoView.getParent();
            // Only this view is detached, so a later add sees no parent and can attach it again.
            if (viewParent != null && viewParent instanceof ViewGroup) {
                ((ViewGroup) viewParent).removeView(fullscreenVideoView);
            }
        }

        // The client is asked to hide even if no view was stored.
        client.onHideCustomView();
    }

    @Override
    public void pauseFullscreenVideoView() {
        Logger.d("VideoWebChromeClient - API <11 - pauseFullscreenVideoView");
        // videoView is set only after a successful show, so a pause before that, or after hide,
        // only logs.
        if (videoView != null) {
            videoView.pause();
        } else {
            Logger.w("Failed to pause fullscreen video. VideoView is null!?");
        }
    }

    @Override
    public void showFullscreenMediaControls() {
        Logger.d("VideoWebChromeClient - API <11 - showFullscreenMediaControls");

        if (mediaControls != null) {
            mediaControls.show();
        } else {
            Logger.w("Failed to show fullscreen media controls.");
        }
    }

    /**
     * Create functional fullscreen media controls
     *
     * @param activity Fullscreen video activity
     */
    private void fixFullscreenMediaControls(FullscreenVideoActivity activity) {
        Logger.d("VideoWebChromeClient - API <11 - fixFullscreenMediaControls");

        // A new MediaController is created on each successful add, replacing any earlier one the
        // VideoView held.
        if (videoView != null) {
            // Media controller fix
            mediaControls = new MediaController(activity);
            videoView.setMediaController(mediaControls);

        } else {
            Logger.w("Failed to fix fullscreen media controls. VideoView is null!?");
        }
    }

}
