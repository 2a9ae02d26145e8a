/*
 * Handles geofence transition intents from Google Play Services on the IntentService worker
 * thread. It rejects null or error events and empty trigger lists. It then collects the request
 * ids of every triggering geofence. Enter and exit transitions go to
 * SupportServiceUtils.dispatchEvents as REGION events, one stored event per id. Any other
 * transition kind is logged and dropped.
 */
package com.garrotor.advert.adattribution;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.garrotor.advert.internal.Logger;

import java.util.List;

/**
 * Handles the geofence transitions delivered by the PendingIntent
 * created in {@link SupportServiceUtils}.
 */
public class GeofenceTransitionService extends IntentService {

    public GeofenceTransitionService() {
        // The name passed to IntentService names its worker thread.
        super("GeofenceTransitionService");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Logger.logDebug("GeofenceTransitionService - created");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Logger.logDebug("GeofenceTransitionService - destroyed");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // fromIntent can return null for an intent that carries no geofencing data, so the null
        // check must come before hasError.
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        // if null or error than ignore
        if (geofencingEvent == null) {
            Logger.logWarning("GeofenceTransitionService - transition error, event is null");
            return;
        } else if (geofencingEvent.hasError()) {
            Logger.logWarning("GeofenceTransitionService - transition error, code: " + geofencingEvent.getErrorCode());
            return;
        }

        List<Geofence> triggeringList = geofencingEvent.getTriggeringGeofences();
        // An empty list is rejected here. Without this check, dispatchEvents would receive an
        // empty id array and fall back to a single event with no id.
        if (triggeringList == null || triggeringList.isEmpty()) {
            Logger.logWarning("GeofenceTransitionService - transition error, list of geofences is empty");
            return;
        }

        // Ids keep the trigger order. For example, fences "a" and "b" give {"a","b"}, which
        // becomes two ENTER or EXIT events and one notification text "a,b".
        String[] regionIds = new String[triggeringList.size()];
        for (int i = 0; i < triggeringList.size(); i++) {
            regionIds[i] = triggeringList.get(i).getRequestId();
        }

        int transition = geofencingEvent.getGeofenceTransition();
        switch (transition) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                // The location is null because dispatchEvents uses it only when the id array is
                // empty, and the checks above rule that out.
                SupportServiceUtils.dispatchEvents(getApplicationContext(),
                        GeofenceEvent.EventType.ENTER, MonitoredType.REGION, regionIds, null);

                Logger.logDebug("GeofenceTransitionService - entered " + regionIds.length + " geofence(s)");
                break;

            case Geofence.GEOFENCE_TRANSITION_EXIT:
                SupportServiceUtils.dispatchEvents(getApplicationContext(),
                        GeofenceEvent.EventType.EXIT, MonitoredType.REGION, regionIds, null);

                Logger.logDebug("GeofenceTransitionService - exited " + regionIds.length + " geofence(s)");
                break;

            default:
                // This covers transitions other than enter and exit, such as dwell; they produce
                // no events.
                Logger.logWarning("GeofenceTransitionService - transition error, invalid type: " + transition);
                return;
        }
    }
}
