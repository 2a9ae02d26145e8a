package com.elnotec.sdk.actions.verification;

import android.location.Location;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CircularBounds extends RegionWeight {

    /**
     * Center point of circular region
     */
    private Location center;

    /**
     * Radius of circular region
     */
    private double radius;

    /**
     * Cached area to prevent recomputation
     */
    private double area;

    public CircularBounds(JSONObject bounds, String providerTag) throws  JSONException {
        JSONArray coords = bounds.getJSONArray("coordinates");
        // Coordinates are read as [longitude, latitude], so index 1 is the latitude.
        double lat = coords.getDouble(1);
        double lng = coords.getDouble(0);
        radius = bounds.getDouble("radius");

        center = new Location(providerTag);
        center.setLatitude(lat);
        center.setLongitude(lng);

        // Set cached area
        this.area = Math.PI * Math.pow(this.radius, 2);
    }

    /**
     * Returns the overlap of the place circle and the location's accuracy circle, divided by the
     * accuracy circle's area. E.g. radius 10, accuracy 50, distance 5 gives 100π / 2500π = 0.04.
     */
    @Override
    protected final double weightAt(Location loc) {
        // Place radius plus loc accuracy is LESS than distance between place center and loc
        // This means the loc radius circle is entirely outside of the place radius circle
        boolean outside = radius + loc.getAccuracy() < loc.distanceTo(center);
        if (outside) {
            return 0d;
        }

        // Area of the loc accuracy circle
        double circlePerimeterArea = (Math.PI * (Math.pow(loc.getAccuracy(), 2)));

        // If loc radius plus dist to place center is entirely inside the place radius, confidence
        // should be 100%
        boolean inside = (double) loc.getAccuracy() + loc.distanceTo(center) < radius;
        if (inside) {
            return 1d;
        }

        // If place radius plus dist to place center is less than loc accuracy,
        // place radius is entirely inside loc radius
        boolean inverseInside = (radius + loc.distanceTo(center)) < loc.getAccuracy();
        if (inverseInside) {
            return area / circlePerimeterArea;
        }

        double distToCenter = loc.distanceTo(center);
        // Prevent divide by zero later
        if (distToCenter == 0d) distToCenter = 0.000001d;

        // Partial overlap
        double r;
        double R;
        if(radius < loc.getAccuracy()) {
            r = radius;
            R = loc.getAccuracy();
        } else {
            r = loc.getAccuracy();
            R = radius;
        }
        // Circle-circle intersection area
        double d = distToCenter;
        // Standard lens-area formula: two circular sectors minus the kite joining both centers and
        // the two intersection points; r is the smaller radius.
        double triangleArea = .5d * Math.sqrt((R + (r + d)) * ((-d + r + R) * (d + r - R) * (d - r + R)));

        double alpha = Math.acos((d * d + r * r - R * R) / (2d * d * r));
        double beta = Math.acos((d * d + R * R - r * r) / (2d * d * R));

        double area = alpha * (r * r) + beta * (R * R) - triangleArea;
        return area / circlePerimeterArea;
    }
}
