/*
 * Keeps the one custom view that the web view supplies for fullscreen HTML5 video, and moves that
 * view into a fullscreen activity. onShowCustomView stores the view and its callback and starts
 * that activity, which then takes the view through addFullscreenVideoView.
 * removeFullscreenVideoView detaches the view and asks the client to hide, and onHideCustomView
 * notifies the callback and clears the state. Pausing reaches the player through a hidden chromium
 * class by reflection.
 */
package com.garrotor.advert.internal.webvideo;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import com.garrotor.advert.AdActivity;
import com.garrotor.advert.internal.Activities;
import com.garrotor.advert.internal.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Chrome client provider for API 19+ (KitKat and up).
 */
public class VideoWebChromeClient19 implements VideoWebChromeClientProvider {

  /**
   * Owning chrome client; it supplies the attached web view and receives hide requests.
   */
  private final VideoWebChromeClient client;

  private View customView;
  private WebChromeClient.CustomViewCallback customViewCallback;

  public VideoWebChromeClient19(VideoWebChromeClient client) {
    this.client = client;
  }

  @Override
  public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
    Logger.logDebug("VideoWebChromeClient - API 19+ - onShowCustomView");

    // Only FrameLayout views are taken, since pause casts customView to FrameLayout.
    if (view instanceof FrameLayout) {
      // When a view is already showing, a new request only hides the current one, and the new view
      // is dropped.
      if (customViewCallback != null) {
        client.onHideCustomView();
      } else {
        customView = view;
        customViewCallback = callback;

        VideoWebView webView = client.getAttachedWebView();
        // The client travels in the intent data to the fullscreen activity, which is started from
        // the host activity context.
        Intent intent = AdActivity.createIntent(webView.getContext(), Activities.FULLSCREEN_VIDEO_ACTIVITY,
                new FullscreenVideoActivity.FullscreenVideoActivityData(client), false);
        webView.getActivityContext().startActivity(intent);
      }
    }
  }

  @Override
  public void onHideCustomView() {
    Logger.logDebug("VideoWebChromeClient - API 19+ - onHideCustomView");
    // Call onCustomViewHidden on the callback (unless it is a chromium callback)
    if (customViewCallback != null && !customViewCallback.getClass().getName().contains(".chromium.")) {
      // Callbacks whose class name contains .chromium. are not notified. No views are removed
      // here; detaching happens in removeFullscreenVideoView.
      customViewCallback.onCustomViewHidden();
    }

    // Cleared unconditionally, so the next show request starts fresh instead of hitting the
    // already-showing branch.
    customView = null;
    customViewCallback = null;
  }

  @Override
  public boolean addFullscreenVideoView(FullscreenVideoActivity fullscreenActivity) {
    Logger.logDebug("VideoWebChromeClient - API 19+ - addFullscreenVideoView");

    // Refuses when nothing is stored or the view still has a parent, because a view can be
    // attached to only one parent at a time.
    if (customView == null || customView.getParent() != null) {
      return false;
    }

    // The web view learns the fullscreen activity before that activity receives the view.
    client.getAttachedWebView().setFullscreenActivityContext(fullscreenActivity.getActivity());
    fullscreenActivity.setVideoView(customView);
    return true;
  }

  @Override
  public void removeFullscreenVideoView() {
    Logger.logDebug("VideoWebChromeClient - API 19+ - removeFullscreenVideoView");

    if (customView != null) {
      ViewParent parent = customView.getParent();
      // Only customView is removed from its parent, and any siblings stay in place.
      if (parent instanceof ViewGroup) {
        ((ViewGroup) parent).removeView(customView);
      }
    }

    // Teardown continues through the client after the view is detached.
    client.onHideCustomView();
  }

  @Override
  public void pauseFullscreenVideoView() {
    Logger.logDebug("VideoWebChromeClient - API 19+ - pauseFullscreenVideoView");

    // Get focused view
    if (customView != null) {
      View focusedView = ((FrameLayout) customView).getFocusedChild();

      // Reads the this$0 field, the outer ContentVideoView instance of the inner surface class,
      // from the focused child, and calls pause() on it.
      try {
        // Pause the video inside it through the hidden chromium video classes
        Class<?> videoSurfaceViewClazz =
                Class.forName("com.android.org.chromium.content.browser.ContentVideoView$VideoSurfaceView");
        Field thisField = videoSurfaceViewClazz.getDeclaredField("this$0");
        thisField.setAccessible(true);

        // Here pause() is looked up on the field's own type, not on its superclass.
        Method pauseMethod = thisField.getType().getMethod("pause");
        pauseMethod.invoke(thisField.get(focusedView));
      } catch (Exception e) {
        // Missing classes, a null focused child or a child of another type all end here as a
        // logged warning.
        Logger.logWarning("Failed to pause fullscreen video. Not instance of ContentVideoView!?", e);
      }
    }
  }

  @Override
  public void showFullscreenMediaControls() {
    // Only logs; no controls are shown on this API level.
    Logger.logDebug("VideoWebChromeClient - API 19+ - showFullscreenMediaControls");
  }
}
