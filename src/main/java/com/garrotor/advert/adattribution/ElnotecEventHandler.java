/*
 * Turns Elnotec start, end, enter and exit reports into single ElnotecEvent objects. Each event
 * goes to an EventStoreTask on the shared thread pool, and then a diagnostic notification is
 * requested. The four named methods only fix the event type and pass through to reportEvent. Start
 * and end pass no place id, name, location or monitored type.
 */
package com.garrotor.advert.adattribution;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.garrotor.advert.AdSdkLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * This class stores events for Elnotec related actions.
 */
public class ElnotecEventHandler extends BeaconEventReporter {

    public static void reportStartEvent(Context context) {
        reportEvent(context, GeofenceEvent.EventType.START, null, null, null, null);
    }

    public static void reportEndEvent(Context context) {
        reportEvent(context, GeofenceEvent.EventType.END, null, null, null, null);
    }

    public static void reportEnterEvent(Context context, String placeId, String placeName, Location location, MonitoredType monitored) {
        reportEvent(context, GeofenceEvent.EventType.ENTER, placeId, placeName, location, monitored);
    }

    public static void reportExitEvent(Context context, String placeId, String placeName, Location location, MonitoredType monitored) {
        reportEvent(context, GeofenceEvent.EventType.EXIT, placeId, placeName, location, monitored);
    }

    public static void reportEvent(Context context, GeofenceEvent.EventType type, String placeId, String placeName, Location location, MonitoredType monitored) {
        // Only types other than START and END are validated. A null or empty id or name drops the
        // event with a warning, so nothing is stored or shown.
        if (type != GeofenceEvent.EventType.START && type != GeofenceEvent.EventType.END) {
            // if getting an entrance or exit event, made sure we have valid values for a place
            if (TextUtils.isEmpty(placeId)) {
                AdSdkLogger.logWarning("ElnotecEventHandler, invalid id: " + placeId);
                return;
            } else if (TextUtils.isEmpty(placeName)) {
                AdSdkLogger.logWarning("ElnotecEventHandler, invalid name: " + placeName);
                return;
            }
        }

        // The background task and the notification both get the application context, not the
        // caller's context.
        Context appContext = context.getApplicationContext();

        List<GeofenceEvent> geofenceEvents = new ArrayList<GeofenceEvent>(1);
        // Exactly one event is built per call. A null location leaves its coordinates at -999.
        ElnotecEvent elnotecEvent = new ElnotecEvent(type, placeId, placeName, location, monitored);
        geofenceEvents.add(elnotecEvent);

        EventStoreTask task = new EventStoreTask(appContext, geofenceEvents);
        // The store runs off the calling thread, and the notification below does not wait for it
        // to finish.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // show diagnostic notification
        String notificationText = getNotificationText(type, ElnotecEvent.ELNOTEC, placeId);
        // This shows something only when diagnostic mode is on, the text is non-null and the app
        // has both a label and an icon.
        SupportServiceUtils.showDiagnosticNotification(appContext, notificationText);
    }
}
