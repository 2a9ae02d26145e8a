/*
 * Holds ad attribution settings: whether geofence and iBeacon regions are enabled, and the
 * waypoint interval in milliseconds. parse fills them from a key-value configuration string read
 * through ConfigParser, and getDefault supplies a preset string.
 */
package com.garrotor.advert.configuration;

public class AdvAttributionConfig extends BaseConfig {

    private static final String CONFIG_NAME = "verve_ad_attribution_config";
    private static final String GEOFENCE_KEY = "geofence";
    private static final String IBEACON_KEY ="ibeacon";

    // default waypoint interval: 12 hours
    private static final long DEFAULT_WAYPOINT_INTERVAL_MS = 12 * 60 * 60 * 1000;
    private static final String WAYPOINT_INTERVAL_KEY = "waypoint_interval";

    private boolean geofenceRegionEnabled;
    private boolean iBeaconRegionEnabled;
    private long waypointIntervalMs;

    AdvAttributionConfig(String configStr) {
        super(configStr);
    }

    /**
     * Parse configuration string and init {@code this} Object
     *
     * @param config configuration string to be parsed
     */
    @Override
    void parse(String config) {
        super.parse(config);
        // Both region flags default to true when their key is absent, so regions stay on unless
        // the string turns them off.
        geofenceRegionEnabled = ConfigParser.getBoolean(config, GEOFENCE_KEY, true);
        iBeaconRegionEnabled = ConfigParser.getBoolean(config, IBEACON_KEY, true);
        waypointIntervalMs = ConfigParser.getLong(config, WAYPOINT_INTERVAL_KEY,
                DEFAULT_WAYPOINT_INTERVAL_MS);
    }

    @Override
    protected String getName() {
        return CONFIG_NAME;
    }


    public boolean isGeofenceRegionEnabled() {
        return geofenceRegionEnabled;
    }

    public boolean isIBeaconRegionEnabled() {
        return iBeaconRegionEnabled;
    }

    public long getWaypointItervalMs() {
        return waypointIntervalMs;
    }

    public static AdvAttributionConfig getDefault() {
        // Supplies all three keys that parse reads rather than relying on its fallbacks.
        return new AdvAttributionConfig("geofence=1, ibeacon=1, waypoint_interval=12hours");
    }
}
