/*
 * Receives the result of one location-update POST and, on failure, schedules a retry. It keeps the
 * updater, location, reason and remaining retry count so that a LocationRetryTask can repeat the
 * call; success only logs the body.
 */
package com.elnotec.sdk.nearby;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.elnotec.sdk.location.RoxLocation;
import com.elnotec.system.logging.Log2;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONObject;

final class LocationUpdateHandler extends JsonHttpResponseHandler {
    final int retries;
    final RoxLocation roxLocation;
    final UpdateReason reason;
    final LocationUpdater updater;

    LocationUpdateHandler(LocationUpdater updater, int retries, RoxLocation roxLocation, UpdateReason reason) {
        this.updater = updater;
        this.retries = retries;
        this.roxLocation = roxLocation;
        this.reason = reason;
    }

    /**
     * The JSON object and array failure variants flatten the error body to a string and pass it to
     * the string variant, so the retry logic lives in one place.
     */
    @Override
    public final void onFailure(int statusCode, Header[] headers, @Nullable Throwable error, @Nullable JSONObject errorResponse) {
        onFailure(statusCode, headers, errorResponse != null ? errorResponse.toString() : null, error);
    }

    @Override
    public final void onFailure(int statusCode, Header[] headers, @Nullable Throwable error, @Nullable JSONArray errorResponse) {
        onFailure(statusCode, headers, errorResponse != null ? errorResponse.toString() : null, error);
    }

    @Override
    public final void onFailure(int statusCode, Header[] headers, @Nullable String errorString, @Nullable Throwable error) {
        String stringError = errorString != null ? ": " + errorString : "";
        String errorMsg = error != null ? ": " + error.getLocalizedMessage() : "";
        Log2.warn("Nearby failure " + statusCode + " : " + stringError + " :");
        Log2.debug("Retries remaining: " + this.retries);
        Log2.error("Throwable message: " + errorMsg);
        // Each failure spends one retry: with a count of 3 the delays are 10 s, 20 s, then 30 s
        // (30 minus 10 times the remaining count), and a count of 0 posts nothing more. new
        // Handler() binds to the calling thread's Looper, so this callback needs a thread that has
        // one.
        int remainingRetries = this.retries - 1;
        if (remainingRetries >= 0) {
            new Handler().postDelayed(new LocationRetryTask(this, remainingRetries), (long) (30 - (remainingRetries * 10)) * 1000L);
        }
    }

    @Override
    public final void onSuccess(int i, Header[] headers, @NonNull JSONObject jSONObject) {
        Log2.debug("Response: " + jSONObject.toString());
    }
}
