package com.belronor.android.framework.map.overlay.geodata.model;

import android.os.Parcel;

import com.google.android.gms.maps.model.LatLng;

/** A geo object shown as a marker at one position. */
public abstract class MarkerGeoObject extends GeoObject {

    private final LatLng position;

    protected MarkerGeoObject(LatLng position) {
        this.position = position;
    }

    protected MarkerGeoObject(Parcel in) {
        position = new LatLng(in.readDouble(), in.readDouble());
    }

    public LatLng getPosition() {
        return position;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(position.latitude);
        dest.writeDouble(position.longitude);
    }
}
