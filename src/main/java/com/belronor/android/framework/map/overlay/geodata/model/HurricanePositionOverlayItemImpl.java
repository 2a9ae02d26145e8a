package com.belronor.android.framework.map.overlay.geodata.model;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import com.belronor.android.framework.R;
import com.belronor.android.framework.map.settings.WSIMapSettingsManager;
import com.belronor.android.framework.map.settings.measurementunits.WSIMapMeasurementUnitsSettings;
import com.belronor.android.framework.utils.StringsHelper;

/** Represents a {@link HurricanePosition}: its marker by kind; the callout gives category and winds. */
class HurricanePositionOverlayItemImpl extends AbstractMarkerGeoOverlayItem {

    HurricanePositionOverlayItemImpl(HurricanePosition geoObject, WSIMapSettingsManager mapSettingsManager,
            Resources resources) {
        super(geoObject, mapSettingsManager, resources);
    }

    private HurricanePositionOverlayItemImpl(Parcel in) {
        super(in);
    }

    @Override
    public String getDescription(Context context) {
        HurricanePosition position = getGeoObject().asHurricanePosition();
        StringBuilder sb = new StringBuilder();
        if (position.getCategory() > 0) {
            sb.append(context.getString(R.string.geo_callout_hurricane_strength)).append(' ')
                    .append(position.getCategory()).append('\n');
        }
        sb.append(context.getString(R.string.geo_callout_hurricane_max_winds)).append(' ')
                .append(StringsHelper.getSpeedString(context.getResources(), position.getMaxWinds(), true,
                        mMapSettingsManager.getSettings(WSIMapMeasurementUnitsSettings.class)));
        return sb.toString();
    }

    @Override
    public int getIconResId() {
        return getGeoObject().asHurricanePosition().getType().iconResId;
    }

    public static final Parcelable.Creator<HurricanePositionOverlayItemImpl> CREATOR =
            new Parcelable.Creator<HurricanePositionOverlayItemImpl>() {
                @Override
                public HurricanePositionOverlayItemImpl createFromParcel(Parcel in) {
                    return new HurricanePositionOverlayItemImpl(in);
                }

                @Override
                public HurricanePositionOverlayItemImpl[] newArray(int size) {
                    return new HurricanePositionOverlayItemImpl[size];
                }
            };
}
