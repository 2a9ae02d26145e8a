package com.garrotor.advert.adattribution;

import android.content.Context;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One ad-attribution event: monitoring enabled/disabled/started/ended, or a region (geofence, beacon, place) entered
 * or left. Stored until the events service took it.
 */
public class GeofenceEvent {

    public enum EventType {
        ENABLE, DISABLE, START, END, ENTER, EXIT, NOT_SUPPORTED;

        /** The local broadcast sent in diagnostic mode when such an event happens. */
        public String getBroadcastAction(Context context) {
            return context.getPackageName() + ".GEOFENCE_" + name();
        }
    }

    static final double NO_COORDINATE = -999;

    protected EventType type;
    protected Date eventTime;
    protected MonitoredType monitored;
    protected String monitoredId;
    protected String extSource;
    protected String extId;
    protected String extName;
    protected double latitude = NO_COORDINATE;
    protected double longitude = NO_COORDINATE;
    protected String rssi;

    protected GeofenceEvent() {
    }

    public GeofenceEvent(EventType type, Date eventTime, MonitoredType monitored, String monitoredId) {
        this.type = type;
        this.eventTime = eventTime;
        this.monitored = monitored;
        this.monitoredId = monitoredId;
    }

    public GeofenceEvent(EventType type, Date eventTime, double latitude, double longitude) {
        this.type = type;
        this.eventTime = eventTime;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /** The event as the events service takes it. */
    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", type.name().toLowerCase(java.util.Locale.US));
        json.put("timestamp", eventTime.getTime() / 1000);
        json.putOpt("monitored", monitored == null ? null : monitored.toString());
        json.putOpt("id", monitoredId);
        json.putOpt("ext_source", extSource);
        json.putOpt("ext_id", extId);
        json.putOpt("ext_name", extName);
        if (latitude != NO_COORDINATE && longitude != NO_COORDINATE) {
            json.put("latitude", latitude);
            json.put("longitude", longitude);
        }
        json.putOpt("rssi", rssi);
        return json;
    }
}
