/*
 * Handles the registration HTTP response. On success it marks the shared Registration as
 * registered, takes the alias from the response, applies the option bits and feature bitmap from
 * the config payload, replaces the named beacon regions and starts monitoring, and copies geo
 * tuning values into EngineConfig; only then does it refresh nearby data for the last known
 * location. On failure it clears the registered flag and logs the headers, status, body and error.
 */
package com.elnotec.sdk.nearby;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.elnotec.sdk.push.OptionBits;
import com.elnotec.sdk.engine.EngineConfig;
import com.elnotec.sdk.engine.FeatureSet;
import com.elnotec.sdk.location.LocationManager;
import com.elnotec.sdk.location.RoxLocation;
import com.elnotec.sdk.regions.RegionManager;
import com.elnotec.sdk.regions.beacon.BeaconRegionListener;
import com.elnotec.system.logging.Log2;
import com.elnotec.system.exceptions.MissingApplicationIdException;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public final class RegistrationResponseHandler extends JsonHttpResponseHandler {

    final Registration registration;

    public RegistrationResponseHandler(Registration registration) {
        super();
        this.registration = registration;
    }

    @Override
    public final void onSuccess(int statusCode, Header[] headers, @NonNull JSONObject responseObject) {
        this.registration.registered = true;
        Log2.debug("Registration success!");
        Log2.debug("Registration response: " + responseObject.toString());

        // optString with a null fallback sets the alias to null when the response has none,
        // replacing any alias held before.
        this.registration.alias = responseObject.optString("alias", null);

        //Immediately apply the payload if available
        try {
            // If config_payload exists but is not an object, getJSONObject throws into the outer
            // catch, which skips the beacon and geo steps as well.
            JSONObject payload = responseObject.has("config_payload") ? responseObject.getJSONObject("config_payload") : null;
            if (payload != null) {
                // optInt returns 0 when "o" is absent, so applyOptions then receives 0.
                OptionBits.applyOptions(payload.optInt("o"));
                int bitmap = payload.optInt("f");
                // A zero bitmap leaves the current features untouched instead of clearing them;
                // for example, a payload without "f" keeps the earlier flags.
                if (bitmap == 0) {
                    Log2.debug("No feature flags to process");
                } else {
                    FeatureSet features = FeatureSet.getInstance();
                    Log2.debug("Updating feature flags with bitmap: " + bitmap);
                    features.features = bitmap;
                    features.logFeatures();
                }

            } else {
                Log2.debug("No payload found to process, bailing");
            }

            // optJSONObject returns null for a missing or non-object value, so existing regions
            // stay and monitoring is not restarted.
            JSONObject namedRegionsJSON = responseObject.optJSONObject("beacons");
            // only update if we get back named regions
            if (namedRegionsJSON != null) {
                RegionManager.getInstance().updateNamedRegions(namedRegionsJSON);
                BeaconRegionListener.getInstance();
                BeaconRegionListener.startBeaconMonitoring();
            }

            // apply the location tuning values from the geo payload
            EngineConfig config;
            try {
                config = EngineConfig.getInstance();

                try {
                    // extract the data from the geo tag
                    final JSONObject geoPayload = (JSONObject)responseObject.get("geo");

                    // Each value is read in its own try, so a missing or non-numeric one does not
                    // stop the others: accuracy sets speedFactor, max_age sets timeoutFactor,
                    // actionable sets distanceFactor.
                    try {
                        final Double speedFactor = geoPayload.getDouble("accuracy");
                        config.speedFactor = speedFactor;
                    }
                    catch(JSONException e1) {
                        e1.printStackTrace();
                    }

                    try {
                        final Double timeoutFactor = geoPayload.getDouble("max_age");
                        config.timeoutFactor = timeoutFactor;
                    }
                    catch(JSONException e2) {
                        e2.printStackTrace();
                    }

                    try {
                        final Double distanceFactor = geoPayload.getDouble("actionable");
                        config.distanceFactor = distanceFactor;
                    }
                    catch(JSONException e3) {
                        e3.printStackTrace();
                    }
                } catch (JSONException e) {
                    // no geo payload; keep the current values
                }

            }
            catch(MissingApplicationIdException e)  {
                // A missing application id skips only the geo tuning; features and regions have
                // already been applied.
                e.printStackTrace();
            }

        } catch (JSONException e) {
            Log2.error( "Couldn't handle registration response, json exception", e);
        }



        //Only do this after we've processed the config payload
        RoxLocation lastUserLocation = LocationManager.getInstance().getRoxLocation();
        if (lastUserLocation != null) {
            NearbyManager.getInstance().updateForLocation(lastUserLocation);
        }
    }

    @Override
    public final void onFailure(int statusCode, @Nullable Header[] headers, @Nullable String responseString, @Nullable Throwable throwable) {
        // The failure path never changes the alias; headers are logged at error level, the status
        // and body at warn.
        this.registration.registered = false;
        if (headers != null) {
            Log2.error("Headers:");
            for (int i = 0; i < headers.length; i++) {
                Log2.error(headers[i].getName() + ", " + headers[i].getValue());
            }
        }

        String responseStr = (responseString != null) ? ": " + responseString : "";
        String throwableStr = (throwable != null) ? ": " + throwable.getLocalizedMessage() : "";

        Log2.warn("Registration failure " + statusCode + responseStr);
        Log2.debug("Registration failure throwable " + throwableStr);
    }
}
