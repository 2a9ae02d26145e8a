/*
 * Stand-in for the WSI map framework's map (the framework and its tile servers are not available): draws nothing;
 * keeps the map type, units, active raster layer with its transparency and display modes, and the geodata
 * overlays the code sets, moves the underlying (stand-in) Google map, and tells the view's delegate of each change
 * (of a new frame once its tiles have come, on the main thread, as the framework does).
 * Its layer catalogue is the one the WSI maps of this app offer.
 */
package com.belronor.android.framework.map;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.belronor.android.framework.R;
import com.belronor.android.framework.map.settings.WSIMapSettingsManager;
import com.belronor.android.framework.map.settings.measurementunits.WSIMapMeasurementUnitsSettings;
import com.belronor.android.framework.settings.MeasurementUnitsSystem;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.UiSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class WSIMap {

    private static final long FRAME_STEP_MS = 5 * 60 * 1000L;

    private final WSIMapView view;
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private final GoogleMap googleMap;
    private final WSIMapSettingsManager settingsManager;
    private final List<WSIMapRasterLayer> rasterLayers;
    private final List<WSIMapGeoOverlay> geoOverlays;
    private WSIMapType mapType = WSIMapType.NORMAL;
    private WSIMapRasterLayer activeRasterLayer;
    private int transparency;
    private WSIMapRasterLayerDataDisplayMode dataDisplayMode = WSIMapRasterLayerDataDisplayMode.STATIC;
    private WSIMapRasterLayerTimeDisplayMode timeDisplayMode = WSIMapRasterLayerTimeDisplayMode.PAST;

    WSIMap(WSIMapView view, GoogleMap googleMap, WSIMapSettingsManager settingsManager) {
        this.view = view;
        this.googleMap = googleMap;
        this.settingsManager = settingsManager;
        WSIMapRasterLayerTimeDisplayMode past = WSIMapRasterLayerTimeDisplayMode.PAST;
        rasterLayers = Collections.unmodifiableList(Arrays.asList(
                new WSIMapRasterLayer("None", 0, past),
                new WSIMapRasterLayer("Radar", R.drawable.legendsprecipitation, past,
                        WSIMapRasterLayerTimeDisplayMode.FUTURE),
                new WSIMapRasterLayer("Satellite", 0, past),
                new WSIMapRasterLayer("Radar And Satellite", R.drawable.legendsprecipitation, past),
                new WSIMapRasterLayer("Traffic", R.drawable.legendstraffic, past),
                new WSIMapRasterLayer("Road Weather", R.drawable.legendroadindex, past),
                new WSIMapRasterLayer("Traffic And Radar", R.drawable.legendstraffic, past),
                new WSIMapRasterLayer("Traffic And Road Weather", R.drawable.legendstraffic, past)));
        geoOverlays = Collections.unmodifiableList(Arrays.asList(
                new WSIMapGeoOverlay(this, "Traffic Incidents", false, true),
                new WSIMapGeoOverlay(this, "Watches And Warnings", true, false)));
    }

    public WSIMapSettingsManager getSettingsManager() {
        return settingsManager;
    }

    public void setMapType(WSIMapType type) {
        mapType = type;
        googleMap.setMapType(type.googleMapType);
    }

    public WSIMapType getMapType() {
        return mapType;
    }

    public void setMeasurementUnitsSystem(MeasurementUnitsSystem system) {
        settingsManager.getSettings(WSIMapMeasurementUnitsSettings.class).setMeasurementUnitsSystem(system);
    }

    public MeasurementUnitsSystem getMeasurementUnitsSystem() {
        return settingsManager.getSettings(WSIMapMeasurementUnitsSettings.class).getMeasurementUnitsSystem();
    }

    public List<WSIMapRasterLayer> getAvailableRasterLayers() {
        return rasterLayers;
    }

    public void setActiveRasterLayer(WSIMapRasterLayer layer) {
        activeRasterLayer = layer;
        if (!layer.supportsTimeDisplayMode(timeDisplayMode)) {
            timeDisplayMode = WSIMapRasterLayerTimeDisplayMode.PAST;
        }
        invalidateRasterLayer();
    }

    public WSIMapRasterLayer getActiveRasterLayer() {
        return activeRasterLayer;
    }

    /** @param transparency 0 (opaque) to 100 (invisible) */
    public void setActiveRasterLayerTransparency(int transparency) {
        if (transparency < 0 || transparency > 100) {
            throw new IllegalArgumentException("transparency out of 0..100: " + transparency);
        }
        this.transparency = transparency;
    }

    public int getActiveRasterLayerTransparency() {
        return transparency;
    }

    public void setActiveRasterLayerDataDisplayMode(WSIMapRasterLayerDataDisplayMode mode) {
        dataDisplayMode = mode;
        if (view.getDelegate() != null) {
            view.getDelegate().onActiveRasterLayerDataDisplayModeChanged(mode);
        }
    }

    public WSIMapRasterLayerDataDisplayMode getActiveRasterLayerDataDisplayMode() {
        return dataDisplayMode;
    }

    public void setActiveRasterLayerTimeDisplayMode(WSIMapRasterLayerTimeDisplayMode mode) {
        if (activeRasterLayer == null || !activeRasterLayer.supportsTimeDisplayMode(mode)) {
            throw new IllegalArgumentException(mode + " is not offered by " + activeRasterLayer);
        }
        timeDisplayMode = mode;
        if (view.getDelegate() != null) {
            view.getDelegate().onActiveRasterLayerTimeDisplayModeChanged(mode);
        }
    }

    /**
     * Shows the active layer's latest frame again: once its tiles have come, later on the main thread, the delegate
     * hears its time (0 without a layer).
     */
    public void invalidateRasterLayer() {
        final long frame = activeRasterLayer == null || "None".equals(activeRasterLayer.getName()) ? 0
                : System.currentTimeMillis() / FRAME_STEP_MS * FRAME_STEP_MS;
        mainThread.post(() -> {
            if (view.getDelegate() != null) {
                view.getDelegate().onActiveRasterLayerTilesFrameChanged(0, 1, frame);
            }
        });
    }

    public List<WSIMapGeoOverlay> getAvailableGeoOverlays() {
        return geoOverlays;
    }

    /** Updates the overlays that are on. */
    public void invalidateGeoOverlays() {
        for (WSIMapGeoOverlay overlay : new ArrayList<WSIMapGeoOverlay>(geoOverlays)) {
            if (overlay.isTurnedOn()) {
                geoOverlayUpdated(overlay);
            }
        }
    }

    void geoOverlayUpdated(WSIMapGeoOverlay overlay) {
        if (view.getDelegate() != null) {
            view.getDelegate().onGeoOverlayUpdated(overlay);
        }
    }

    public void setMyLocationEnabled(boolean enabled) {
        googleMap.setMyLocationEnabled(enabled);
    }

    /** The device's last known position while my-location is on, else null. */
    public Location getMyLocation() {
        if (!googleMap.isMyLocationEnabled()) {
            return null;
        }
        LocationManager locations = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
        for (String provider : locations.getProviders(true)) {
            Location location = locations.getLastKnownLocation(provider);
            if (location != null) {
                return location;
            }
        }
        return null;
    }

    public UiSettings getUiSettings() {
        return googleMap.getUiSettings();
    }

    public void animateCamera(CameraUpdate update) {
        googleMap.animateCamera(update);
    }
}
