/*
 * Stand-in for Google Play services' Projection: the part of the world a map of the given size shows around its
 * camera, in Web Mercator with 256-unit tiles.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    private final CameraPosition camera;
    private final double width;
    private final double height;

    Projection(CameraPosition camera, double width, double height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    public VisibleRegion getVisibleRegion() {
        double world = worldSize(camera.zoom);
        double cx = (camera.target.longitude + 180) / 360 * world;
        double cy = mercatorY(camera.target.latitude) * world;
        LatLng farLeft = point(cx - width / 2, cy - height / 2, world);
        LatLng farRight = point(cx + width / 2, cy - height / 2, world);
        LatLng nearLeft = point(cx - width / 2, cy + height / 2, world);
        LatLng nearRight = point(cx + width / 2, cy + height / 2, world);
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, new LatLngBounds(nearLeft, farRight));
    }

    static double worldSize(float zoom) {
        return 256 * Math.pow(2, zoom);
    }

    /** 0 at the top of the world, 1 at the bottom. */
    static double mercatorY(double latitude) {
        double lat = Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude)));
        return (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2;
    }

    private static LatLng point(double x, double y, double world) {
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * Math.max(0, Math.min(world, y)) / world))));
        return new LatLng(lat, x / world * 360 - 180);
    }
}
