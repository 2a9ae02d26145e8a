/* Stand-in for Google Play services' maps TileProvider: hands the map the tile at x/y/zoom (XYZ scheme). */
package com.google.android.gms.maps.model;

public interface TileProvider {

    /** The answer for a place that has no tile. */
    Tile NO_TILE = new Tile(-1, -1, null);

    Tile getTile(int x, int y, int zoom);
}
