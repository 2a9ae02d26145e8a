package com.belronor.android.framework.map.overlay.geodata.model;

import android.content.res.Resources;
import android.os.Parcelable;

import com.belronor.android.framework.map.settings.WSIMapSettingsManager;

/**
 * An object of a geodata overlay (storm cell, hurricane position, tide station, earthquake, traffic incident,
 * coastal zone, watch/warning area). Each makes the overlay item that draws it and shows its callout.
 */
public abstract class GeoObject implements Parcelable {

    public abstract GeoOverlayItem createOverlayItem(WSIMapSettingsManager mapSettingsManager, Resources resources);

    public StormCell asStormCell() {
        return (StormCell) this;
    }

    public HurricanePosition asHurricanePosition() {
        return (HurricanePosition) this;
    }

    public Tide asTide() {
        return (Tide) this;
    }

    public Earthquake asEarthquake() {
        return (Earthquake) this;
    }

    public TrafficIncident asTrafficIncident() {
        return (TrafficIncident) this;
    }

    public CoastalPolygon asCoastalPolygon() {
        return (CoastalPolygon) this;
    }

    public WatchWarningPolygon asWatchWarningPolygon() {
        return (WatchWarningPolygon) this;
    }

    public PolygonGeoObject asPolygonGeoObject() {
        return (PolygonGeoObject) this;
    }

    public PolylineGeoObject asPolylineGeoObject() {
        return (PolylineGeoObject) this;
    }

    public MarkerGeoObject asMarkerGeoObject() {
        return (MarkerGeoObject) this;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
