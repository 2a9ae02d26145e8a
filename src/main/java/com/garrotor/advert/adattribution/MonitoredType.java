package com.garrotor.advert.adattribution;

/**
 * Enum for types of monitored items.
 */
public enum MonitoredType {

    /**
     * Geofence
     */
    REGION,

    BEACON,

    PLACE,

    WIFI,

    UNKNOWN;

    @Override
    public String toString() {
        // Gives lowercase names such as "region", which appear in diagnostic texts like "Entered
        // region(s): a,b".
        return super.toString().toLowerCase();
    }
}
