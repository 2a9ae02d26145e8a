package com.belronor.android.framework.map.overlay.geodata.model;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.belronor.android.framework.map.settings.WSIMapSettingsManager;

import java.util.List;

/** A coastal marine zone, named by its UGC code; its forecast text is loaded when its callout opens. */
public class CoastalPolygon extends PolygonGeoObject {

    private final String ugCode;

    public CoastalPolygon(List<LatLng> outlinePoints, String ugCode) {
        super(outlinePoints);
        this.ugCode = ugCode;
    }

    private CoastalPolygon(Parcel in) {
        super(in);
        ugCode = in.readString();
    }

    public String getUgCode() {
        return ugCode;
    }

    @Override
    public GeoOverlayItem createOverlayItem(WSIMapSettingsManager mapSettingsManager, Resources resources) {
        return new CoastalPolygonOverlayItemImpl(this, mapSettingsManager, resources);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(ugCode);
    }

    public static final Parcelable.Creator<CoastalPolygon> CREATOR = new Parcelable.Creator<CoastalPolygon>() {
        @Override
        public CoastalPolygon createFromParcel(Parcel in) {
            return new CoastalPolygon(in);
        }

        @Override
        public CoastalPolygon[] newArray(int size) {
            return new CoastalPolygon[size];
        }
    };
}
