/*
 * Stand-in for the WSI map framework's projection (the map view is not available): Web Mercator at the map's zoom,
 * 256 pixels a tile, with the map's top-left corner at screen (0, 0). A projection is released when the map moves
 * on; drawing with it stops then.
 */
package com.belronor.android.framework.map.overlay;

import android.graphics.PointF;

import com.google.android.gms.maps.model.LatLng;

public class WSIMapProjection {

    private static final double TILE_SIZE = 256;

    private final double worldSize;
    private final double left;
    private final double top;
    private volatile boolean released;

    /** A projection of a map at this zoom whose top-left corner shows the given point. */
    public WSIMapProjection(double zoom, LatLng topLeft) {
        worldSize = TILE_SIZE * Math.pow(2, zoom);
        left = (topLeft.longitude + 180) / 360 * worldSize;
        top = mercatorY(topLeft.latitude) * worldSize;
    }

    /** The width of the whole world at this zoom, in pixels. */
    public double getGlobalXAxisSizeInPixels() {
        return worldSize;
    }

    public void toOnScreenCoordinates(LatLng point, PointF out) {
        out.x = (float) ((point.longitude + 180) / 360 * worldSize - left);
        out.y = (float) (mercatorY(point.latitude) * worldSize - top);
    }

    public LatLng toGeoCoordinates(PointF point) {
        double x = point.x + left;
        double y = point.y + top;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / worldSize))));
        return new LatLng(lat, x / worldSize * 360 - 180);
    }

    public boolean isReleased() {
        return released;
    }

    public void release() {
        released = true;
    }

    private static double mercatorY(double latitude) {
        double lat = Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude)));
        return (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2;
    }
}
