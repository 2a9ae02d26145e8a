package com.elnotec.sdk.engine;

import android.support.annotation.NonNull;

import com.elnotec.system.logging.Log2;

/**
 * Class contains all available features and their flags
 */
public final class FeatureSet {

    // variable declaration
    public int features = Feature.NEARBY_BEACONS.bit;
    public static FeatureSet instance;

    // constructor
    protected FeatureSet() {
        // The field initialiser has already run, so this logs a set with only NEARBY_BEACONS on.
        Log2.debug("Initail feature set: ");
        logFeatures();
    }

    /**
     * Gets the {@link FeatureSet} singleton
     *
     * @return the {@link FeatureSet} singleton
     **/
    public static FeatureSet getInstance() {
        // Created lazily on first call and then shared by all callers through the public static
        // field.
        if (instance == null) {
            instance = new FeatureSet();
        }
        return instance;
    }

    /**
     * Checks if the passed feature is enabled
     *
     * @param feature the feature to check
     * @return true: if the feature is enabled, false if not
     */
    public final boolean isEnabled(@NonNull Feature feature) {
        // NONE can't be tested as a mask bit, so it matches only when features equals NONE's bit
        // exactly.
        if (feature == Feature.NONE) {
            return features == Feature.NONE.bit;
        } else {
            // True when any bit of the feature's mask is set in features.
            return (features & feature.bit) > 0;
        }
    }

    /**
     * Logs which features are enabled and which are not.
     */
    public final void logFeatures() {
        // Debug output only; this doesn't change features.
        Log2.debug("Nearby beacons feature " + (isEnabled(Feature.NEARBY_BEACONS) ? "ENABLED" : "DISABLED"));
        Log2.debug("Nearby timer feature " + (isEnabled(Feature.NEARBY_TIMER) ? "ENABLED" : "DISABLED"));
        Log2.debug("Nearby locations feature " + (isEnabled(Feature.NEARBY_LOCATION) ? "ENABLED" : "DISABLED"));
        Log2.debug("Dwell actions feature " + (isEnabled(Feature.DWELL_ACTIONS) ? "ENABLED" : "DISABLED"));
        Log2.debug("Manual Geofence Monitoring feature " + (isEnabled(Feature.MANUAL_GEOFENCE_MONITORING) ? "ENABLED" : "DISABLED"));
        Log2.debug("Georegion Verification feature " + (isEnabled(Feature.REQUIRE_GEOFENCE_VERIFICATION) ? "ENABLED" : "DISABLED"));
        Log2.debug("Place verification OFF feature " + (isEnabled(Feature.PLACE_VERIFICATION_OFF) ? "ENABLED" : "DISABLED"));
        Log2.debug("WiFi connection logging OFF feature " + (isEnabled(Feature.WIFI_CONNECTION_LOGGING_OFF) ? "ENABLED" : "DISABLED"));
        Log2.debug("WiFi connection actions OFF feature " + (isEnabled(Feature.WIFI_CONNECTION_ACTIONS_OFF) ? "ENABLED" : "DISABLED"));
        Log2.debug("WiFi scanning logging ON feature" + (isEnabled(Feature.WIFI_SCANNING_LOGGING_ON) ? "ENABLED" : "DISABLED"));
        Log2.debug("WiFi scanning actions ON feature " + (isEnabled(Feature.WIFI_SCANNING_ACTIONS_ON) ? "ENABLED" : "DISABLED"));
    }
}
