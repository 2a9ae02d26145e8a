package com.elnotec.sdk.actions.verification;

import android.location.Location;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.elnotec.sdk.actions.Action;
import com.elnotec.sdk.actions.ActionManager;
import com.elnotec.sdk.actions.ActionTrigger;
import com.elnotec.sdk.actions.SignalAction;
import com.elnotec.sdk.beacons.Beacon;
import com.elnotec.sdk.signals.ReceiverRegistry;
import com.elnotec.sdk.location.LocationManager;
import com.elnotec.sdk.logging.EventLogger2;
import com.elnotec.sdk.regions.SignalEventType;
import com.elnotec.sdk.regions.SignalOriginType;
import com.elnotec.sdk.regions.geofence.GeofenceRegion;
import com.elnotec.sdk.regions.wifi.WifiScanResult;
import com.elnotec.system.core.SystemConfig;
import com.elnotec.system.exceptions.IncorrectROXIMITYJSON;
import com.elnotec.system.logging.Log2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A place verified by beacon, Wi-Fi SSID or sampled GPS fixes; a verification raises an ENTRY
 * signal for this place through the ActionManager.
 */
public final class PlaceAction extends Action implements SignalAction {
    @NonNull private RegionWeight region;
    @NonNull String placeName;
    /**
     * GPS fixes gathered during verification; isConfidenceReached drops expired ones, and the list
     * is cleared after a GPS verification.
     */
    @NonNull List recentLocations = new ArrayList<>();

    /*
     * Verification members
     */
    public String verifyMethod = null; // beacons, gps, wifi_connection
    public String verifiedBy = null; // Either beacon ID, gps, AP SSID
    public String status = null;      // "verified" when at place, null otherwise
    public long verifiedAt = 0; // time of verification (in ms)
    public int confidence = 0;  // confidence level of the verification

    /**
     * -1 means no GPS window has started; isGpsExpired sets it on its first call.
     */
    private long gpsStartTime = -1;

    public PlaceAction(JSONObject json) throws JSONException, IncorrectROXIMITYJSON {
        super(json);
        // This local holds the JSON "id", not the display name; it is only used as the provider
        // tag of the circle's center.
        final String placeName = json.getString("id");
        final JSONObject boundsJSON = json.getJSONObject("bounds");
        final String type = boundsJSON.getString("type");
        if (type.equalsIgnoreCase("Point")) {
            this.region = new CircularBounds(boundsJSON, placeName);
        } else if (type.equalsIgnoreCase("Polygon")) {
            this.region = new PolygonBounds(boundsJSON);
        } else {
            throw new IncorrectROXIMITYJSON();
        }
        this.placeName = json.getString("name");
        // new Handler() binds to the calling thread's Looper, so construction must happen on a
        // thread with a Looper; the Wi-Fi check runs one second later.
        final Handler mainHandler = new Handler();
        final Runnable myRunnable = new PlaceVerifyTask(this);
        mainHandler.postDelayed(myRunnable, 1000);
    }

    @Override
    public final SignalOriginType getOriginType() {
        return SignalOriginType.PLACE;
    }

    @Override
    public final ActionTrigger getTrigger() {
        return new ActionTrigger(this.id, "place");
    }

    @Override
    public final JSONObject getActionJson() {
        return this.toJson();
    }

    @Override
    public final JSONObject toJson() {
        JSONObject json;
        try {
            json = this.toBaseJson();
            json.putOpt("name", this.name);

            JSONArray tags = new JSONArray();
            for (String tag : this.tags) {
                tags.put(tag);
            }
            json.put("tags", tags);
            json.putOpt("origin_type", this.getOriginType());
            json.putOpt("correlation_id", correlationId);
        } catch (JSONException e) {
            Log2.debug("JSON Error making public action json");
            json = new JSONObject();
        }
        return json;
    }

    @Override
    public final boolean isInRegion(com.elnotec.sdk.regions.ActionTrigger trigger) {
        return (trigger.eventType == SignalEventType.ENTRY ||
                trigger.eventType == SignalEventType.EXIT ||
                trigger.eventType == SignalEventType.PROXIMITY);
    }

    @Override
    public final boolean isAllowedFor(@NonNull com.elnotec.sdk.regions.ActionTrigger trigger) {
        switch (trigger.eventType) {
            case EXIT:
                if (trigger.action.getOriginType() == SignalOriginType.GEOFENCE) {
                    final GeofenceRegion geo = (GeofenceRegion)trigger.action;
                    // IDs are upper-cased before lookup, so only upper-case entries in signalIds
                    // can match.
                    final String id = geo.regionId.toUpperCase();
                    if (this.signalIds.contains(id)) {
                        // mark place as exited
                        this.verifiedAt = 0;
                        this.confidence = 0;
                        this.verifyMethod = null;
                        this.status = null;
                    }
                }
                // An exit never fires this action; it only resets verification state.
                return false;
            case ENTRY:
            case PROXIMITY:
                switch (trigger.action.getOriginType()) {
                    case BEACON:
                        final Beacon beacon =
                                (Beacon) trigger.action;
                        // An already verified place ignores further signals until a matching
                        // geofence exit resets it.
                        if (this.prereqsMet()) return false;
                        // Check if the beacon ID matches one of the signal IDs
                        String sid = beacon.id.toUpperCase();
                        boolean matchedBeacon = this.signalIds.contains(sid);
                        if (matchedBeacon) {
                            // Place has been verified with beacon
                            markVerified(VerificationSource.BEACON, sid);
                            EventLogger2.getInstance().logPlaceVerification(this, beacon);
                        }
                        return matchedBeacon;
                    case WIFI:
                        return this.matchesWifiSignal((WifiScanResult) trigger.action);
                    case GEOFENCE:
                        final GeofenceRegion geo =
                                (GeofenceRegion)trigger.action;
                        if (this.prereqsMet()) return false;

                        // Use beacons to verify if they are available
                        if (this.hasNearbyBeacon()) return false;
                        // Use geofences for coarse location
                        String id = geo.regionId.toUpperCase();
                        if (this.signalIds.contains(id) && !this.hasNearbyBeacon()) {
                            Log2.debug("LM - calling location manager location update for place GPS verification");
                            // Resetting the start time gives each matching geofence entry a fresh
                            // 300-second GPS window.
                            gpsStartTime = System.currentTimeMillis();
                            // Start GPS
                            this.startGpsVerification();
                            return true;
                        }
                        return false;
                }
                return false;
        }
        return false;
    }

    @Override
    public final boolean canFire() {
        return false;
    }

    final boolean matchesWifiSignal(WifiScanResult wifiAccessPoint) {
        // An already verified place ignores further Wi-Fi matches until an exit resets it.
        if (this.prereqsMet()) return false;

        // Check if region SSID matches this SSID
        String sid = wifiAccessPoint.ssid.toUpperCase();
        boolean matchedSSID = this.signalIds.contains(sid);
        if (matchedSSID) {
            // Place has been verified with wifi
            markVerified(VerificationSource.WIFI, wifiAccessPoint.ssid);
            EventLogger2.getInstance().logPlaceVerification(this, wifiAccessPoint);
        }

        return matchedSSID;
    }

    final boolean prereqsMet() {
        // markVerified with a known source sets all three; a matching geofence exit clears them.
        return (this.verifiedAt > 0 && this.confidence > 0 && this.verifyMethod != null);
    }

    final void startGpsVerification() {
        PlaceLocationListener task = new PlaceLocationListener(this);
        // isGpsExpired starts the 300-second window if none is running, so the first call always
        // requests a location.
        if (!this.isGpsExpired()) {
            LocationManager.getInstance().updateLocationForRunnable(task);
        }
    }

    /**
     * <p>Determines whether GPS should continue to run, based on a 300 second limit
     * counted from {@link #gpsStartTime}</p>
     *
     * @return true if GPS should be stopped, false otherwise
     */
    final boolean isGpsExpired() {
        boolean shouldStop;
        if (gpsStartTime == -1) {
            gpsStartTime = System.currentTimeMillis();
            shouldStop = false;
        } else {
            // Math.abs keeps delta positive if the clock is set back. E.g. a start 120000 ms ago
            // gives 120 s elapsed and 180 s remaining.
            double delta = Math.abs(System.currentTimeMillis() - gpsStartTime) * .001;
            Log2.debug("LM - GPS Runtime remaining: " + (300.0 - delta) + " secs");
            shouldStop = delta > 300.0;
        }
        Log2.debug("LM - " + (shouldStop ? "will" : " will NOT") + " stop GPS");
        return shouldStop;
    }

    /**
     * Looks for any beacon that <b>could</b> register as a {@link #signalIds SignalID}
     * @return true if a nearby beacon matches one of the {@link #signalIds SignalIDs}
     *         and proximity is enabled
     */
    private boolean hasNearbyBeacon() {
        final ReceiverRegistry registry = ReceiverRegistry.getInstance();
        Set beaconIds = new HashSet<>();
        // Assumes registry.receivers holds only Beacon objects; any other element throws
        // ClassCastException here.
        for (Beacon beacon : (List<Beacon>) registry.receivers) {
            beaconIds.add(beacon.id.toUpperCase());
        }
        // Keeps only the beacon IDs that also appear in signalIds.
        beaconIds.retainAll(signalIds);
        boolean hasBeacon = beaconIds.size() > 0;

        boolean proximityEnabled;
        try {
            // Any exception while reading the config counts as proximity disabled, which lets GPS
            // verification go ahead.
            SystemConfig.getInstance();
            proximityEnabled = SystemConfig.isProximityEnabled();
        } catch (Exception e) {
            proximityEnabled = false;
        }

        return proximityEnabled && hasBeacon;
    }

    /**
     * Computes the user confidence for being at this Place from the recent locations,
     * weighting each location by its age and dropping expired ones.
     *
     * @return true if the confidence and the number of recent locations are high enough
     */
    final boolean isConfidenceReached() {
        // Fixes older than 30 seconds carry no weight. E.g. a fix 6 s old gives betweenTime = 6 -
        // 30 = -24 and weight = -24 / -30 = 0.8. Because of Math.abs, a fix 6 s in the future also
        // weighs 0.8.
        double validPlaceTime = 30.0;

        double confidenceTime = 0;
        double confidenceSum = 0;

        // Loop through recent locs
        List filteredRecent = new ArrayList<>();

        for (Location loc: (List<Location>) this.recentLocations) {
            long timeBetween = loc.getTime();
            // Secs since the loc was taken, minus the valid secs
            double betweenTime =  (Math.abs( System.currentTimeMillis() - (timeBetween) ) * .001 - validPlaceTime);
            // Linear weight: 1 for a fresh loc, 0 once the valid time has passed
            double incrementTime = (betweenTime * 1d)/-validPlaceTime + 0d;

            // loc has expired
            if (incrementTime <= 0) continue;   // loop back to beginning

            confidenceTime += incrementTime;   // Sum of weights
            // Weight this loc's confidence
            confidenceSum += (incrementTime * region.weightAt(loc));
            filteredRecent.add(loc);
        }
        // Replaces the list, so only fixes younger than 30 seconds remain for the next call.
        this.recentLocations = filteredRecent;

        double value;
        if (confidenceTime > 0) {
            value = confidenceSum / confidenceTime;
            Log2.debug("LM - " + this.placeName + " Confidence: " + value);
        } else {
            value = 0;
        }

        // Requires a confidence strictly above 0.5 and at least 4 fresh fixes.
        return value > minConfidence && this.recentLocations.size() > minPoints;
    }

    /**
     * Minimum confidence needed
     * <b>unit</b>: scalar
     */
    private final double minConfidence = 0.5;

    /**
     * Number of recent locations that must be exceeded
     * <b>unit</b>: count
     */
    private final int minPoints = 3;

    /**
     * Mark this place as verified
     *
     * @param signalType  : what is verifying this signal
     * @param triggerAction : id of thing that verified the signal
     */
    final void markVerified(int signalType, String triggerAction) {
        // Set verify params
        switch (signalType) {
            case VerificationSource.COARSE_GPS:
                this.confidence = 25;
                this.verifyMethod = "gps";
                break;
            case VerificationSource.WIFI:
                this.confidence = 50; // Wi-Fi
                this.verifyMethod = "wifi_connection";
                break;
            case VerificationSource.GPS:
                this.confidence = 50; // GPS
                this.verifyMethod = "gps";
                break;
            case VerificationSource.BEACON:
                this.confidence = 100;
                this.verifyMethod = "beacons";
                break;
            // An unknown signal type leaves confidence and verifyMethod unchanged, but the place
            // is still marked verified below.
            default:
                break;
        }
        Log2.debug(this.placeName + " VERIFIED BY " +  this.verifyMethod);
        this.verifiedBy = triggerAction;
        this.verifiedAt = System.currentTimeMillis();
        this.status = "verified";
        // Each verification gets a fresh correlation id, which toJson writes as correlation_id.
        this.correlationId = UUID.randomUUID().toString();

        // Treat this as geofence entry and notify app
        com.elnotec.sdk.regions.ActionTrigger trigger = new com.elnotec.sdk.regions.ActionTrigger(this, SignalEventType.ENTRY);
        // Passes this place to the ActionManager as the source of an ENTRY signal, so actions
        // bound to this place's entry are evaluated.
        ActionManager.getInstance().onRegionSignal(trigger);
    }
}
