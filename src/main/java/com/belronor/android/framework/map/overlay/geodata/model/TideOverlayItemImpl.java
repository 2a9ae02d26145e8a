package com.belronor.android.framework.map.overlay.geodata.model;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import com.belronor.android.framework.R;
import com.belronor.android.framework.map.settings.WSIMapSettingsManager;

/** Represents a {@link Tide} station; its callout is the station's tide table. */
class TideOverlayItemImpl extends AbstractMarkerGeoOverlayItem {

    TideOverlayItemImpl(Tide geoObject, WSIMapSettingsManager mapSettingsManager, Resources resources) {
        super(geoObject, mapSettingsManager, resources);
    }

    private TideOverlayItemImpl(Parcel in) {
        super(in);
    }

    @Override
    public String getDescription(Context context) {
        return getGeoObject().asTide().getName();
    }

    @Override
    public int getIconResId() {
        return R.drawable.tide;
    }

    public static final Parcelable.Creator<TideOverlayItemImpl> CREATOR = new Parcelable.Creator<TideOverlayItemImpl>() {
        @Override
        public TideOverlayItemImpl createFromParcel(Parcel in) {
            return new TideOverlayItemImpl(in);
        }

        @Override
        public TideOverlayItemImpl[] newArray(int size) {
            return new TideOverlayItemImpl[size];
        }
    };
}
