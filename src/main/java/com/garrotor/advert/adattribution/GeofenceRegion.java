package com.garrotor.advert.adattribution;

import com.google.android.gms.location.Geofence;

/**
 * A waypoint monitored as a geofence: a circle around a place, with the segment it belongs to and its priority.
 */
public class GeofenceRegion {
    private final String id;
    private final String name;
    private final double latitude;
    private final double longitude;
    private final float radius;
    private final int segmentId;
    private final int priority;

    public GeofenceRegion(String id, String name, double latitude, double longitude, float radius, int segmentId, int priority) {
        this.id = id;
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.segmentId = segmentId;
        this.priority = priority;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getRadius() {
        return radius;
    }

    public int getSegmentId() {
        return segmentId;
    }

    public int getPriority() {
        return priority;
    }

    /** The Play Services geofence for this region: entering and leaving it are reported, it never expires. */
    public Geofence toGeofence() {
        return new Geofence.Builder()
                .setRequestId(id)
                .setCircularRegion(latitude, longitude, radius)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .build();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof GeofenceRegion && other.getClass() == getClass()
                && id != null && id.equals(((GeofenceRegion) other).id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
