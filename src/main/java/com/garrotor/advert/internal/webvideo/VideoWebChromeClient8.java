/*
 * Handles fullscreen HTML5 video where the custom view's focused child is a VideoView that can be
 * driven directly. onShowCustomView stores the view and its callback, registers this object as the
 * VideoView's prepared, completion and error listener, and starts the fullscreen activity.
 * addFullscreenVideoView hands the view to that activity and attaches a MediaController built on
 * it. When playback is prepared, the loading view is dropped and the controls are shown, and
 * completion is forwarded to the client's listener. onHideCustomView clears all four fields
 * together.
 */
package com.garrotor.advert.internal.webvideo;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.garrotor.advert.AdActivity;
import com.garrotor.advert.internal.Activities;
import com.garrotor.advert.internal.Logger;

/**
 * Chrome client provider for API < 11.
 */
public class VideoWebChromeClient8 implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener, VideoWebChromeClientProvider {

  /**
   * Owning chrome client; it supplies the web view, the loading view teardown and the completion
   * listener.
   */
  private final VideoWebChromeClient client;

  private View customView;
  private WebChromeClient.CustomViewCallback customViewCallback;
  /**
   * The focused VideoView child; pause and the controls act on it directly.
   */
  private VideoView videoView;
  /**
   * Created only in addFullscreenVideoView; it stays null until then.
   */
  private MediaController mediaController;

  public VideoWebChromeClient8(VideoWebChromeClient client) {
    this.client = client;
  }

  @Override
  public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
    Logger.logDebug("VideoWebChromeClient - API <11 - onShowCustomView");

    // Non-FrameLayout views are ignored, because the focused child is read through a FrameLayout
    // cast.
    if (view instanceof FrameLayout) {
      // A second show request while one is active hides the current view and keeps nothing new.
      if (customViewCallback != null) {
        client.onHideCustomView();
      } else {
        customView = view;
        customViewCallback = callback;

        // Hook up the video view's listeners and show it fullscreen
        View focusedView = ((FrameLayout) customView).getFocusedChild();
        // Only a VideoView child can be driven. Otherwise the view and callback just stored are
        // released again by onHideCustomView, a warning is logged, and no activity starts.
        if (focusedView instanceof VideoView) {
          videoView = (VideoView) focusedView;
          videoView.setOnPreparedListener(this);
          videoView.setOnCompletionListener(this);
          videoView.setOnErrorListener(this);

          VideoWebView webView = client.getAttachedWebView();
          Intent intent = AdActivity.createIntent(webView.getContext(), Activities.FULLSCREEN_VIDEO_ACTIVITY,
                  new FullscreenVideoActivity.FullscreenVideoActivityData(client), false);
          webView.getActivityContext().startActivity(intent);
        } else {
          // Unsupported
          onHideCustomView();
          Logger.logWarning("Failed to show fullscreen video. Not instance of VideoView!?");
        }
      }
    }
  }

  @Override
  public void onHideCustomView() {
    Logger.logDebug("VideoWebChromeClient - API <11 - onHideCustomView");
    // Call onCustomViewHidden on the callback (unless it is a chromium callback)
    if (customViewCallback != null && !customViewCallback.getClass().getName().contains(".chromium.")) {
      // Skipped for callbacks whose class name contains .chromium.
      customViewCallback.onCustomViewHidden();
    }

    customView = null;
    customViewCallback = null;
    // The player and controller references are dropped along with the view, so pause and show only
    // log warnings until the next show.
    videoView = null;
    mediaController = null;
  }

  @Override
  public void onPrepared(MediaPlayer mp) {
    // Preparation means playback is ready, so the client's loading indicator is removed first.
    client.destroyVideoLoadingProgressView();
    // Controls appear only if addFullscreenVideoView already built the controller; if preparation
    // finishes earlier, only a warning is logged.
    showFullscreenMediaControls();
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    // Returning false reports the error as not handled, so VideoView falls back to its own error
    // handling.
    return false;
  }

  @Override
  public void onCompletion(MediaPlayer mp) {
    // With no client listener, completion is ignored.
    MediaPlayer.OnCompletionListener listener = client.getOnCompletionListener();
    if (listener != null) {
      listener.onCompletion(mp);
    }
  }

  @Override
  public boolean addFullscreenVideoView(FullscreenVideoActivity fullscreenActivity) {
    Logger.logDebug("VideoWebChromeClient - API <11 - addFullscreenVideoView");

    // A view can have only one parent, so the handover happens only while the stored view is
    // detached.
    if (customView == null || customView.getParent() != null) {
      return false;
    }

    fullscreenActivity.setVideoView(customView);
    // The controller needs the fullscreen activity as its context, so it is built only after the
    // view is placed there.
    fixFullscreenMediaControls(fullscreenActivity);
    return true;

  }

  @Override
  public void removeFullscreenVideoView() {
    Logger.logDebug("VideoWebChromeClient - API <11 - removeFullscreenVideoView");

    // Detaches customView from whatever holds it before the client tears down the session.
    if (customView != null) {
      ViewParent parent = customView.getParent();
      if (parent instanceof ViewGroup) {
        ((ViewGroup) parent).removeView(customView);
      }
    }

    client.onHideCustomView();
  }

  @Override
  public void pauseFullscreenVideoView() {
    Logger.logDebug("VideoWebChromeClient - API <11 - pauseFullscreenVideoView");
    // videoView is null after a hide or when the focused child was not a VideoView.
    if (videoView != null) {
      videoView.pause();
    } else {
      Logger.logWarning("Failed to pause fullscreen video. VideoView is null!?");
    }
  }

  @Override
  public void showFullscreenMediaControls() {
    Logger.logDebug("VideoWebChromeClient - API <11 - showFullscreenMediaControls");
    // Stays null until the fullscreen activity has taken the view.
    if (mediaController != null) {
      mediaController.show();
    } else {
      Logger.logWarning("Failed to show fullscreen media controls.");
    }
  }

  private void fixFullscreenMediaControls(FullscreenVideoActivity fullscreenActivity) {
    Logger.logDebug("VideoWebChromeClient - API <11 - fixFullscreenMediaControls");
    if (videoView != null) {
      // Each call makes a new controller, which replaces any earlier one on the VideoView.
      mediaController = new MediaController(fullscreenActivity.getActivity());
      videoView.setMediaController(mediaController);
    } else {
      Logger.logWarning("Failed to fix fullscreen media controls. VideoView is null!?");
    }
  }
}
