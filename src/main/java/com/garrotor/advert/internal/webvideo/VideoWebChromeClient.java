/*
 * A WebChromeClient for ad web views that runs HTML5 fullscreen video through a
 * VideoWebChromeClientProvider from VideoFactory. It turns pop-up windows into loads in the
 * original view, reports JavaScript console errors, and cancels JS dialogs when the web view has
 * no Activity context. Show and hide of the custom view set the fullscreen flag, and the flag then
 * notifies the registered VideoFullscreenListeners. Fullscreen attach, detach, pause and media
 * controls all go to the provider.
 */
package com.garrotor.advert.internal.webvideo;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.garrotor.advert.internal.AdWebView;
import com.garrotor.advert.internal.AdWebViewClient;
import com.garrotor.advert.internal.JSExceptionReportTask;
import com.garrotor.advert.internal.Logger;

import java.util.ArrayList;
import java.util.List;

public class VideoWebChromeClient extends WebChromeClient {

  /**
   * Catches the first URL a page opens in a new window and sends it back to the web view that
   * asked for it. The temporary web view is destroyed right afterward.
   */
  private static class NewWindowWebViewClient extends WebViewClient {
    private WebView originWebView;

    public NewWindowWebViewClient(final WebView webView) {
      this.originWebView = webView;
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
      Logger.logDebug("intercept opening new window for " + url);
      final boolean handled;
      if (originWebView instanceof AdWebView) {
        final WebViewClient client = ((AdWebView)originWebView).getWebViewClient();
        if (client instanceof AdWebViewClient) {
          // The ad's own client may claim the URL, for example to hand it to an external app. Only
          // when it does not is the URL loaded in the original view.
          handled = ((AdWebViewClient)client).overrideUrlLoading(originWebView, url);
        }
        else {
          handled = false;
        }
      }
      else {
        handled = false;
      }
      if (!handled) {
        originWebView.loadUrl(url);
      }
      // The origin reference is dropped and the temporary view destroyed, so the new window never
      // shows and holds nothing.
      originWebView = null;
      view.destroy();
      return true;
    }
  }

  // fields
  private boolean inFullscreen = false;

  private final VideoWebChromeClientProvider provider;
  private VideoWebView webView;

  protected MediaPlayer.OnCompletionListener completionListener;

  protected View loadingView;

  private final List<VideoFullscreenListener> fullscreenListeners = new ArrayList<VideoFullscreenListener>();

  public VideoWebChromeClient(final VideoWebView webView) {
    this.webView = webView;
    provider = VideoFactory.createChromeClientProvider(this);
  }

  @Override
  public boolean onCreateWindow(final WebView view, final boolean dialog, final boolean userGesture, final Message resultMsg) {
    // The application context is used, so the throwaway view does not keep an Activity alive.
    final WebView tempWebView = new WebView(view.getContext().getApplicationContext());
    tempWebView.setWebViewClient(new NewWindowWebViewClient(view));
    ((WebView.WebViewTransport)resultMsg.obj).setWebView(tempWebView);
    resultMsg.sendToTarget();
    return true;
  }

  @SuppressWarnings("checkstyle:LineLength")
  @Override
  public boolean onConsoleMessage(final ConsoleMessage cm) {
    // extract and report JS errors
    if (cm.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
      final String msg;
      if (cm.message().matches(".*[eE]rror.*")) {
        final String errorMsg = cm.message();
        // get the error name
        final String error = errorMsg.replaceAll(".*(\\b[a-zA-Z]*[eE]rror).*", "$1");
        // get everything after : (which should be error message)
        final String message = errorMsg.substring(errorMsg.indexOf(':') + 1);
        msg = "e=" + error.trim() + "&o=" + message.trim();
      }
      else {
        // Messages that do not mention error are sent whole as the error name, with an empty
        // message part.
        msg = "e=" + cm.message().trim() + "&o=";
      }

      // add position
      final String report = msg + " Line Number " + cm.lineNumber() + " of " + cm.sourceId();
      new JSExceptionReportTask(report).execute();
    }

    final String message = cm.message() + "  --> level: " + cm.messageLevel().name() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId();
    // DEBUG, LOG, TIP and WARNING are all logged as warnings; ERROR and any other level are logged
    // as errors.
    switch (cm.messageLevel()) {
    case DEBUG:
    case LOG:
    case TIP:
      Logger.logWarning("ChromeClient", message);
      break;
    case ERROR:
      Logger.logError("ChromeClient", message);
      break;
    case WARNING:
      Logger.logWarning("ChromeClient", message);
      break;
    default:
      Logger.logError("ChromeClient", message);
      break;
    }

    // Returning true marks the message as handled by this client.
    return true;
  }

  @Override
  public void onProgressChanged(final WebView view, final int newProgress) {
    super.onProgressChanged(view, newProgress);
  }

  private boolean cancelIfNotActivity(final Context context, final JsResult jsResult) {
    // Android can show a dialog only from an Activity context. For any other context the JS result
    // is cancelled, so the page is not left waiting for an answer, and the caller returns true.
    if (!(context instanceof Activity)) {
      jsResult.cancel();
      return true;
    }
    return false;
  }

  @Override
  public boolean onJsAlert(final WebView view, final String url, final String message, final JsResult result) {
    if (cancelIfNotActivity(view.getContext(), result)) {
      Logger.logWarning("Cannot create alert dialog with message: \"" + message + "\"");
      return true;
    }

    return super.onJsAlert(view, url, message, result);
  }

  @Override
  public boolean onJsConfirm(final WebView view, final String url, final String message, final JsResult result) {
    if (cancelIfNotActivity(view.getContext(), result)) {
      Logger.logWarning("Cannot create confirm dialog with message: \"" + message + "\"");
      return true;
    }

    return super.onJsConfirm(view, url, message, result);
  }

  @Override
  public boolean onJsPrompt(final WebView view, final String url, final String message, final String defaultValue, final JsPromptResult result) {
    if (cancelIfNotActivity(view.getContext(), result)) {
      Logger.logWarning("Cannot create prompt dialog with message: \"" + message + "\"");
      return true;
    }

    return super.onJsPrompt(view, url, message, defaultValue, result);
  }

  public void setOnCompletionListener(final MediaPlayer.OnCompletionListener completionListener) {
    this.completionListener = completionListener;
  }

  /**
   * Providers and subclasses can read this to pass completion on to the player.
   */
  public MediaPlayer.OnCompletionListener getOnCompletionListener() {
    return completionListener;
  }

  public boolean isInFullscreenVideoMode() {
    return inFullscreen;
  }

  protected VideoWebView getAttachedWebView() {
    return webView;
  }

  @Override
  public View getVideoLoadingProgressView() {
    // Built on the attached web view's context, so this needs webView to be non-null, which means
    // destroy has not run yet.
    final ProgressBar view = new ProgressBar(webView.getContext());

    view.setIndeterminate(true);
    view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    // Kept so destroyVideoLoadingProgressView can remove it later.
    loadingView = view;
    return view;
  }

  public void destroyVideoLoadingProgressView() {
    // Precondition: getVideoLoadingProgressView must have run since the last destroy, because
    // loadingView is used without a null check. The view is hidden, detached from any parent, and
    // dropped.
    loadingView.setVisibility(View.GONE);
    final ViewParent parent = loadingView.getParent();
    if (parent instanceof ViewGroup) {
      ((ViewGroup)parent).removeView(loadingView);
    }
    loadingView = null;
  }

  @Override
  public void onShowCustomView(final View view, final int requestedOrientation, final CustomViewCallback callback) {
    // The orientation-taking variant is sent to the two-argument one, so both reach the provider
    // and set the flag.
    onShowCustomView(view, callback);
  }

  @Override
  public void onShowCustomView(final View view, final CustomViewCallback callback) {
    super.onShowCustomView(view, callback);
    // The provider shows the view before the flag flips. Listeners told of the change therefore
    // see fullscreen already in place.
    provider.onShowCustomView(view, callback);
    setInFullscreen(true);
  }

  @Override
  public void onHideCustomView() {
    super.onHideCustomView();
    // The provider removes the view before listeners hear of the close. FullscreenVideoActivity
    // finishes on that notice.
    provider.onHideCustomView();
    setInFullscreen(false);
  }

  private void setInFullscreen(final boolean flag) {
    inFullscreen = flag;
    notifyFullscreenListeners();
  }

  public void destroy() {
    // Afterward getWebView returns null, which the fullscreen activity and handler check before
    // using the view.
    webView = null;
    completionListener = null;
  }

  public VideoWebView getWebView() {
    return webView;
  }

  public void registerFullscreenListener(final VideoFullscreenListener videoFullscreenListener) {
    // Duplicates, as judged by equals, are ignored, so each listener is called once per change.
    if (!fullscreenListeners.contains(videoFullscreenListener)) {
      fullscreenListeners.add(videoFullscreenListener);
      Logger.logDebug("Video fullscreen listener registered");
    }
  }

  public void unregisterFullscreenListener(final VideoFullscreenListener videoFullscreenListener) {
    if (fullscreenListeners.remove(videoFullscreenListener)) {
      Logger.logDebug("Video fullscreen listener unregistered");
    }
  }

  private void notifyFullscreenListeners() {
    Logger.logDebug("Video fullscreen - notifying " + fullscreenListeners.size() + " listeners.");
    // With no listeners, the loop below is skipped.
    if (fullscreenListeners.size() == 0) {
      return;
    }

    for (final VideoFullscreenListener listener : fullscreenListeners) {
      // Every listener gets the same call, based on the flag as it is after the change.
      if (inFullscreen) {
        listener.onFullscreenOpened();
      }
      else {
        listener.onFullscreenClosed();
      }
    }
  }

  protected boolean attachFullscreenVideo(final FullscreenVideoActivity videoActivity) {
    // Returns the provider's answer. False makes FullscreenVideoActivity finish without a handler.
    return provider.addFullscreenVideoView(videoActivity);
  }

  protected void detachFullscreenVideo() {
    provider.removeFullscreenVideoView();
  }

  protected void pauseFullscreenVideo() {
    provider.pauseFullscreenVideoView();
  }

  protected void showMediaControls() {
    provider.showFullscreenMediaControls();
  }
}
