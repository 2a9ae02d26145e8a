package com.belronor.android.framework.map.overlay.geodata.model;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import com.belronor.android.framework.R;
import com.belronor.android.framework.map.settings.WSIMapSettingsManager;
import com.belronor.android.framework.map.settings.geodata.PolygonOverlayStyle;
import com.belronor.android.framework.map.settings.geodata.WSIMapGeoDataOverlaySettings;
import com.belronor.android.framework.utils.DateTimeHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Represents a {@link WatchWarningPolygon}, coloured by its significance; the callout gives when it is in force. */
class WatchWarningPolygonOverlayItemImpl extends AbstractPolygonGeoOverlayItem {

    WatchWarningPolygonOverlayItemImpl(WatchWarningPolygon geoObject, WSIMapSettingsManager mapSettingsManager,
            Resources resources) {
        super(geoObject, mapSettingsManager, resources);
    }

    private WatchWarningPolygonOverlayItemImpl(Parcel in) {
        super(in);
    }

    @Override
    protected PolygonOverlayStyle getPolygonStyle(WSIMapGeoDataOverlaySettings settings) {
        return settings.getWatchWarningStyle(getGeoObject().asWatchWarningPolygon().getType());
    }

    @Override
    public String getDescription(Context context) {
        WatchWarningPolygon polygon = getGeoObject().asWatchWarningPolygon();
        return context.getString(R.string.geo_callout_start) + ' ' + format(context, polygon.getStart()) + '\n'
                + context.getString(R.string.geo_callout_end) + ' ' + format(context, polygon.getEnd());
    }

    private static String format(Context context, Date date) {
        return new SimpleDateFormat(context.getString(R.string.geo_callout_date_pattern) + ' '
                + DateTimeHelper.chooseFormat(R.string.geo_callout_time_pattern,
                        R.string.geo_callout_time_pattern_h24, context)).format(date);
    }

    public static final Parcelable.Creator<WatchWarningPolygonOverlayItemImpl> CREATOR =
            new Parcelable.Creator<WatchWarningPolygonOverlayItemImpl>() {
                @Override
                public WatchWarningPolygonOverlayItemImpl createFromParcel(Parcel in) {
                    return new WatchWarningPolygonOverlayItemImpl(in);
                }

                @Override
                public WatchWarningPolygonOverlayItemImpl[] newArray(int size) {
                    return new WatchWarningPolygonOverlayItemImpl[size];
                }
            };
}
