package com.garrotor.advert.internal;

import android.os.Message;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import si.garratia.inuit.android.ui.webvideo.VideoWebChromeClient;

/**
 * The chrome client of an ad web view: inuit's video chrome client (HTML5 video, fullscreen) plus what ads need of
 * their own: windows the ad opens go through the ad's URL handling, and the ad's JavaScript errors are reported to
 * the tracking server.
 */
public class AdWebChromeClient extends VideoWebChromeClient {

  private static class NewWindowWebViewClient extends WebViewClient {
    private WebView originWebView;

    NewWindowWebViewClient(final WebView webView) {
      this.originWebView = webView;
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
      Logger.logDebug("intercept opening new window for " + url);
      boolean handled = false;
      if (originWebView instanceof AdWebView) {
        final WebViewClient client = ((AdWebView) originWebView).getWebViewClient();
        if (client instanceof AdWebViewClient) {
          handled = ((AdWebViewClient) client).overrideUrlLoading(originWebView, url);
        }
      }
      if (!handled) {
        originWebView.loadUrl(url);
      }
      originWebView = null;
      view.destroy();
      return true;
    }
  }

  public AdWebChromeClient(AdWebView webView) {
    super(webView);
    JSExceptionReportTask.reportUrl = Utils.getResString(webView.getContext(), "advert_js_error_url");
  }

  @Override
  public boolean onCreateWindow(final WebView view, final boolean dialog, final boolean userGesture, final Message resultMsg) {
    final WebView tempWebView = new WebView(view.getContext().getApplicationContext());
    tempWebView.setWebViewClient(new NewWindowWebViewClient(view));
    ((WebView.WebViewTransport) resultMsg.obj).setWebView(tempWebView);
    resultMsg.sendToTarget();
    return true;
  }

  @Override
  public boolean onConsoleMessage(final ConsoleMessage cm) {
    // extract and report JS errors
    if (cm.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
      final String msg;
      if (cm.message().matches(".*[eE]rror.*")) {
        final String errorMsg = cm.message();
        final String error = errorMsg.replaceAll(".*(\\b[a-zA-Z]*[eE]rror).*", "$1");
        final String message = errorMsg.substring(errorMsg.indexOf(':') + 1);
        msg = "e=" + error.trim() + "&o=" + message.trim();
      } else {
        msg = "e=" + cm.message().trim() + "&o=";
      }
      new JSExceptionReportTask(msg + " Line Number " + cm.lineNumber() + " of " + cm.sourceId()).execute();
    }
    final String message = cm.message() + "  --> level: " + cm.messageLevel().name() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId();
    if (cm.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
      Logger.logError("ChromeClient", message);
    } else {
      Logger.logWarning("ChromeClient", message);
    }
    return true;
  }
}
