package com.elnotec.sdk.activities;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elnotec.system.logging.Log2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the page of a webview action ("message_data" holds the action, whose url is loaded).
 */
public class ROXWebviewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        try {
            JSONObject data = new JSONObject(getIntent().getStringExtra("message_data"));
            webView.loadUrl(new JSONObject(data.optString("action")).optString("url"));
        } catch (JSONException e) {
            Log2.warn("Couldn't open webview action, json exception", e);
            finish();
        }
    }
}
