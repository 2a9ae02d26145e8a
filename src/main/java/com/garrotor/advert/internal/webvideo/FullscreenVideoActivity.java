/*
 * Hosts a WebView's HTML5 video in its own fullscreen activity. The VideoWebChromeClient arrives
 * through FullscreenVideoActivityData, and the activity attaches itself to it. The activity then
 * drives a VideoHandler built by VideoFactory through resume, pause and release. It finishes
 * itself on playback completion, on fullscreen close, or when its layout is hidden while paused.
 * release tears down in a set order: handler first, then the client's custom view, then the
 * listener registration.
 */
package com.garrotor.advert.internal.webvideo;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.garrotor.advert.internal.AdActivityBase;

/**
 *
 * This activity will be used to display fullscreen Video.
 *
 */
public class FullscreenVideoActivity extends AdActivityBase implements MediaPlayer.OnCompletionListener, VideoFullscreenListener {
  /**
   * Null when no client was supplied, when attach failed, or after release.
   */
  private VideoWebChromeClient webChromeClient;
  private VideoHandler videoHandler;
  /**
   * Set before the lifecycle super calls, so VisibilityFrameLayout sees the current state when the
   * window hides.
   */
  private boolean paused = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Activity activity = getActivity();

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
    }

    // requestWindowFeature must run before any content view is set, or Android throws.
    // setVideoView sets the content later.
    activity.setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    activity.requestWindowFeature(Window.FEATURE_NO_TITLE);

    // retrieve chrome client from data
    FullscreenVideoActivityData data = (FullscreenVideoActivityData) getIntentData();
    webChromeClient = data.getVideoWebChromeClient();

    // With no client, or when the provider refuses the attach, the activity finishes with no
    // handler. Every later videoHandler call is therefore null-guarded.
    if (webChromeClient == null) {
      activity.finish();
    } else if (!webChromeClient.attachFullscreenVideo(this)) {
      //retrieve view and listener from webChromeClient
      webChromeClient = null;
      activity.finish();
    } else {
      videoHandler = VideoFactory.createFullscreenHandler(activity, webChromeClient);
      // Completion and fullscreen-close both reach this activity and end in finish.
      webChromeClient.setOnCompletionListener(this);
      webChromeClient.registerFullscreenListener(this);
    }

    // prevent auto-lock
    Window window = activity.getWindow();
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
  }

  @Override
  public Object getSystemService(String name) {
    // Window manager requests stay with this activity. Every other service comes from the web
    // view's original context while one is attached.
    if (name.equals(Context.WINDOW_SERVICE)) {
      return super.getSystemService(name);
    }
    if (webChromeClient != null) {
      VideoWebView webView = webChromeClient.getWebView();
      if (webView != null) {
        return webView.getOriginalContext().getSystemService(name);
      }
    }
    return super.getSystemService(name);
  }

  @Override
  public void onResume() {
    paused = false;
    super.onResume();
    if (videoHandler != null) {
      videoHandler.onResume();
    }
  }

  @Override
  public void onPause() {
    paused = true;
    super.onPause();
    Activity activity = getActivity();
    // This is read once and passed to the handler. release runs only when finishing, because a
    // plain pause, such as leaving the app briefly, must keep the video resumable.
    boolean finishing = activity.isFinishing();
    if (videoHandler != null) {
      videoHandler.onPause(false, finishing, activity.getChangingConfigurations());
    }

    if (finishing) {
      release();
    }
  }

  /**
   * Nulling each field makes a second call a no-op.
   */
  private void release() {
    if (videoHandler != null) {
      videoHandler.onDestroy();
      videoHandler = null;
    }

    if (webChromeClient != null) {
      // Hiding the custom view makes the client clear its fullscreen flag and call
      // onFullscreenClosed on this still-registered activity. That call finishes the activity
      // unless it is already finishing. Unregistering comes after, so this notice is not lost.
      if (webChromeClient.isInFullscreenVideoMode()) {
        webChromeClient.onHideCustomView();
      }
      webChromeClient.unregisterFullscreenListener(this);
      webChromeClient = null;
    }
  }

  @Override
  public void onCompletion(MediaPlayer mp) {
    Activity activity = getActivity();
    activity.finish();
  }

  /**
   * Wraps the video view in a black, full-size VisibilityFrameLayout, so visibility changes on it
   * can trigger release.
   */
  public void setVideoView(View view) {
    Activity activity = getActivity();

    VisibilityFrameLayout layout = new VisibilityFrameLayout(activity);
    layout.setBackgroundResource(android.R.color.black);
    layout.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    activity.setContentView(layout);
  }

  @Override
  public void onFullscreenOpened() {
  }

  @Override
  public void onFullscreenClosed() {
    Activity activity = getActivity();
    // The guard avoids a second finish when release triggers this during an onPause that is
    // already finishing.
    if (!activity.isFinishing()) {
      activity.finish();
    }
  }

  private class VisibilityFrameLayout extends FrameLayout {
    public VisibilityFrameLayout(Context context) {
      super(context);
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
      super.onVisibilityChanged(changedView, visibility);
      // release and finish when hidden while the activity is paused
      if (visibility != VISIBLE && paused) {
        release();
        Activity activity = getActivity();
        if (!activity.isFinishing()) {
          activity.finish();
        }
      }
    }
  }

  /**
   * Data to bootstrap FullscreenVideoActivity with.
   */
  public static class FullscreenVideoActivityData {
    /**
     * The client that the activity attaches to in onCreate; null makes onCreate finish at once.
     */
    private final VideoWebChromeClient client;
    
    public FullscreenVideoActivityData(final VideoWebChromeClient client) {
      this.client = client;
    }

    public VideoWebChromeClient getVideoWebChromeClient() {
      return client;
    }
  }
}
