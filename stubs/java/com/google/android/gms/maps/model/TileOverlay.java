/*
 * Stand-in for Google Play services' maps TileOverlay: keeps the tiles its provider handed over for the places the
 * map showed, until it is removed.
 */
package com.google.android.gms.maps.model;

import java.util.LinkedHashMap;
import java.util.Map;

public final class TileOverlay {

    private final TileProvider provider;
    private final float zIndex;
    private final Map<String, Tile> tiles = new LinkedHashMap<String, Tile>();
    private final Runnable onRemove;
    private boolean removed;

    public TileOverlay(TileOverlayOptions options, Runnable onRemove) {
        this.provider = options.getTileProvider();
        this.zIndex = options.getZIndex();
        this.onRemove = onRemove;
    }

    /** Asks the provider for each tile not yet held (the map calls this off the main thread). */
    public void load(int zoom, int minX, int maxX, int minY, int maxY) {
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                String key = zoom + "/" + x + "/" + y;
                synchronized (tiles) {
                    if (removed || tiles.containsKey(key)) {
                        continue;
                    }
                }
                Tile tile = provider.getTile(x, y, zoom);
                synchronized (tiles) {
                    if (tile != null && !removed) {
                        tiles.put(key, tile);
                    }
                }
            }
        }
    }

    /** The tiles held, by "zoom/x/y". */
    public Map<String, Tile> getTiles() {
        synchronized (tiles) {
            return new LinkedHashMap<String, Tile>(tiles);
        }
    }

    public void clearTileCache() {
        synchronized (tiles) {
            tiles.clear();
        }
    }

    public float getZIndex() {
        return zIndex;
    }

    public void remove() {
        synchronized (tiles) {
            removed = true;
            tiles.clear();
        }
        onRemove.run();
    }
}
