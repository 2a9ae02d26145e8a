package com.garrotor.advert.adattribution;

import android.content.Context;

/**
 * This class stores events for iBeacon related actions.
 */
public class IBeaconEventHandler extends BeaconEventReporter {

    /**
     * Reports the start event for iBeacon.
     * @param context Application's context
     */
    public static void reportStartEvent(Context context) {
        reportStartEvent(context, TYPE_IBEACON);
    }

    /**
     * Reports the end event for iBeacon.
     * @param context Application's context
     */
    public static void reportEndEvent(Context context) {
        reportEndEvent(context, TYPE_IBEACON);
    }

    /**
     * Delegates to the base reporter with the iBeacon type, like the start and end calls above.
     */
    public static void reportDeviceNotSupported(Context context) {
        reportDeviceNotSupported(context, TYPE_IBEACON);
    }

    /**
     * Stores an entrance of a single iBeacon event.
     * @param context Application's context
     * @param id iBeacon id
     * @param name iBeacon name
     */
    public static void reportEnterEvent(Context context, String id, String name) {
        reportEvent(context, GeofenceEvent.EventType.ENTER, id, name);
    }

    /**
     * Stores a single iBeacon event of the given type.
     * @param context Application's context
     * @param type Event type
     * @param id iBeacon id
     * @param name iBeacon name
     */
    public static void reportEvent(Context context, GeofenceEvent.EventType type, String id, String name) {
        // The source is derived from TYPE_IBEACON rather than passing the type itself.
        reportEvent(context, getSource(TYPE_IBEACON), type, id, name);
    }

    /**
     * Stores an exit of a single iBeacon event.
     * @param context Application's context
     * @param id iBeacon id
     * @param name iBeacon name
     */
    public static void reportExitEvent(Context context, String id, String name) {
        // Exit uses its own base method instead of reportEvent with EXIT. Both pass the same
        // derived source.
        reportExitEvent(context, getSource(TYPE_IBEACON), id, name);
    }
}
