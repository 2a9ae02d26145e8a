package com.elnotec.sdk.actions.verification;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PolygonBounds extends RegionWeight {
    List outerRing = new ArrayList<>();
    List holes = new ArrayList<>();
    double cachedArea = 0;

    public PolygonBounds(JSONObject boundsJSON) throws JSONException {
        // GeoJSON Polygon layout: the first ring is the outer boundary, and any later rings are
        // holes.
        JSONArray polygons = boundsJSON.getJSONArray("coordinates");
        parseRings(polygons);
    }

    private void parseRings(JSONArray polygons) throws JSONException {
        // Outer Poly
        this.outerRing = parseRing(polygons.getJSONArray(0));

        // Holes
        for (int i = 1; i < polygons.length(); i++) {
            List poly = parseRing(polygons.getJSONArray(i));
            holes.add(poly);
        }
    }

    private List parseRing(JSONArray ring) throws JSONException {
        List polys = new ArrayList<Vertex>();
        for (int j = 0; j < ring.length(); j++ ) {
            JSONArray vertexVals = ring.getJSONArray(j);
            Vertex v = new Vertex(this, vertexVals.getDouble(0), vertexVals.getDouble(1));
            polys.add(v);
        }

        return polys;
    }

    @Override
    protected final double weightAt(Location loc) {
        double lat = loc.getLatitude();
        double lng = loc.getLongitude();

        if (containsPoint(lat, lng, this.outerRing)) {

            // Ignore locs whose accuracy area is not smaller than the place area
            final double locArea = Math.PI * Math.pow(loc.getAccuracy(), 2);
            // The area is computed on the first fix inside the outer ring and then cached; while
            // it is zero it is recomputed on each call.
            if (!(this.cachedArea > 0)) {
                double area = PolygonBounds.polygonArea(this.outerRing);
                for (Object hole : this.holes) {
                    area += -PolygonBounds.polygonArea((List) hole);
                }
                this.cachedArea = area;
            }
            double areaRatio = locArea / this.cachedArea;
            // A fix whose accuracy circle is as large as the place (ratio 1 or more) gives no
            // weight. E.g. an accuracy of 100 m covers about 31416 sq m.
            if (!(areaRatio < 1)) {
                return 0;
            }

            // Only check holes if poly met
            for (Object hole : this.holes) {
                if (this.containsPoint(lat, lng, (List) hole)) return 0.0;
            }

            // Not inside any hole
            return 0.8;
        }

        return 0;
    }

    /**
     * Get area of Polygon in sq meters (using lat lng coords)
     *
     * @return area of polygon (or poly inside poly) in sq meters
     */
    private static double polygonArea(List poly) {
        // Spherical area approximation using the WGS84 equatorial radius; fewer than 3 vertices
        // give 0. The closing edge is added separately, so a ring that repeats its first point
        // only adds a zero term.
        double area = 0;
        int vertexCount = poly.size();
        if (vertexCount > 2) {
            double total = 0;
            for (int i = 0; i < poly.size() - 1; i++) {
                Vertex p1 = (Vertex) poly.get(i);
                Vertex p2 = (Vertex) poly.get(i + 1);
                total += toRadians(p2.longitude - p1.longitude) * (2 + Math.sin(toRadians(p1.latitude)) + Math.sin(toRadians(p2.latitude)));
            }

            Vertex p1 = (Vertex) poly.get(poly.size() - 1); // last vertex
            Vertex p2 = (Vertex) poly.get(0); // first vertex
            double finalAngle = toRadians(p2.longitude - p1.longitude) *
                    (2 + Math.sin(toRadians(p1.latitude)) + Math.sin(toRadians(p2.latitude)));
            total += finalAngle;

            final double wgs84Radius = 6378137;
            // abs makes the result independent of the ring's winding direction.
            area = Math.abs(total * wgs84Radius * wgs84Radius / 2d);
        }
        return area;
    }

    private static double toRadians(double val) {
        return val * Math.PI / 180D;
    }

    /**
     * Ray casting: counts the edges crossed by a ray from the point, and an odd count means
     * inside.
     */
    private boolean containsPoint(double lat, double lng, List poly) {
        int virtualCenterCount = 0;
        Vertex p = new Vertex(this, lat, lng);

        int size = poly.size();

        for (int i = 0; i < size; i++) {
            Vertex p1 = (Vertex) poly.get(i);
            int i2 = (i + 1) % size;
            Vertex p2 = (Vertex) poly.get(i2);

            double x = p.longitude,
                    y = p.latitude,

                    x1 = p1.longitude,
                    y1 = p1.latitude,

                    x2 = p2.longitude,
                    y2 = p2.latitude;

            // Swap points if p1 is above p2, so that p1 is always lowest point
            if (y1 > y2) {
                x1 = p2.longitude;
                y1 = p2.latitude;
                x2 = p1.longitude;
                y2 = p1.latitude;
            }

            // Map pts to eastern hemisphere so degrees are linear interpolated
            if (x < 0) x += 360;
            if (x1 < 0) x1 += 360;
            if (x2 < 0) x2 += 360;

            // Handle the point lying on a vertex's latitude, slightly shift it north
            double delta = .00000001;
            if ((y == y1) || (y == y2)) y += delta;

            // Skip edges outside the point's latitude range or left of the point
            if ((y > y2) || (y < y1)) continue;
            if (x > Math.max(x1, x2)) continue;
            if (x < Math.min(x1, x2)) {
                virtualCenterCount++;
                continue;
            }

            // Compares the slope from the lower vertex to the point with the edge's slope to
            // decide which side of the edge the point lies on; MAX_VALUE stands for a vertical
            // line.
            double m_red = (x1 != x) ? ((y - y1) / (x - x1)) : Double.MAX_VALUE;
            double m_blue = (x1 != x2) ? ((y2 - y1) / (x2 - x1)) : Double.MAX_VALUE;

            if (m_red >= m_blue) {
                virtualCenterCount++;
            }
        }

        return (virtualCenterCount % 2 == 1);
    }
}
