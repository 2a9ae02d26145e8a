package com.belronor.android.framework.map.overlay.geodata.model;

import android.os.Parcel;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/** A geo object drawn as a line through its points. */
public abstract class PolylineGeoObject extends GeoObject {

    private final List<LatLng> points;

    protected PolylineGeoObject(List<LatLng> points) {
        this.points = new ArrayList<LatLng>(points);
    }

    protected PolylineGeoObject(Parcel in) {
        points = readPoints(in);
    }

    public List<LatLng> getPoints() {
        return points;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        writePoints(dest, points);
    }

    static void writePoints(Parcel dest, List<LatLng> points) {
        dest.writeInt(points.size());
        for (LatLng point : points) {
            dest.writeDouble(point.latitude);
            dest.writeDouble(point.longitude);
        }
    }

    static List<LatLng> readPoints(Parcel in) {
        int count = in.readInt();
        List<LatLng> points = new ArrayList<LatLng>(count);
        for (int i = 0; i < count; i++) {
            points.add(new LatLng(in.readDouble(), in.readDouble()));
        }
        return points;
    }
}
