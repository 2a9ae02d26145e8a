/* Stand-in for the WSI map framework's WSIMapGeoOverlay: an overlay of map objects (traffic incidents) near a place. */
package com.belronor.android.framework.map;

import com.google.android.gms.maps.model.LatLng;

public final class WSIMapGeoOverlay {

    private final WSIMap map;
    private final String name;
    private boolean turnedOn;
    private LatLng location;
    private int radiusKm;

    WSIMapGeoOverlay(WSIMap map, String name) {
        this.map = map;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isCategoryBased() {
        return false;
    }

    public boolean isTurnedOn() {
        return turnedOn;
    }

    public void turnOnOverlay() {
        turnedOn = true;
        map.invalidateGeoOverlays();
    }

    public void turnOffOverlay() {
        turnedOn = false;
    }

    public boolean hasLocation() {
        return true;
    }

    /** The overlay's objects are looked up around this place, within the radius (km). */
    public void setLocation(LatLng location, int radiusKm) {
        this.location = location;
        this.radiusKm = radiusKm;
        map.invalidateGeoOverlays();
    }

    LatLng getLocation() {
        return location;
    }
}
