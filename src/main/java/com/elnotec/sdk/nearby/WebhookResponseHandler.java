/*
 * Wraps a caller's handler for a webhook POST. Success passes straight through. Failure reposts
 * the same URL and payload through ApiClient.postWebhook with one fewer retry, until the count
 * reaches 0 and the caller receives the failure.
 */
package com.elnotec.sdk.nearby;

import android.support.annotation.Nullable;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.elnotec.system.logging.Log2;

import cz.msebera.android.httpclient.Header;

import java.net.URL;

import org.json.JSONObject;

final class WebhookResponseHandler extends JsonHttpResponseHandler {
    final ApiClient apiClient;
    final JsonHttpResponseHandler callerResponseHandler;
    final int retries;
    final URL url;
    final JSONObject payload;

    WebhookResponseHandler(ApiClient apiClient, JsonHttpResponseHandler callerResponseHandler, int retries, URL url, JSONObject payload) {
        this.apiClient = apiClient;
        this.callerResponseHandler = callerResponseHandler;
        this.retries = retries;
        this.url = url;
        this.payload = payload;
    }

    @Override
    public final void onSuccess(int statusCode, Header[] headers, JSONObject jsonResponse) {
        this.callerResponseHandler.onSuccess(statusCode, headers, jsonResponse);
    }

    @Override
    public final void onFailure(int statusCode, Header[] headers, Throwable e, @Nullable JSONObject errorResponse) {
        // Retries are sent at once, with no delay. Starting at 3, the caller sees the third
        // failure. The repost reuses the payload already stamped with ids, and postWebhook writes
        // the same keys again.
        int retries = this.retries - 1;
        Log2.warn("Webhook post failure" + statusCode + " : " + (errorResponse != null ? errorResponse.toString() : "errorResponse is null"));
        if (retries == 0) {
            this.callerResponseHandler.onFailure(statusCode, headers, e, errorResponse);
            return;
        }
        try {
            this.apiClient.postWebhook(this.url, this.payload, retries, this.callerResponseHandler);
        } catch (Exception ex) {
            Log2.error("Failed to retry posting webhook", ex);
            this.callerResponseHandler.onFailure(statusCode, headers, e, errorResponse);
        }
    }
}
