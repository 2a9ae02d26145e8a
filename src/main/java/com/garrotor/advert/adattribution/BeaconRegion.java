package com.garrotor.advert.adattribution;

/**
 * A waypoint monitored as an iBeacon region: the beacon's proximity UUID, major and minor numbers and RSSI threshold.
 */
public class BeaconRegion extends GeofenceRegion {
    private final String guid;
    private final int major;
    private final int minor;
    private final String rssi;

    public BeaconRegion(String id, String name, String guid, int major, int minor, String rssi, double latitude,
                        double longitude, float radius, int segmentId, int priority) {
        super(id, name, latitude, longitude, radius, segmentId, priority);
        this.guid = guid;
        this.major = major;
        this.minor = minor;
        this.rssi = rssi;
    }

    public String getGuid() {
        return guid;
    }

    public int getMajorNumber() {
        return major;
    }

    public int getMinorNumber() {
        return minor;
    }

    public String getRssi() {
        return rssi;
    }
}
