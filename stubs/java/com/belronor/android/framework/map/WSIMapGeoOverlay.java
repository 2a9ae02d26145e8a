/*
 * Stand-in for the WSI map framework's geodata overlay (traffic incidents, storm cells, ...): keeps whether it is on
 * and the area it covers, and tells the map when it is turned on.
 */
package com.belronor.android.framework.map;

import com.google.android.gms.maps.model.LatLng;

public class WSIMapGeoOverlay {

    private final WSIMap map;
    private final String name;
    private final boolean categoryBased;
    private final boolean hasLocation;
    private boolean turnedOn;
    private LatLng location;
    private int radius;

    WSIMapGeoOverlay(WSIMap map, String name, boolean categoryBased, boolean hasLocation) {
        this.map = map;
        this.name = name;
        this.categoryBased = categoryBased;
        this.hasLocation = hasLocation;
    }

    public String getName() {
        return name;
    }

    public boolean isCategoryBased() {
        return categoryBased;
    }

    public boolean hasLocation() {
        return hasLocation;
    }

    public boolean isTurnedOn() {
        return turnedOn;
    }

    public void turnOnOverlay() {
        turnedOn = true;
        map.geoOverlayUpdated(this);
    }

    public void turnOffOverlay() {
        turnedOn = false;
    }

    /** The area the overlay covers: a centre and a radius in km. */
    public void setLocation(LatLng location, int radius) {
        this.location = location;
        this.radius = radius;
    }

    public LatLng getLocation() {
        return location;
    }

    public int getRadius() {
        return radius;
    }
}
