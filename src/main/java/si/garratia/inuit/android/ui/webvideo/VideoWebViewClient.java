package si.garratia.inuit.android.ui.webvideo;

import android.webkit.WebViewClient;

/**
 *
 * Web view client required by VideoWebView
 *
 */
public class VideoWebViewClient extends WebViewClient {
}
