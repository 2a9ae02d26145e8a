/*
 * Decides when to fetch the nearby action and signal configuration for the device, and applies it.
 * updateForLocation and updateForBeacons feed callNearby, which takes one of three paths: replay a
 * persisted response that is both close enough and recent enough, skip when a response was applied
 * under a minute ago, or PUT the location and ranged beacons to the nearby endpoint. Every
 * response, live or replayed, goes through handleNearbyResponse. It records the last location and
 * time, persists the response, pushes actions and signals to the action, region and receiver
 * managers, and restarts monitoring. It also updates the distance and expiry thresholds in
 * EngineConfig that the next decision reads.
 */
package com.elnotec.sdk.nearby;

import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elnotec.R;
import com.elnotec.sdk.ELNOTECService;
import com.elnotec.sdk.actions.ActionManager;
import com.elnotec.sdk.engine.EngineConfig;
import com.elnotec.sdk.engine.Feature;
import com.elnotec.sdk.engine.FeatureSet;
import com.elnotec.sdk.location.RoxLocation;
import com.elnotec.sdk.signals.ReceiverRegistry;
import com.elnotec.sdk.regions.RegionManager;
import com.elnotec.sdk.regions.beacon.BeaconRegionListener;
import com.elnotec.sdk.regions.geofence.GeofenceRegionListener;
import com.elnotec.system.logging.Log2;

import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NearbyManager {
    /**
     * Set by getInstance on first use.
     */
    public static NearbyManager instance = null;
    @Nullable
    private RoxLocation lastNearbyLocation;
    @Nullable
    private String cachedResponse;
    private RoxLocation cachedLocation;
    /**
     * Time in milliseconds of the last applied response; it drives the one-minute throttle in
     * callNearby.
     */
    private long lastNearbyTime = 0;
    /**
     * Time the restored response was saved; compared against refreshIntervalMinutes.
     */
    private long cachedTime;
    private int radiusMeters = 5000;
    private long startTime = System.currentTimeMillis();

    protected NearbyManager() {
        RoxLocation roxLocation;
        // The persisted cache is restored only when the service was restarted by the OS. On a
        // normal start all cache fields stay empty, so the first callNearby goes to the network.
        if (ELNOTECService.restartedByOs) {
            String lastResponse = PreferenceManager.getDefaultSharedPreferences(ELNOTECService.appContext).getString("last_nearby_json", null);
            double lastLat = (double) PreferenceManager.getDefaultSharedPreferences(ELNOTECService.appContext).getFloat("last_nearby_lat", 0.0f);
            double lastLon = (double) PreferenceManager.getDefaultSharedPreferences(ELNOTECService.appContext).getFloat("last_nearby_lon", 0.0f);
            long lastTime = PreferenceManager.getDefaultSharedPreferences(ELNOTECService.appContext).getLong("last_nearby_time", 0);
            // A stored latitude or longitude of exactly 0 counts as absent, since 0 is also the
            // default for a missing key. The values were stored as floats, so the restored
            // position has float precision.
            if (!(lastLat == 0.0d || lastLon == 0.0d)) {
                roxLocation = new RoxLocation(new Location("stored"));
                roxLocation.setLatitude(lastLat);
                roxLocation.setLongitude(lastLon);
                this.cachedLocation = roxLocation;
            }
            if (lastTime != 0) {
                this.cachedTime = lastTime;
            }
            if (lastResponse != null) {
                this.cachedResponse = lastResponse;
            }
        }
    }

    @NonNull
    public static NearbyManager getInstance() {
        if (instance == null) {
            instance = new NearbyManager();
        }
        return instance;
    }

    /**
     * Returns true when callNearby was invoked, not necessarily when a request went out, because
     * callNearby may replay the cache or throttle. Without a previous response it always calls.
     * Otherwise it calls only when the distance from the last applied location exceeds
     * EngineConfig.ingestLimit; with a limit of 100, a distance of 150 calls and a distance of 80
     * returns false.
     */
    public final boolean updateForLocation(RoxLocation roxLocation) {
        if (!FeatureSet.getInstance().isEnabled(Feature.NEARBY_LOCATION)) {
            Log2.debug("Nearby location feature is disabled, ignoring");
            return false;
        } else if (this.lastNearbyLocation == null) {
            Log2.debug("No previous successful nearby, updating automatically.");
            callNearby(roxLocation, null, NearbyReason.LOCATION, 3);
            return true;
        } else {
            double distanceFromLast = (double) this.lastNearbyLocation.distanceTo(roxLocation);
            if (distanceFromLast <= EngineConfig.ingestLimit) {
                return false;
            }
            Log2.debug("Distance delta threshold met. Delta is " + distanceFromLast + " threshold is " + EngineConfig.ingestLimit + ". Calling nearby");
            callNearby(roxLocation, null, NearbyReason.LOCATION, 3);
            return true;
        }
    }

    /**
     * Calls nearby on every beacon report while the feature is on, with three retries; only the
     * cache and throttle checks in callNearby hold it back.
     */
    public final boolean updateForBeacons(RoxLocation roxLocation, JSONArray jSONArray) {
        if (!FeatureSet.getInstance().isEnabled(Feature.NEARBY_BEACONS)) {
            Log2.debug("Nearby beacons feature is disabled, ignoring");
            return false;
        }
        callNearby(roxLocation, jSONArray, NearbyReason.BEACONS, 3);
        return true;
    }

    /**
     * count is the number of retries left for this request. It is handed to NearbyResponseHandler,
     * which calls back here with one less after a failure. The checks run in order: cache replay,
     * then throttle, then network.
     */
    public final void callNearby(@Nullable RoxLocation roxLocation, JSONArray jSONArray, @NonNull NearbyReason reason, int count) {
        Log2.debug("Nearby - Calling nearby, reason: " + reason.name());
        if (EngineConfig.locationEnabled) {
            // A persisted response is reused only when it is both near enough and recent enough
            boolean useLastNearby = false;
            // If any of the cached response, cached location, cached time or current location is
            // missing, the cache is skipped.
            if (!(this.cachedResponse == null || this.cachedLocation == null || this.cachedTime == 0 || roxLocation == null)) {
                Log2.debug("Loaded nearby cache available");
                double distanceFromLast = (double) roxLocation.distanceTo(this.cachedLocation);
                if (distanceFromLast > EngineConfig.ingestLimit) {
                    Log2.debug("Loaded nearby cache too distant from current location. Won't use. Distance: " + distanceFromLast + " greater than " + EngineConfig.ingestLimit + " threshold");
                } else {
                    Log2.debug("Loaded nearby cache within threshold of " + EngineConfig.ingestLimit + " at " + distanceFromLast);
                    // Age is in whole minutes by integer division: 29 minutes 59 seconds counts as
                    // 29, and the cache is still used when the age equals refreshIntervalMinutes.
                    long age = (System.currentTimeMillis() - this.cachedTime) / 60000;
                    if (age > EngineConfig.refreshIntervalMinutes) {
                        Log2.debug("Nearby cache has expired. " + age + " exceeds" + EngineConfig.refreshIntervalMinutes + " threshold");
                    } else {
                        Log2.debug("Nearby cache within time threshold of " + EngineConfig.refreshIntervalMinutes + " at " + age);
                        useLastNearby = true;
                    }
                }
            } else {
                Log2.debug("No nearby cache to load from");
            }
            if (useLastNearby) {
                try {
                    handleNearbyResponse(new JSONObject(this.cachedResponse), roxLocation);
                } catch (JSONException e) {
                    Log2.error("Couldn't handle persisted JSON nearby", e);
                }
                // Cleared even if the replay threw, so a bad persisted response is not replayed
                // again; the cached location and time stay set but are ignored once the response
                // is gone.
                this.cachedResponse = null;
            } else if (reason != NearbyReason.FORCED && this.lastNearbyTime != 0 && System.currentTimeMillis() - this.lastNearbyTime < 60000) {
                Log2.debug("Nearby was called < 1 minute ago. Won't call again");
            } else {
                JSONObject jsonBody = new JSONObject();
                try {
                    if (roxLocation != null) {
                        jsonBody.putOpt("loc", roxLocation.toJson());
                    }
                    // putOpt leaves out ranged_beacons when the array is null, as for
                    // location-triggered calls.
                    jsonBody.putOpt("ranged_beacons", jSONArray);
                    jsonBody.putOpt("reason", reason);
                    ApiClient apiClient = ApiClient.create();
                    NearbyResponseHandler handler = new NearbyResponseHandler(this, count, roxLocation, jSONArray, reason);
                    jsonBody.put("device_id", EngineConfig.deviceId);
                    jsonBody.put("application_id", EngineConfig.appId);
                    StringEntity entity = new StringEntity(jsonBody.toString());
                    entity.setContentType("application/json");
                    String endpoint = ELNOTECService.appContext.getString(R.string.elnotec_service_url) + "/api/v5/beacons/nearby";
                    Log2.debug("Nearby path: " + endpoint);
                    Log2.debug("Nearby PUT json: " + jsonBody.toString(4));
                    // Sent as a PUT to the v5 nearby endpoint, whereas the location and log
                    // updates in this package use POST.
                    apiClient.client.put(null, endpoint, entity, "application/json", handler);
                } catch (JSONException e2) {
                    Log2.error("Couldn't post requested nearby, json exception", e2);
                } catch (UnsupportedEncodingException e3) {
                    Log2.error("Coudn't post requested nearby, encoding exception", e3);
                }
            }
        } else {
            Log2.info("Not going to call nearby, location deactivated");
        }
    }

    /**
     * Called for both live and replayed responses.
     */
    public final void handleNearbyResponse(@NonNull JSONObject jSONObject, @Nullable RoxLocation roxLocation) throws JSONException {
        Log2.debug("Nearby success: " + jSONObject.toString(4));
        // Set before any parsing, so a response that later fails on a missing key still counts as
        // applied for the distance check and the throttle.
        this.lastNearbyLocation = roxLocation;
        this.lastNearbyTime = System.currentTimeMillis();
        // Persisted only when there is a location, since a cache replay needs one to compare
        // against. The first commit writes the JSON, and the second writes the coordinates and the
        // time.
        if (roxLocation != null) {
            SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(ELNOTECService.appContext).edit();
            edit.putString("last_nearby_json", jSONObject.toString()).commit();
            edit.putFloat("last_nearby_lat", (float) roxLocation.getLatitude());
            edit.putFloat("last_nearby_lon", (float) roxLocation.getLongitude());
            edit.putLong("last_nearby_time", System.currentTimeMillis());
            edit.commit();
        }
        for (String nearbyLine : jSONObject.toString(4).split("\n")) {
            Log2.verbose(nearbyLine);
        }
        // The actions and signals arrays are required: getJSONArray throws JSONException if either
        // is missing, leaving the later steps undone.
        ActionManager.getInstance().updateActions(jSONObject.getJSONArray("actions"));
        RegionManager.getInstance().updateBeaconRegions(jSONObject.getJSONArray("signals"));
        RegionManager.getInstance().updateGeofenceRegions(jSONObject.getJSONArray("signals"));
        ReceiverRegistry.getInstance().updateSignals(jSONObject.getJSONArray("signals"));
        BeaconRegionListener.getInstance().startBeaconRegionMonitoring();
        // Geofence monitoring is stopped and started again after the regions are updated, while
        // beacon monitoring is only started.
        GeofenceRegionListener.getInstance().stopGeofenceMonitoring();
        GeofenceRegionListener.getInstance().startGeofenceMonitoring();
        // A meta value of 0 leaves the current setting unchanged. Non-zero radius_update_meters
        // and expires_in_minutes replace the thresholds that updateForLocation and callNearby read
        // next.
        if (jSONObject.getJSONObject("meta") != null) {
            JSONObject meta = jSONObject.getJSONObject("meta");
            int new_meters = meta.getInt("radius_meters");
            int new_updated_meters = meta.getInt("radius_update_meters");
            int new_refresh_minutes = meta.getInt("expires_in_minutes");
            if (new_updated_meters != 0) {
                EngineConfig.ingestLimit = new_updated_meters;
            }
            if (new_meters != 0) {
                this.radiusMeters = new_meters;
            }
            if (new_refresh_minutes != 0) {
                EngineConfig.refreshIntervalMinutes = new_refresh_minutes;
            }
        }
    }
}
