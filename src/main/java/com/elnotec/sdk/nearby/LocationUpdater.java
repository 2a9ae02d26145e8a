/*
 * Sends the device's current location and update reason to the devices update endpoint. Each call
 * builds a fresh ApiClient and a LocationUpdateHandler, which on failure reschedules this same
 * method with a smaller count, so count is the number of retries still allowed.
 */
package com.elnotec.sdk.nearby;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elnotec.sdk.ELNOTECService;
import com.elnotec.sdk.engine.EngineConfig;
import com.elnotec.sdk.location.RoxLocation;
import com.elnotec.system.logging.Log2;

import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public final class LocationUpdater {
    public static LocationUpdater instance;

    /**
     * Only logs, and sends nothing, when location is disabled in EngineConfig or no location is
     * given.
     */
    public final void sendLocationUpdate(@Nullable RoxLocation roxLocation, @NonNull UpdateReason reason, int count) {
        if (!EngineConfig.locationEnabled) {
            Log2.info("Not going to call nearby, location deactivated");
        } else if (roxLocation == null) {
            Log2.info("Not going to call nearby, location null");
        } else {
            JSONObject jsonBody = new JSONObject();
            try {
                JSONObject json = roxLocation.toJson();
                // The reason's string value, lowercased, is placed inside the location object
                // under loc_reason; for example, FOREGROUND sends opened.
                json.putOpt("loc_reason", reason.value.toLowerCase());
                jsonBody.putOpt("location", json);
                jsonBody.putOpt("application_id", EngineConfig.appId);
                ApiClient apiClient = ApiClient.create();
                LocationUpdateHandler handler = new LocationUpdateHandler(this, count, roxLocation, reason);
                StringEntity entity = new StringEntity(jsonBody.toString());
                entity.setContentType("application/json");
                // Resolved on each call so the current device and app ids are substituted. Unlike
                // the other requests here, this one passes the app context to the client.
                String path = ApiClient.resolvePath("<api_root>/devices/<device_id>/update");
                Log2.debug("Location update path: " + path);
                Log2.debug("Location update POST json: " + jsonBody.toString());
                apiClient.client.post(ELNOTECService.appContext, path, entity, "application/json", handler);
            } catch (JSONException e) {
                Log2.error("Couldn't post requested nearby, json exception", e);
            } catch (UnsupportedEncodingException e2) {
                Log2.error("Coudn't post requested nearby, encoding exception", e2);
            }
        }
    }
}
