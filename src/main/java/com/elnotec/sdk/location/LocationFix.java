package com.elnotec.sdk.location;

/**
 * Simple holder for a latitude, longitude and accuracy
 */
public final class LocationFix {

    public double latitude;

    public double longitude;

    public float accuracy;

    /**
     * The fields are public and mutable, and they are stored without any range checks.
     */
    public LocationFix(double latitude, double longitude, float accuracy) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
    }
}
