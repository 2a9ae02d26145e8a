package com.belronor.android.framework.map.overlay.geodata.model;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import com.belronor.android.framework.R;
import com.belronor.android.framework.map.settings.WSIMapSettingsManager;

import java.util.Locale;

/** Represents an {@link Earthquake}: its marker tells its age (hour, day, week, older). */
class EarthquakeOverlayItemImpl extends AbstractMarkerGeoOverlayItem {

    private static final long HOUR = 60 * 60 * 1000L;

    EarthquakeOverlayItemImpl(Earthquake geoObject, WSIMapSettingsManager mapSettingsManager, Resources resources) {
        super(geoObject, mapSettingsManager, resources);
    }

    private EarthquakeOverlayItemImpl(Parcel in) {
        super(in);
    }

    @Override
    public String getDescription(Context context) {
        Earthquake earthquake = getGeoObject().asEarthquake();
        StringBuilder sb = new StringBuilder();
        sb.append(context.getString(R.string.geo_callout_earthquake_magnitude)).append(' ')
                .append(String.format(Locale.US, "%.1f", earthquake.getMagnitude())).append('\n')
                .append(context.getString(R.string.geo_callout_earthquake_region)).append(' ')
                .append(earthquake.getRegion()).append('\n');
        appendDateAndTime(sb, context, earthquake.getTime());
        return sb.toString();
    }

    @Override
    public int getIconResId() {
        long age = System.currentTimeMillis() - getGeoObject().asEarthquake().getTime().getTime();
        if (age < HOUR) {
            return R.drawable.earthquake_date1;
        } else if (age < 24 * HOUR) {
            return R.drawable.earthquake_date2;
        } else if (age < 7 * 24 * HOUR) {
            return R.drawable.earthquake_date3;
        }
        return R.drawable.earthquake_date4;
    }

    public static final Parcelable.Creator<EarthquakeOverlayItemImpl> CREATOR =
            new Parcelable.Creator<EarthquakeOverlayItemImpl>() {
                @Override
                public EarthquakeOverlayItemImpl createFromParcel(Parcel in) {
                    return new EarthquakeOverlayItemImpl(in);
                }

                @Override
                public EarthquakeOverlayItemImpl[] newArray(int size) {
                    return new EarthquakeOverlayItemImpl[size];
                }
            };
}
