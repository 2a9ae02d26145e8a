/*
 * Handles the reply to one nearby PUT. Success hands the JSON to
 * NearbyManager.handleNearbyResponse. Failure logs and, while retries remain, schedules a
 * NearbyRetryTask that repeats callNearby with the same location, beacons and reason and one fewer
 * retry.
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
import org.json.JSONException;
import org.json.JSONObject;

final class NearbyResponseHandler extends JsonHttpResponseHandler {
    final NearbyManager manager;
    final int retries;
    final RoxLocation roxLocation;
    final JSONArray beacons;
    final NearbyReason reason;

    NearbyResponseHandler(NearbyManager manager, int retries, RoxLocation roxLocation, JSONArray beacons, NearbyReason reason) {
        this.manager = manager;
        this.retries = retries;
        this.roxLocation = roxLocation;
        this.beacons = beacons;
        this.reason = reason;
    }

    @Override
    public final void onSuccess(int i, Header[] headers, @NonNull JSONObject jSONObject) {
        try {
            // JSON errors while applying the response are logged and not retried.
            this.manager.handleNearbyResponse(jSONObject, this.roxLocation);
        } catch (JSONException e) {
            Log2.error("Couldn't parse nearby response, json exception", e);
        }
    }

    @Override
    public final void onFailure(int statusCode, Header[] headers, @Nullable Throwable e, @Nullable JSONObject errorResponse) {
        onFailure(statusCode, headers, errorResponse != null ? errorResponse.toString() : null, e);
    }

    @Override
    public final void onFailure(int statusCode, Header[] headers, @Nullable Throwable e, @Nullable JSONArray errorResponse) {
        onFailure(statusCode, headers, errorResponse != null ? errorResponse.toString() : null, e);
    }

    @Override
    public final void onFailure(int statusCode, Header[] headers, @Nullable String errorResponse, @Nullable Throwable e) {
        String optionalErrorResponse = errorResponse != null ? ": " + errorResponse : "";
        String error = e != null ? ": " + e.getLocalizedMessage() : "";
        Log2.warn("Nearby failure " + statusCode + " : " + optionalErrorResponse + " :");
        Log2.debug("Retries remaining: " + this.retries);
        Log2.error("Throwable message: " + error);
        // With the starting count of 3, retries fire after 10, 20 and 30 seconds, and a count of 0
        // ends the chain. The new Handler binds to the current thread's Looper.
        int retries = this.retries - 1;
        if (retries >= 0) {
            new Handler().postDelayed(new NearbyRetryTask(this, retries), (long) (30 - (retries * 10)) * 1000L);
        }
    }
}
