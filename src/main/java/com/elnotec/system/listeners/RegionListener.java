package com.elnotec.system.listeners;

/**
 * Receives the raw region events: a beacon of a region was read, the device went into or out of a geofence.
 */
public interface RegionListener {
    void onBeaconInside(String key);

    void onGeofenceInside(String regionId);

    void onGeofenceOutside(String regionId);
}
