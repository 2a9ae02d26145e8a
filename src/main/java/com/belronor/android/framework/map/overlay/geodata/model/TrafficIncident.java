package com.belronor.android.framework.map.overlay.geodata.model;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.belronor.android.framework.map.settings.WSIMapSettingsManager;

/** A traffic incident: its type (accident, construction, ...), the direction of travel hit, and what happened. */
public class TrafficIncident extends MarkerGeoObject {

    private final String type;
    private final String direction;
    private final String description;

    public TrafficIncident(LatLng position, String type, String direction, String description) {
        super(position);
        this.type = type;
        this.direction = direction;
        this.description = description;
    }

    private TrafficIncident(Parcel in) {
        super(in);
        type = in.readString();
        direction = in.readString();
        description = in.readString();
    }

    public String getType() {
        return type;
    }

    public String getDirection() {
        return direction;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public GeoOverlayItem createOverlayItem(WSIMapSettingsManager mapSettingsManager, Resources resources) {
        return new TrafficIncidentOverlayItemImpl(this, mapSettingsManager, resources);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(type);
        dest.writeString(direction);
        dest.writeString(description);
    }

    public static final Parcelable.Creator<TrafficIncident> CREATOR = new Parcelable.Creator<TrafficIncident>() {
        @Override
        public TrafficIncident createFromParcel(Parcel in) {
            return new TrafficIncident(in);
        }

        @Override
        public TrafficIncident[] newArray(int size) {
            return new TrafficIncident[size];
        }
    };
}
