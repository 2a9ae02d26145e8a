package com.elnotec.sdk.regions.geofence;

/**
 * This interface can be implemented to receive geofence region events.
 */
public interface GeofenceRegionHandler {
    /**
     * Fires when a geofence region is entered.
     *
     * @param region Region identifier data
     */
    void onRegionEntered(GeofenceRegion region);

    /**
     * Fires when a geofence region is exited.
     *
     * @param region Region identifier data
     */
    void onRegionExited(GeofenceRegion region);

}
