/*
 * Builds a geofence event tagged with the ELNOTEC source that carries a place id, a place name,
 * the monitored type and, when a location is given, its coordinates.
 */
package com.garrotor.advert.adattribution;

import android.location.Location;

import java.util.Date;

/**
 * An event for Elnotec.
 */
public class ElnotecEvent extends GeofenceEvent {

    public static final String ELNOTEC = "ELNOTEC";

    public ElnotecEvent(GeofenceEvent.EventType type, String placeId, String placeName, MonitoredType monitored) {
        this.type = type;
        // The event is stamped with the creation time, not with the time of the underlying
        // transition.
        this.eventTime = new Date();
        this.monitored = monitored;
        // source - ELNOTEC
        this.extSource = ELNOTEC;

        this.extId = placeId;
        this.extName = placeName;
        // Both coordinates start at -999 and stay there unless the location constructor replaces
        // them.
        this.latitude = -999;
        this.longitude = -999;
    }

    public ElnotecEvent(GeofenceEvent.EventType type, String placeId, String placeName, Location location, MonitoredType monitored) {
        this(type, placeId, placeName, monitored);

        // A null location keeps the -999 coordinates set by the delegated constructor.
        if (location != null) {
            this.latitude = location.getLatitude();
            this.longitude = location.getLongitude();
        }
    }
}
