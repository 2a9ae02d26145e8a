package com.belronor.android.framework.map.overlay.geodata.model;

import android.os.Parcel;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

/** A geo object drawn as an area inside its outline. */
public abstract class PolygonGeoObject extends GeoObject {

    private final List<LatLng> outlinePoints;
    private final LatLngBounds bounds;

    protected PolygonGeoObject(List<LatLng> outlinePoints) {
        this.outlinePoints = new ArrayList<LatLng>(outlinePoints);
        LatLngBounds.Builder builder = LatLngBounds.builder();
        for (LatLng point : outlinePoints) {
            builder.include(point);
        }
        bounds = builder.build();
    }

    protected PolygonGeoObject(Parcel in) {
        this(PolylineGeoObject.readPoints(in));
    }

    public List<LatLng> getOutlinePoints() {
        return outlinePoints;
    }

    public LatLngBounds getBounds() {
        return bounds;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        PolylineGeoObject.writePoints(dest, outlinePoints);
    }
}
