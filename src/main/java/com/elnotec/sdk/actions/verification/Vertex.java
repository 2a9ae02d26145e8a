/*
 * Holds one polygon corner in degrees. The constructor takes latitude before longitude.
 */
package com.elnotec.sdk.actions.verification;

final class Vertex {
    double longitude;
    double latitude;

    final PolygonBounds owner;

    Vertex(PolygonBounds owner, double lat, double lng) {
        this.owner = owner;
        this.latitude = lat;
        this.longitude = lng;
    }
}
