/*
 * Stand-in for the WSI map framework's WSIMap: the weather map over a Google map. It keeps the framework's layer
 * catalogue, the active layer with its transparency and display modes, the units, and the traffic-incidents
 * overlay, and tells the delegate of each frame the active layer shows (frames 10 minutes apart, the latest now).
 * No WSI tile service is reached: it draws nothing.
 */
package com.belronor.android.framework.map;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.belronor.android.framework.settings.MeasurementUnitsSystem;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.UiSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class WSIMap {

    static final int FRAMES = 6;
    static final long FRAME_STEP_MS = 10 * 60 * 1000L;
    private static final long LOOP_DELAY_MS = 500;

    private final Context context;
    private final GoogleMap googleMap;
    private final List<WSIMapRasterLayer> layers = Arrays.asList(
            new WSIMapRasterLayer("None", false),
            new WSIMapRasterLayer("Radar", true),
            new WSIMapRasterLayer("Satellite", false),
            new WSIMapRasterLayer("Radar And Satellite", true),
            new WSIMapRasterLayer("Road Weather", false),
            new WSIMapRasterLayer("Traffic", false),
            new WSIMapRasterLayer("Traffic And Radar", true),
            new WSIMapRasterLayer("Traffic And Road Weather", false));
    private final List<WSIMapGeoOverlay> geoOverlays = new ArrayList<WSIMapGeoOverlay>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private WSIMapViewDelegate delegate;
    private WSIMapRasterLayer activeLayer = layers.get(1);
    private int transparency;
    private WSIMapRasterLayerDataDisplayMode dataDisplayMode = WSIMapRasterLayerDataDisplayMode.STATIC;
    private WSIMapRasterLayerTimeDisplayMode timeDisplayMode = WSIMapRasterLayerTimeDisplayMode.PAST;
    private MeasurementUnitsSystem unitsSystem = MeasurementUnitsSystem.ENGLISH;
    private int frame = FRAMES - 1;
    private boolean myLocationEnabled;

    private final Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            frame = (frame + 1) % FRAMES;
            showFrame();
            handler.postDelayed(this, LOOP_DELAY_MS);
        }
    };

    WSIMap(Context context, GoogleMap googleMap) {
        this.context = context;
        this.googleMap = googleMap;
        geoOverlays.add(new WSIMapGeoOverlay(this, "Traffic Incidents"));
    }

    void setDelegate(WSIMapViewDelegate delegate) {
        this.delegate = delegate;
    }

    public void setMapType(WSIMapType type) {
        googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
    }

    public MeasurementUnitsSystem getMeasurementUnitsSystem() {
        return unitsSystem;
    }

    public void setMeasurementUnitsSystem(MeasurementUnitsSystem unitsSystem) {
        this.unitsSystem = unitsSystem;
    }

    public List<WSIMapRasterLayer> getAvailableRasterLayers() {
        return layers;
    }

    public WSIMapRasterLayer getActiveRasterLayer() {
        return activeLayer;
    }

    public void setActiveRasterLayer(WSIMapRasterLayer layer) {
        activeLayer = layer;
        if (!layer.supportsTimeDisplayMode(timeDisplayMode)) {
            setActiveRasterLayerTimeDisplayMode(WSIMapRasterLayerTimeDisplayMode.PAST);
        }
        invalidateRasterLayer();
    }

    public int getActiveRasterLayerTransparency() {
        return transparency;
    }

    public void setActiveRasterLayerTransparency(int transparency) {
        this.transparency = Math.max(0, Math.min(100, transparency));
    }

    public WSIMapRasterLayerDataDisplayMode getActiveRasterLayerDataDisplayMode() {
        return dataDisplayMode;
    }

    public void setActiveRasterLayerDataDisplayMode(WSIMapRasterLayerDataDisplayMode mode) {
        if (mode == dataDisplayMode) {
            return;
        }
        dataDisplayMode = mode;
        handler.removeCallbacks(nextFrame);
        if (mode == WSIMapRasterLayerDataDisplayMode.LOOPING) {
            handler.postDelayed(nextFrame, LOOP_DELAY_MS);
        } else {
            frame = FRAMES - 1;
            showFrame();
        }
        if (delegate != null) {
            delegate.onActiveRasterLayerDataDisplayModeChanged(mode);
        }
    }

    public void setActiveRasterLayerTimeDisplayMode(WSIMapRasterLayerTimeDisplayMode mode) {
        if (mode != timeDisplayMode && activeLayer.supportsTimeDisplayMode(mode)) {
            timeDisplayMode = mode;
            if (delegate != null) {
                delegate.onActiveRasterLayerTimeDisplayModeChanged(mode);
            }
        }
    }

    /** Shows the active layer's latest frame again. */
    public void invalidateRasterLayer() {
        if (dataDisplayMode == WSIMapRasterLayerDataDisplayMode.STATIC) {
            frame = FRAMES - 1;
        }
        showFrame();
    }

    private void showFrame() {
        if (delegate != null) {
            boolean none = "None".equals(activeLayer.getName());
            long latest = System.currentTimeMillis() / FRAME_STEP_MS * FRAME_STEP_MS;
            delegate.onActiveRasterLayerTilesFrameChanged(frame, FRAMES,
                    none ? 0 : latest - (FRAMES - 1 - frame) * FRAME_STEP_MS);
        }
    }

    public List<WSIMapGeoOverlay> getAvailableGeoOverlays() {
        return geoOverlays;
    }

    /** Reloads the overlays that are on; one without a place can't be loaded. */
    public void invalidateGeoOverlays() {
        if (delegate == null) {
            return;
        }
        for (WSIMapGeoOverlay overlay : geoOverlays) {
            if (overlay.isTurnedOn()) {
                if (overlay.getLocation() != null) {
                    delegate.onGeoOverlayUpdated(overlay);
                } else {
                    delegate.onGeoOverlayUpdateFailed(overlay);
                }
            }
        }
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        googleMap.setMyLocationEnabled(enabled);
    }

    public UiSettings getUiSettings() {
        return googleMap.getUiSettings();
    }

    /** The device's last known place while my-location is on. */
    public Location getMyLocation() {
        if (!myLocationEnabled) {
            return null;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try {
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            return null;
        }
        return best;
    }

    public void animateCamera(CameraUpdate update) {
        googleMap.animateCamera(update);
    }

    GoogleMap getGoogleMap() {
        return googleMap;
    }

    void stop() {
        handler.removeCallbacks(nextFrame);
    }

    void start() {
        if (dataDisplayMode == WSIMapRasterLayerDataDisplayMode.LOOPING) {
            handler.removeCallbacks(nextFrame);
            handler.postDelayed(nextFrame, LOOP_DELAY_MS);
        }
    }
}
