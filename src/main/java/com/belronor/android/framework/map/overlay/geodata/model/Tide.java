package com.belronor.android.framework.map.overlay.geodata.model;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.belronor.android.framework.map.settings.WSIMapSettingsManager;

import java.util.ArrayList;
import java.util.List;

/** A tide station with its coming tides: time, type (high/low) and height in feet, as the service gives them. */
public class Tide extends MarkerGeoObject {

    private final String name;
    private final List<String> tideTimes;
    private final List<String> tideTypes;
    private final List<String> tideHeights;

    public Tide(LatLng position, String name, List<String> tideTimes, List<String> tideTypes,
            List<String> tideHeights) {
        super(position);
        this.name = name;
        this.tideTimes = new ArrayList<String>(tideTimes);
        this.tideTypes = new ArrayList<String>(tideTypes);
        this.tideHeights = new ArrayList<String>(tideHeights);
    }

    private Tide(Parcel in) {
        super(in);
        name = in.readString();
        tideTimes = in.createStringArrayList();
        tideTypes = in.createStringArrayList();
        tideHeights = in.createStringArrayList();
    }

    public String getName() {
        return name;
    }

    public List<String> getTideTimes() {
        return tideTimes;
    }

    public List<String> getTideTypes() {
        return tideTypes;
    }

    public List<String> getTideHeights() {
        return tideHeights;
    }

    @Override
    public GeoOverlayItem createOverlayItem(WSIMapSettingsManager mapSettingsManager, Resources resources) {
        return new TideOverlayItemImpl(this, mapSettingsManager, resources);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(name);
        dest.writeStringList(tideTimes);
        dest.writeStringList(tideTypes);
        dest.writeStringList(tideHeights);
    }

    public static final Parcelable.Creator<Tide> CREATOR = new Parcelable.Creator<Tide>() {
        @Override
        public Tide createFromParcel(Parcel in) {
            return new Tide(in);
        }

        @Override
        public Tide[] newArray(int size) {
            return new Tide[size];
        }
    };
}
