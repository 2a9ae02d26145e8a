/*
 * Records Swirl beacon events. Start, end and unsupported-device notices go through inherited
 * BeaconEventReporter helpers with the Swirl type. Enter and exit build a BeaconGeofenceEvent from
 * a site id and an optional major value, store it on a background task and request a diagnostic
 * notification. getAction formats a Swirl action name from a suffix.
 */
package com.garrotor.advert.adattribution;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.garrotor.advert.internal.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * This class stores events for Swirl related actions.
 */
public class SwirlEventHandler extends BeaconEventReporter {

    public static String getAction(String suffix) {
        return getFormattedAction(TYPE_SWIRL, suffix);
    }

    /**
     * Reports the start event for Swirl.
     * @param context Application's context
     */
    public static void reportStartEvent(Context context) {
        reportStartEvent(context, TYPE_SWIRL);
    }

    /**
     * Reports the end event for Swirl.
     * @param context Application's context
     */
    public static void reportEndEvent(Context context) {
        reportEndEvent(context, TYPE_SWIRL);
    }

    public static void reportDeviceNotSupported(Context context) {
        reportDeviceNotSupported(context, TYPE_SWIRL);
    }

    /**
     * The major value is stored with the entry event.
     */
    public static void reportEnterEvent(Context context, String siteId, String major) {
        reportEvent(context, GeofenceEvent.EventType.ENTER, siteId, major);
    }

    public static void reportExitEvent(Context context, String siteId) {
        // An exit carries no major value.
        reportEvent(context, GeofenceEvent.EventType.EXIT, siteId, null);
    }

    // this is only if site ID is available

    private static void reportEvent(Context context, GeofenceEvent.EventType type, String siteId, String major) {
        // A null or empty site id drops the event with a warning, so neither an enter nor an exit
        // is stored or shown.
        if (TextUtils.isEmpty(siteId)) {
            Logger.logWarning("SwirlEventHandler - invalid id: " + siteId);
            return;
        }

        Context appContext = context.getApplicationContext();

        List<GeofenceEvent> geofenceEvents = new ArrayList<GeofenceEvent>(1);
        // major may be null; this always happens for exits.
        BeaconGeofenceEvent beaconGeofenceEvent = new BeaconGeofenceEvent(type, siteId, major);
        geofenceEvents.add(beaconGeofenceEvent);

        EventStoreTask task = new EventStoreTask(appContext, geofenceEvents);
        // The store runs on the shared thread pool, and the method returns without waiting for it.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // show diagnostic notification
        String notificationText = getNotificationText(type, "swirl", siteId);
        // The text uses the source label "swirl" with the site id, and it appears only in
        // diagnostic mode.
        SupportServiceUtils.showDiagnosticNotification(appContext, notificationText);
    }
}
