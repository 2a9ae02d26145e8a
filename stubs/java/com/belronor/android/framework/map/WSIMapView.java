/*
 * Stand-in for the WSI map framework's WSIMapView: a view holding a (stand-in) Google map and the WSIMap over it,
 * for the member and map ids of the publisher's WSI account, with its life cycle and zoom controls.
 */
package com.belronor.android.framework.map;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ZoomControls;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;

public class WSIMapView extends FrameLayout {

    private final MapView mapView;
    private final WSIMap map;
    private String memberId;
    private String mapId;

    public WSIMapView(Context context) {
        this(context, null);
    }

    public WSIMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mapView = new MapView(context);
        addView(mapView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        map = new WSIMap(context, mapView.getMap());
    }

    public void setMemberIdAndMapId(String memberId, String mapId) {
        this.memberId = memberId;
        this.mapId = mapId;
    }

    public void setDelegate(WSIMapViewDelegate delegate) {
        map.setDelegate(delegate);
    }

    public WSIMap getWSIMap() {
        return map;
    }

    public void onCreate(Bundle savedInstanceState) throws GooglePlayServicesNotAvailableException {
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext());
        if (status != ConnectionResult.SUCCESS) {
            throw new GooglePlayServicesNotAvailableException(status);
        }
        mapView.onCreate(savedInstanceState);
    }

    public void onStart() {
        map.invalidateRasterLayer();
    }

    public void onResume() {
        mapView.onResume();
        map.start();
    }

    public void onPause() {
        map.stop();
        mapView.onPause();
    }

    public void onStop() {
        map.stop();
    }

    public void onDestroy() {
        map.stop();
        map.setDelegate(null);
        mapView.onDestroy();
    }

    public void onLowMemory() {
        mapView.onLowMemory();
    }

    public void onSaveInstanceState(Bundle outState) {
        mapView.onSaveInstanceState(outState);
    }

    /** Zoom in and out buttons for devices without multitouch. */
    public View getZoomControls() {
        ZoomControls controls = new ZoomControls(getContext());
        controls.setOnZoomInClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomBy(1);
            }
        });
        controls.setOnZoomOutClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomBy(-1);
            }
        });
        return controls;
    }

    private void zoomBy(float amount) {
        CameraPosition camera = map.getGoogleMap().getCameraPosition();
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(camera.target, camera.zoom + amount));
    }
}
