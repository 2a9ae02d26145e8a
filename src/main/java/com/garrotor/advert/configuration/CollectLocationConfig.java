package com.garrotor.advert.configuration;

import java.util.List;

/**
 * Which items of the location payload are collected.
 */
public class CollectLocationConfig extends CollectConfig {
    private boolean latitude;
    private boolean longitude;
    private boolean altitude;
    private boolean horizontalAcc;
    private boolean speed;
    private boolean course;
    private boolean permission;
    private boolean source;

    public CollectLocationConfig(List<String> include, List<String> exclude) {
        super(include, exclude);
    }

    @Override
    String getCategory() {
        return "location";
    }

    @Override
    void readCollectFlags() {
        latitude = isCollectEnabled("location_latitude");
        longitude = isCollectEnabled("location_longitude");
        altitude = isCollectEnabled("location_altitude");
        horizontalAcc = isCollectEnabled("location_horizontalaccuracy");
        speed = isCollectEnabled("location_speed");
        course = isCollectEnabled("location_course");
        permission = isCollectEnabled("location_permission");
        source = isCollectEnabled("location_source");
    }

    public boolean isLatitude() {
        return latitude;
    }

    public boolean isLongitude() {
        return longitude;
    }

    public boolean isAltitude() {
        return altitude;
    }

    public boolean isHorizontalAcc() {
        return horizontalAcc;
    }

    public boolean isSpeed() {
        return speed;
    }

    public boolean isCourse() {
        return course;
    }

    public boolean isPermission() {
        return permission;
    }

    public boolean isSource() {
        return source;
    }
}
