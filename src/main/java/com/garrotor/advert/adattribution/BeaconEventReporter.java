package com.garrotor.advert.adattribution;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.garrotor.advert.AdSdkLogger;

import java.util.ArrayList;
import java.util.List;

abstract class BeaconEventReporter {
    public static final String ACTION_STARTED = "%s_STARTED";
    public static final String ACTION_STOPPED = "%s_STOPPED";
    public static final String ACTION_NOT_SUPPORTED = "%s_NOT_SUPPORTED";

    protected static final int TYPE_IBEACON = 0;
    protected static final int TYPE_SWIRL = 1;
    protected static final int TYPE_ELNOTEC = 2;

    private static final String BEACON_NAME = "BEACON";
    private static final String SWIRL_NAME = "SWIRL";
    protected static final String ELNOTEC = "ELNOTEC";
    private static final String UNKNOWN_NAME = "UNKNOWN";

    protected static String getSource(int type) {
        String source;
        switch (type) {
            case TYPE_IBEACON:
                source = "iBeacon";
                break;
            case TYPE_SWIRL:
                source = SWIRL_NAME.toLowerCase();
                break;
            case TYPE_ELNOTEC:
                source = ELNOTEC;
                break;
            default:
                source = UNKNOWN_NAME.toLowerCase();
                break;
        }
        return source;
    }

    private static String getTypeName(int type) {
        String name;
        switch (type) {
            case TYPE_IBEACON:
                name = BEACON_NAME;
                break;
            case TYPE_SWIRL:
                name = SWIRL_NAME;
                break;
            case TYPE_ELNOTEC:
                name = ELNOTEC;
                break;
            default:
                name = UNKNOWN_NAME;
                break;
        }
        return name;
    }

    protected static String getFormattedAction(int type, String action) {
        return String.format(action, getTypeName(type));
    }

    protected static void reportStartEvent(Context context, int sourceType) {
        if (VerveSupportService.isRunning()) {
            reportEvent(context, getSource(sourceType), GeofenceEvent.EventType.START, null, null);
            LocalBroadcastManager.getInstance(context.getApplicationContext())
                    .sendBroadcast(new Intent(getFormattedAction(sourceType, ACTION_STARTED)));

            String notificationMsg = getNotificationText(GeofenceEvent.EventType.START, getSource(sourceType), null);
            SupportServiceUtils.showDiagnosticNotification(context.getApplicationContext(), notificationMsg);
        }
    }

    protected static void reportEndEvent(Context context, int source) {
        if (VerveSupportService.isRunning()) {
            reportEvent(context, getSource(source), GeofenceEvent.EventType.END, null, null);
            LocalBroadcastManager.getInstance(context.getApplicationContext())
                    .sendBroadcast(new Intent(getFormattedAction(source, ACTION_STOPPED)));

            String notificationMsg = getNotificationText(GeofenceEvent.EventType.END, getSource(source), null);
            SupportServiceUtils.showDiagnosticNotification(context.getApplicationContext(), notificationMsg);
        }
    }

    /**
     * Sends broadcast action, if device does not support beacons.
     *
     * @param type One of {@link #TYPE_IBEACON}, {@link #TYPE_SWIRL} or {@link #TYPE_ELNOTEC}
     */
    protected static void reportDeviceNotSupported(Context context, int type) {
        String action = getFormattedAction(type, ACTION_NOT_SUPPORTED);
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context.getApplicationContext());
        broadcastManager.sendBroadcast(new Intent(action));

        String notificationMsg = getNotificationText(GeofenceEvent.EventType.NOT_SUPPORTED, getSource(type), null);
        SupportServiceUtils.showDiagnosticNotification(context.getApplicationContext(), notificationMsg);
    }

    /**
     * Reports {@link GeofenceEvent.EventType#EXIT} event.
     *
     * @param source Source name, see {@link #getSource(int)}
     * @param beaconId Beacon id to report.
     * @param beaconName Beacon name to report.
     */
    protected static void reportExitEvent(Context context, String source, String beaconId, String beaconName) {
        reportEvent(context, source, GeofenceEvent.EventType.EXIT, beaconId, beaconName);
    }

    /**
     * Reports event with given characteristics
     *
     * @param source Source name, see {@link #getSource(int)}
     * @param eventType Event type
     * @param id Beacon id
     * @param name Beacon name
     */
    protected static void reportEvent(Context context, String source, GeofenceEvent.EventType eventType,
                                      String id, String name) {
        if (eventType != GeofenceEvent.EventType.START && eventType != GeofenceEvent.EventType.END) {
            if (TextUtils.isEmpty(id)) {
                AdSdkLogger.logWarning("BeaconEventHandler, invalid id: " + id);
                return;
            }
            if (TextUtils.isEmpty(name)) {
                AdSdkLogger.logWarning("BeaconEventHandler, invalid name: " + name);
                return;
            }
        }

        context = context.getApplicationContext();
        final List<GeofenceEvent> geofenceEvents = new ArrayList<GeofenceEvent>(1);
        geofenceEvents.add(new RegionEvent(eventType, id, name));
        new EventStoreTask(context, geofenceEvents)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Display notification
        String notificationMsg = getNotificationText(eventType, source, id);
        SupportServiceUtils.showDiagnosticNotification(context, notificationMsg);
    }

    protected static String getNotificationText(GeofenceEvent.EventType eventType, String source, String id) {
        String eventMsg = null;
        switch (eventType) {
            case ENTER:
                eventMsg = String.format("Entered %1$s beacon: %2$s", source, id);
                break;
            case START:
                eventMsg = String.format("Start monitoring %1$s beacons", source);
                break;
            case END:
                eventMsg = String.format("End monitoring %1$s beacons", source);
                break;
            case EXIT:
                eventMsg = String.format("Exited %1$s beacon: %2$s", source, id);
                break;
            case NOT_SUPPORTED:
                eventMsg = source + " monitoring is not supported on this device";
                break;
        }
        return eventMsg;
    }
}
