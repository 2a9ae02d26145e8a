/*
 * Receives the result of a set-alias request. The requested alias goes into the shared
 * Registration only on success, and the callback then gets a success message. On failure the
 * registration is left as it was, and the callback message names both the requested alias and the
 * current one.
 */
package com.elnotec.sdk.nearby;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.elnotec.system.logging.Log2;
import com.elnotec.system.classes.ELNOTECStatusCallback;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public final class SetAliasHandler extends JsonHttpResponseHandler {

    final Registration registration;
    final ELNOTECStatusCallback callback;
    final String alias;

    public SetAliasHandler(Registration registration, String alias, ELNOTECStatusCallback callback) {
        super();
        this.registration = registration;
        this.alias = alias;
        this.callback = callback;
    }

    @Override
    public final void onSuccess(int statusCode, Header[] headers, @NonNull JSONObject responseObject) {
        Log2.debug("Set alias success!");
        Log2.debug("Set alias response: " + responseObject.toString());
        this.registration.alias = this.alias;

        this.callback.onSuccess("Alias successfully set to: " + this.registration.alias);
    }

    @Override
    public final void onFailure(int statusCode, Header[] headers, @Nullable Throwable errorResponse, @Nullable JSONObject responseObject) {
        // A null body or throwable turns into an empty suffix, so the failure path still reaches
        // the callback.
        String objStr = (responseObject != null) ? ": " + responseObject.toString() : "";
        String throwableStr = (errorResponse != null) ? ": " + errorResponse.getLocalizedMessage() : "";
        Log2.info("Set alias failure " + statusCode + objStr);
        Log2.error("Set alias failure throwable: " + throwableStr);
        this.callback.onFailure("Failed to set alias: " + this.alias + ". Current alias is: " + this.registration.alias);
    }
}
