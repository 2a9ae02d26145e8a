package com.belronor.android.framework.map.overlay.geodata.model;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import com.belronor.android.framework.R;
import com.belronor.android.framework.map.settings.WSIMapSettingsManager;

/** Represents a {@link TrafficIncident}; the callout gives its type, direction and description. */
class TrafficIncidentOverlayItemImpl extends AbstractMarkerGeoOverlayItem {

    TrafficIncidentOverlayItemImpl(TrafficIncident geoObject, WSIMapSettingsManager mapSettingsManager,
            Resources resources) {
        super(geoObject, mapSettingsManager, resources);
    }

    private TrafficIncidentOverlayItemImpl(Parcel in) {
        super(in);
    }

    @Override
    public String getDescription(Context context) {
        TrafficIncident incident = getGeoObject().asTrafficIncident();
        return context.getString(R.string.geo_callout_traffic_incident_type) + ' ' + incident.getType() + '\n'
                + context.getString(R.string.geo_callout_traffic_incident_direction) + ' ' + incident.getDirection()
                + '\n' + incident.getDescription();
    }

    @Override
    public int getIconResId() {
        return R.drawable.traffic_incident;
    }

    public static final Parcelable.Creator<TrafficIncidentOverlayItemImpl> CREATOR =
            new Parcelable.Creator<TrafficIncidentOverlayItemImpl>() {
                @Override
                public TrafficIncidentOverlayItemImpl createFromParcel(Parcel in) {
                    return new TrafficIncidentOverlayItemImpl(in);
                }

                @Override
                public TrafficIncidentOverlayItemImpl[] newArray(int size) {
                    return new TrafficIncidentOverlayItemImpl[size];
                }
            };
}
