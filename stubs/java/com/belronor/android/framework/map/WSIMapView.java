/*
 * Stand-in for the WSI map framework's view (the framework is not available): a FrameLayout holding a stand-in
 * Google MapView and one WSIMap; keeps the WSI member and map ids (the member id is the services' id) and the
 * delegate, forwards the lifecycle to the Google map, and offers zoom controls that move its camera.
 */
package com.belronor.android.framework.map;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ZoomControls;

import com.belronor.android.framework.map.settings.WSIMapSettingsManager;
import com.belronor.android.framework.map.settings.services.WSIMapServicesSettings;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.MapView;

public class WSIMapView extends FrameLayout {

    private final MapView googleMapView;
    private final WSIMap map;
    private WSIMapViewDelegate delegate;
    private String mapId;
    private boolean started;

    public WSIMapView(Context context) {
        this(context, null);
    }

    public WSIMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        googleMapView = new MapView(context);
        addView(googleMapView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        map = new WSIMap(this, googleMapView.getMap(), new WSIMapSettingsManager(context));
    }

    public void setMemberIdAndMapId(String memberId, String mapId) {
        map.getSettingsManager().getSettings(WSIMapServicesSettings.class).setServiceId(memberId);
        this.mapId = mapId;
    }

    public String getMapId() {
        return mapId;
    }

    public void setDelegate(WSIMapViewDelegate delegate) {
        this.delegate = delegate;
    }

    WSIMapViewDelegate getDelegate() {
        return delegate;
    }

    public WSIMap getWSIMap() {
        return map;
    }

    /** Zoom buttons for the map (for devices without multitouch). */
    public View getZoomControls() {
        ZoomControls controls = new ZoomControls(getContext());
        controls.setOnZoomInClickListener(v -> map.animateCamera(CameraUpdateFactory.zoomIn()));
        controls.setOnZoomOutClickListener(v -> map.animateCamera(CameraUpdateFactory.zoomOut()));
        return controls;
    }

    /** The map needs Play services (the stand-in reports them present). */
    public void onCreate(Bundle savedInstanceState) throws GooglePlayServicesNotAvailableException {
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext());
        if (status != ConnectionResult.SUCCESS) {
            throw new GooglePlayServicesNotAvailableException(status);
        }
        googleMapView.onCreate(savedInstanceState);
    }

    /** Shows the active layer's frame once the view is started. */
    public void onStart() {
        started = true;
        map.invalidateRasterLayer();
    }

    public boolean isStarted() {
        return started;
    }

    public void onResume() {
        googleMapView.onResume();
    }

    public void onPause() {
        googleMapView.onPause();
    }

    public void onStop() {
        started = false;
    }

    public void onDestroy() {
        googleMapView.onDestroy();
    }

    public void onLowMemory() {
        googleMapView.onLowMemory();
    }

    public void onSaveInstanceState(Bundle outState) {
        googleMapView.onSaveInstanceState(outState);
    }
}
