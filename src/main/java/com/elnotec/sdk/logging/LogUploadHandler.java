package com.elnotec.sdk.logging;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.loopj.android.http.JsonHttpResponseHandler;

import com.elnotec.system.logging.Log2;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public final class LogUploadHandler extends JsonHttpResponseHandler {

    final EventLogger2 logger;

    private String logId;

    public LogUploadHandler(EventLogger2 logger, String logId) {
        super();
        this.logger = logger;
        this.logId = logId;
    }

    @Override
    public final void onFailure(int statusCode, Header[] headers, @Nullable Throwable throwable, @Nullable JSONObject obj) {
        String jsonString = (obj != null ? ": " + obj.toString() : "");
        String error = (throwable != null ? ": " + throwable.getLocalizedMessage() : "");
        Log2.warn("Failed to post logs: " + statusCode + jsonString + error);
        Log2.debug("Failed to post logs for id " + this.logId + " throwable: " + error);
    }

    @Override
    public final void onSuccess(int statusCode, Header[] headers, @NonNull JSONObject obj) {
        Log2.debug("Beacon logs upload success: " + obj.toString());
        Log2.debug("Removing log id " + this.logId + " from upload queue");
        logger.pendingLogs.remove(logId);
    }
}
