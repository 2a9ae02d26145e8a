package com.elnotec.sdk.regions;

/**
 * Signal sources; ELNOTECSignal maps its "origin_type" string onto these, using NONE for unknown
 * values.
 */
public enum SignalOriginType {
    NONE, BEACON, GEOFENCE, GPS, WIFI, PLACE
}
