/*
 * Stand-in for Google Play services' GoogleMap: draws nothing; keeps the camera, map type, settings and overlays the
 * code sets, and asks each tile overlay's TileProvider for the tiles in view (off the main thread, as the real map
 * does) whenever an overlay is added or the camera moves.
 */
package com.google.android.gms.maps;

import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class GoogleMap {

    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    /** Told after each camera move. */
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    private final View view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<TileOverlay> tileOverlays = new ArrayList<TileOverlay>();
    private final List<GroundOverlay> groundOverlays = new ArrayList<GroundOverlay>();
    private final ExecutorService tileLoader = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "map tiles");
        t.setDaemon(true);
        return t;
    });
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private OnCameraChangeListener cameraChangeListener;

    GoogleMap(View view) {
        this.view = view;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.applyTo(camera);
        synchronized (tileOverlays) {
            for (TileOverlay overlay : tileOverlays) {
                loadTilesInView(overlay);
            }
        }
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(camera);
        }
    }

    /** Moves at once: the stand-in has no animation to show. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /** The map in view; a map not laid out yet shows as large as the screen. */
    public Projection getProjection() {
        DisplayMetrics metrics = view.getResources().getDisplayMetrics();
        int width = view.getWidth() > 0 ? view.getWidth() : metrics.widthPixels;
        int height = view.getHeight() > 0 ? view.getHeight() : metrics.heightPixels;
        return new Projection(camera, width / metrics.density, height / metrics.density);
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        final TileOverlay[] added = new TileOverlay[1];
        added[0] = new TileOverlay(options, () -> {
            synchronized (tileOverlays) {
                tileOverlays.remove(added[0]);
            }
        });
        synchronized (tileOverlays) {
            tileOverlays.add(added[0]);
        }
        loadTilesInView(added[0]);
        return added[0];
    }

    public List<TileOverlay> getTileOverlays() {
        synchronized (tileOverlays) {
            return new ArrayList<TileOverlay>(tileOverlays);
        }
    }

    public GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        final GroundOverlay[] added = new GroundOverlay[1];
        added[0] = new GroundOverlay(options, () -> {
            synchronized (groundOverlays) {
                groundOverlays.remove(added[0]);
            }
        });
        synchronized (groundOverlays) {
            groundOverlays.add(added[0]);
        }
        return added[0];
    }

    public List<GroundOverlay> getGroundOverlays() {
        synchronized (groundOverlays) {
            return new ArrayList<GroundOverlay>(groundOverlays);
        }
    }

    /** Removes every overlay. */
    public void clear() {
        for (TileOverlay overlay : getTileOverlays()) {
            overlay.remove();
        }
        for (GroundOverlay overlay : getGroundOverlays()) {
            overlay.remove();
        }
    }

    private void loadTilesInView(final TileOverlay overlay) {
        final int zoom = (int) camera.zoom;
        LatLngBounds bounds = getProjection().getVisibleRegion().latLngBounds;
        int last = (1 << zoom) - 1;
        final int minX = tileX(bounds.southwest.longitude, zoom);
        final int maxX = Math.min(last, tileX(bounds.northeast.longitude, zoom));
        final int minY = tileY(bounds.northeast.latitude, zoom);
        final int maxY = Math.min(last, tileY(bounds.southwest.latitude, zoom));
        tileLoader.execute(() -> overlay.load(zoom, minX, maxX, minY, maxY));
    }

    private static int tileX(double longitude, int zoom) {
        return Math.max(0, (int) Math.floor((longitude + 180) / 360 * (1 << zoom)));
    }

    private static int tileY(double latitude, int zoom) {
        return Math.max(0, (int) Math.floor(Projection.mercatorY(latitude) * (1 << zoom)));
    }
}
