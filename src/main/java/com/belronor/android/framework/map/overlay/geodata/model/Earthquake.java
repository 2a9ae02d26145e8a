package com.belronor.android.framework.map.overlay.geodata.model;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.belronor.android.framework.map.settings.WSIMapSettingsManager;

import java.util.Date;

/** An earthquake: magnitude, region and time. */
public class Earthquake extends MarkerGeoObject {

    private final float magnitude;
    private final String region;
    private final long time;

    public Earthquake(LatLng position, float magnitude, String region, Date time) {
        super(position);
        this.magnitude = magnitude;
        this.region = region;
        this.time = time.getTime();
    }

    private Earthquake(Parcel in) {
        super(in);
        magnitude = in.readFloat();
        region = in.readString();
        time = in.readLong();
    }

    public float getMagnitude() {
        return magnitude;
    }

    public String getRegion() {
        return region;
    }

    public Date getTime() {
        return new Date(time);
    }

    @Override
    public GeoOverlayItem createOverlayItem(WSIMapSettingsManager mapSettingsManager, Resources resources) {
        return new EarthquakeOverlayItemImpl(this, mapSettingsManager, resources);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeFloat(magnitude);
        dest.writeString(region);
        dest.writeLong(time);
    }

    public static final Parcelable.Creator<Earthquake> CREATOR = new Parcelable.Creator<Earthquake>() {
        @Override
        public Earthquake createFromParcel(Parcel in) {
            return new Earthquake(in);
        }

        @Override
        public Earthquake[] newArray(int size) {
            return new Earthquake[size];
        }
    };
}
