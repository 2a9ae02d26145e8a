package com.belronor.android.framework.map.overlay.geodata.model;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.belronor.android.framework.map.settings.WSIMapSettingsManager;

import java.util.Date;
import java.util.List;

/**
 * An area under a weather watch or warning: its type is the significance (W warning, A watch, Y advisory,
 * S statement), its subtype the phenomenon (TO tornado, SV severe thunderstorm, FF flash flood, ...).
 */
public class WatchWarningPolygon extends PolygonGeoObject {

    private final String type;
    private final String subType;
    private final long start;
    private final long end;

    public WatchWarningPolygon(List<LatLng> outlinePoints, String type, String subType, Date start, Date end) {
        super(outlinePoints);
        this.type = type;
        this.subType = subType;
        this.start = start.getTime();
        this.end = end.getTime();
    }

    private WatchWarningPolygon(Parcel in) {
        super(in);
        type = in.readString();
        subType = in.readString();
        start = in.readLong();
        end = in.readLong();
    }

    public String getType() {
        return type;
    }

    public String getSubType() {
        return subType;
    }

    public Date getStart() {
        return new Date(start);
    }

    public Date getEnd() {
        return new Date(end);
    }

    @Override
    public GeoOverlayItem createOverlayItem(WSIMapSettingsManager mapSettingsManager, Resources resources) {
        return new WatchWarningPolygonOverlayItemImpl(this, mapSettingsManager, resources);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(type);
        dest.writeString(subType);
        dest.writeLong(start);
        dest.writeLong(end);
    }

    public static final Parcelable.Creator<WatchWarningPolygon> CREATOR = new Parcelable.Creator<WatchWarningPolygon>() {
        @Override
        public WatchWarningPolygon createFromParcel(Parcel in) {
            return new WatchWarningPolygon(in);
        }

        @Override
        public WatchWarningPolygon[] newArray(int size) {
            return new WatchWarningPolygon[size];
        }
    };
}
