package com.belronor.android.framework.map.overlay.geodata.model;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import com.belronor.android.framework.map.settings.WSIMapSettingsManager;
import com.belronor.android.framework.map.settings.geodata.PolygonOverlayStyle;
import com.belronor.android.framework.map.settings.geodata.WSIMapGeoDataOverlaySettings;

/** Represents a {@link CoastalPolygon}; its callout shows the zone's marine forecast. */
class CoastalPolygonOverlayItemImpl extends AbstractPolygonGeoOverlayItem {

    CoastalPolygonOverlayItemImpl(CoastalPolygon geoObject, WSIMapSettingsManager mapSettingsManager,
            Resources resources) {
        super(geoObject, mapSettingsManager, resources);
    }

    private CoastalPolygonOverlayItemImpl(Parcel in) {
        super(in);
    }

    @Override
    protected PolygonOverlayStyle getPolygonStyle(WSIMapGeoDataOverlaySettings settings) {
        return settings.getCoastalStyle();
    }

    @Override
    public String getDescription(Context context) {
        return getGeoObject().asCoastalPolygon().getUgCode();
    }

    public static final Parcelable.Creator<CoastalPolygonOverlayItemImpl> CREATOR =
            new Parcelable.Creator<CoastalPolygonOverlayItemImpl>() {
                @Override
                public CoastalPolygonOverlayItemImpl createFromParcel(Parcel in) {
                    return new CoastalPolygonOverlayItemImpl(in);
                }

                @Override
                public CoastalPolygonOverlayItemImpl[] newArray(int size) {
                    return new CoastalPolygonOverlayItemImpl[size];
                }
            };
}
