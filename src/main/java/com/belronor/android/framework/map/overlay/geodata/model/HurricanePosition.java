package com.belronor.android.framework.map.overlay.geodata.model;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.belronor.android.framework.R;
import com.belronor.android.framework.map.settings.WSIMapSettingsManager;

/** A position of a tropical system: its kind, name, Saffir-Simpson category (0 below hurricane) and winds. */
public class HurricanePosition extends MarkerGeoObject {

    /** The kinds of tropical systems, with their callout title, legend label and marker. */
    public enum Type {
        TROPICAL_DEPRESSION(R.string.geo_callout_hurricane_tropical_depression_title,
                R.string.geo_callout_legend_hurricane_tropical_depression, R.drawable.depression),
        TROPICAL_STORM(R.string.geo_callout_hurricane_tropical_strom_title,
                R.string.geo_callout_legend_hurricane_tropical_strom, R.drawable.tropical_storm),
        HURRICANE(R.string.geo_callout_hurricane_hurricane_title,
                R.string.geo_callout_legend_hurricane_hurricane, R.drawable.hurricane),
        CYCLONE(R.string.geo_callout_hurricane_cyclone_title,
                R.string.geo_callout_legend_hurricane_cyclone, R.drawable.hurricane),
        TYPHOON(R.string.geo_callout_hurricane_typhoon_title,
                R.string.geo_callout_legend_hurricane_typhoon, R.drawable.hurricane);

        public final int titleResId;
        public final int legendLabelResId;
        public final int iconResId;

        Type(int titleResId, int legendLabelResId, int iconResId) {
            this.titleResId = titleResId;
            this.legendLabelResId = legendLabelResId;
            this.iconResId = iconResId;
        }
    }

    private final Type type;
    private final String name;
    private final int category;
    private final int maxWinds;

    /** @param maxWinds the strongest sustained winds in km/h */
    public HurricanePosition(LatLng position, Type type, String name, int category, int maxWinds) {
        super(position);
        this.type = type;
        this.name = name;
        this.category = category;
        this.maxWinds = maxWinds;
    }

    private HurricanePosition(Parcel in) {
        super(in);
        type = Type.values()[in.readInt()];
        name = in.readString();
        category = in.readInt();
        maxWinds = in.readInt();
    }

    public Type getType() {
        return type;
    }

    public String getHurricaName() {
        return name;
    }

    public int getCategory() {
        return category;
    }

    public int getMaxWinds() {
        return maxWinds;
    }

    @Override
    public GeoOverlayItem createOverlayItem(WSIMapSettingsManager mapSettingsManager, Resources resources) {
        return new HurricanePositionOverlayItemImpl(this, mapSettingsManager, resources);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(type.ordinal());
        dest.writeString(name);
        dest.writeInt(category);
        dest.writeInt(maxWinds);
    }

    public static final Parcelable.Creator<HurricanePosition> CREATOR = new Parcelable.Creator<HurricanePosition>() {
        @Override
        public HurricanePosition createFromParcel(Parcel in) {
            return new HurricanePosition(in);
        }

        @Override
        public HurricanePosition[] newArray(int size) {
            return new HurricanePosition[size];
        }
    };
}
