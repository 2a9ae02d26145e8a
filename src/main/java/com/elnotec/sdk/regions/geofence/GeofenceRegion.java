/*
 * Models a circular geofence read from a JSON object. The JSON gives an optional location (lat,
 * lon, radius), a required name and id, required meta.tags, and is_app, which defaults to true.
 * The upper-cased id becomes both the regionId and the request id of a Play Services Geofence that
 * fires on enter and exit and never expires. toJson flattens these fields back out and also serves
 * as the action JSON. verifyEntry and verifyExit pass events through GeofenceVerifier only while
 * the REQUIRE_GEOFENCE_VERIFICATION feature is enabled.
 */
package com.elnotec.sdk.regions.geofence;

import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.location.Geofence;
import com.elnotec.sdk.actions.ActionJsonSource;
import com.elnotec.sdk.actions.ActionTrigger;
import com.elnotec.sdk.actions.SignalAction;
import com.elnotec.sdk.engine.EngineConfig;
import com.elnotec.sdk.engine.Feature;
import com.elnotec.sdk.engine.FeatureSet;
import com.elnotec.sdk.regions.SignalOriginType;
import com.elnotec.system.exceptions.MissingApplicationIdException;
import com.elnotec.system.logging.Log2;
import com.elnotec.system.regions.Region;
import com.elnotec.system.regions.RegionType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Special Region model object that represents a Geofence region determined by
 * center point and radius
 */
public final class GeofenceRegion extends Region implements ActionJsonSource, SignalAction {
    /**
     * These stay 0 when the input has no location object.
     */
    public double latitude, longitude;
    public float radius;
    /**
     * Filled by the constructor with either no Geofence or exactly one.
     */
    public List geofences;

    private String name;
    /**
     * Built once in the constructor and returned as the same object by each getTrigger call.
     */
    private ActionTrigger signalOrigin;

    private boolean isAppRegion;

    private JSONArray tags;

    /**
     * A JSONException is thrown when name, id, meta or meta.tags is missing, or when a present
     * location lacks lat, lon or radius.
     */
    public GeofenceRegion(@NonNull JSONObject mGeo) throws JSONException {
        type = RegionType.GEO;
        JSONObject location = mGeo.optJSONObject("location");
        if (location != null) {
            latitude = location.getDouble("lat");
            longitude = location.getDouble("lon");
            // Narrowed to float, the type used by the radius field and by setCircularRegion.
            radius = (float) location.getDouble("radius");
        }

        name = mGeo.getString("name");
        isAppRegion = mGeo.optBoolean("is_app", true);
        tags = mGeo.getJSONObject("meta").getJSONArray("tags");

        // An id of "abc" becomes "ABC", and the Geofence request id below uses this same
        // upper-cased value.
        regionId = mGeo.getString("id").toUpperCase();
        // This must come after regionId is assigned, otherwise the trigger would capture an unset
        // id.
        signalOrigin = new ActionTrigger(regionId, "geofence");

        List<Geofence> fList = new ArrayList<Geofence>();
        // Without a location no Geofence is built, so geofences ends up as an empty list.
        if (location != null) {
            /* Build Geofence Object */
            Geofence fence = new Geofence.Builder().setRequestId(regionId)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                    .setCircularRegion(latitude, longitude, radius)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE).build();
            fList.add(fence);
        }
        this.geofences = fList;
    }

    // public JSON serialization
    @Override
    @NonNull
    public JSONObject toJson() {
        // If put rejects a value, the exception is logged and the fields already added are
        // returned.
        JSONObject obj = new JSONObject();
        try {
            obj.putOpt("id", regionId);
            obj.putOpt("lat", latitude);
            obj.putOpt("lon", longitude);
            obj.putOpt("radius", radius);
            obj.putOpt("tags", tags);
            obj.putOpt("name", name);
            // lat, lon and radius are written at the top level rather than under "location", so
            // this output is not in the shape the constructor reads.
            obj.putOpt("origin_type", "geofence");
        } catch (JSONException e) {
            Log2.d("JSON Exception creating public geofence");
        }
        return obj;
    }


    /**
     * Gate-checks whether we are within the Geofence area
     *
     * @return verified event, or not.
     */
    public final Boolean verifyEntry(@Nullable Location location) {

        // With verification disabled, every entry is accepted, even one with a null location.
        if (!FeatureSet.getInstance().isEnabled(Feature.REQUIRE_GEOFENCE_VERIFICATION)) {
            return true;
        }
        Log2.d("GRgn - Attempt to Verify Entry to Region: " + regionId);
        // A missing location rejects the entry only while verification is enabled.
        if (location == null) {
            return false;
        }

        try {
            GeofenceVerifier verifier = new GeofenceVerifier(this,
                    location, EngineConfig.getInstance());
            // Passes when the accuracy is below radius times accuracyMultiplier and the distance
            // is below radius plus accuracy times accuracyMultiplier. For example, radius 100,
            // multiplier 0.5 and accuracy 30 give a threshold of 50 and an action distance of 115,
            // so a distance of 110 verifies.
            return verifier.isLocationVerified();
        } catch (MissingApplicationIdException e) {
            Log2.d("Trying to verify region event, but no application id has been provided " +
                    "SDK should not be functional");
        }
        // Reached only after a MissingApplicationIdException, so a missing application id rejects
        // the event.
        return false;
    }

    /**
     * Gate-checks whether we are outside of the Geofence area
     *
     * @return verified event, or not.
     */
    public final Boolean verifyExit(@Nullable Location location) {

        if (!FeatureSet.getInstance().isEnabled(Feature.REQUIRE_GEOFENCE_VERIFICATION)) {
            return true;
        }

        Log2.d("GRgn - Attempt to Verify Exit to Region: " + regionId);
        if (location == null) {
            return false;
        }

        try {
            GeofenceVerifier verifier = new GeofenceVerifier(this,
                    location, EngineConfig.getInstance());
            boolean validEvent = true;
            // isLocationAgeValid always returns true, so this branch always runs with the current
            // verifier.
            if (GeofenceVerifier.isLocationAgeValid()) {
                // The verifier is freshly built above, so withinRange is still null and the
                // distance is always computed here.
                if (verifier.withinRange == null) {
                    double actualDistance = GeofenceVerifier.toLocation(verifier.region.latitude, verifier.region.longitude).distanceTo(verifier.userLocation);
                    double accuracy = verifier.userLocation.getAccuracy();
                    double actionDistance;
                    // an unverified location only widens the radius by its plain accuracy
                    if (!verifier.isLocationVerified()) {
                        // With radius 100 and accuracy 30, an unverified location counts as an
                        // exit only beyond 130. A verified one with regionSizeFactor 2 needs more
                        // than 160.
                        actionDistance = accuracy + verifier.region.radius;
                    } else {
                        actionDistance = accuracy * verifier.regionSizeFactor + verifier.region.radius;
                    }
                    // Here withinRange is true when the user is farther than actionDistance,
                    // meaning confirmed outside.
                    verifier.withinRange = (actualDistance > actionDistance);
                }
                Log2.d("GRV - User Location " + ((verifier.withinRange) ? "confirmed" : "NOT confirmed") + " outside actionable range");
                // An exit counts only when the user is confirmed outside the widened radius.
                if (!verifier.withinRange) {
                    validEvent = false;
                }
            } else {
                validEvent = false;
            }
            return validEvent;
        } catch (MissingApplicationIdException e) {
            Log2.d("Trying to verify region event, but no application id has been provided " +
                    "SDK should not be functional");
        }
        return false;
    }

    @Override
    public ActionTrigger getTrigger() {
        return this.signalOrigin;
    }

    /**
     * The action JSON is the flattened toJson output, which includes origin_type "geofence".
     */
    @Override
    @NonNull
    public final JSONObject getActionJson() throws JSONException {
        return this.toJson();
    }

    @Override
    public boolean isAppRegion() {
        return isAppRegion;
    }

    /**
     * GEOFENCE is returned for every instance, whatever its is_app value.
     */
    @Override
    public SignalOriginType getOriginType() {
        return SignalOriginType.GEOFENCE;
    }
}
