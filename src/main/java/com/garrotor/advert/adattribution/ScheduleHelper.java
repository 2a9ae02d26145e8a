package com.garrotor.advert.adattribution;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.garrotor.advert.AdSdkLogger;

/**
 * Helper methods to schedule events, using setExact().
 * For versions < 19 it uses set().
 */
public class ScheduleHelper {

    /*
        Request codes for PendingIntents
     */

    private static final int DEF_BASE_REQUEST_CODE = 10000;

    /**
     * Request code for "getting settings" period
     */
    public static final int DEF_SETTINGS_REQUEST_CODE = DEF_BASE_REQUEST_CODE;
    /**
     * Request code for Device event period
     */
    public static final int DEF_DEVICE_REQUEST_CODE = DEF_BASE_REQUEST_CODE + 1;
    /**
     * Request code for Battery event period
     */
    public static final int DEF_BATTERY_REQUEST_CODE = DEF_BASE_REQUEST_CODE + 2;
    /**
     * Request code for Location event period
     */
    public static final int DEF_LOCATION_REQUEST_CODE = DEF_BASE_REQUEST_CODE + 3;
    /**
     * Request code for Running Processes event period
     */
    public static final int DEF_PROCESSES_REQUEST_CODE = DEF_BASE_REQUEST_CODE + 4;
    /**
     * Request code for Heading event period
     */
    public static final int DEF_HEADING_REQUEST_CODE = DEF_BASE_REQUEST_CODE + 5;

    /**
     * Request code for sending events to the server
     */
    public static final int DEF_DELIVER_REQUEST_CODE = 30000;

    /**
     * Request code for Google's event handler
     */
    public static final int DEF_GOOGLE_HANDLER_REQUEST_CODE = 20000;
    /**
     * Request code for alternative event handler
     */
    public static final int DEF_ALTERNATIVE_HANDLER_REQUEST_CODE = 20001;

    /**
     * Request code for getting the SDK configuration
     */
    public static final int DEF_CONFIGURATION_REQUEST_CODE = 40000;

    /**
     * Request code for getting geofences
     */
    public static final int DEF_GEOFENCE_QUERY_REQUEST_CODE = 50000;
    /**
     * Request code for sorting geofences
     */
    public static final int DEF_GEOFENCE_SORT_REQUEST_CODE = 50001;
    /**
     * Request code for dispatching geofence events
     */
    public static final int DEF_GEOFENCE_DISPATCH_EVENTS_REQUEST_CODE = 50002;

    /**
     * Request code for Swirl events
     */
    public static final int DEF_SWIRL_REQUEST_CODE = 60000;

    /**
     * Schedules an event using provided pending intent and action.
     * If provided PendingIntent is not null than the scheduler cancels it first.
     * @param context
     * @param pendingIntent PendingIntent to cancel, if available
     * @param interval Interval
     * @param action Action to be used
     * @param pendingId PendingIntent ID
     * @param param1Name Extra parameter name (1st one)
     * @param param1Value Extra parameter value (1st one)
     * @return Returns the new schedule or null on exception
     */
    public static PendingIntent scheduleEvent(Context context, PendingIntent pendingIntent, long interval,
                                 String action, int pendingId, String param1Name, String param1Value) {
        // Any exception, such as a missing alarm service, is logged and returns null. Callers need
        // to check for null before keeping the result for a later cancel.
        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            
            // Cancelling first stops an older PendingIntent with a different code or action from
            // firing alongside the new one.
            if (pendingIntent != null) {
                alarmManager.cancel(pendingIntent);
            }

            // Intent
            Intent intent = new Intent(context, VerveSupportReceiver.class);
            intent.setAction(action);
            // extra param, if any
            if (!TextUtils.isEmpty(param1Name) && !TextUtils.isEmpty(param1Value)) {
                intent.putExtra(param1Name, param1Value);
            }
            // pendingId separates the schedules. Two schedules sharing a pendingId and an action
            // replace each other.
            PendingIntent newPendingIntent = PendingIntent.getBroadcast(context, pendingId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Elapsed realtime keeps counting through sleep and ignores wall clock changes. With
            // an interval of 60000 ms the alarm is due one minute from now, and WAKEUP wakes the
            // device for it.
            long nextTime = SystemClock.elapsedRealtime() + interval;

            // From API 19, set() may be deferred and batched, so setExact() keeps the interval
            // precise. Only one alarm is set; repeating needs another call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, nextTime, newPendingIntent);
            } else {
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, nextTime, newPendingIntent);
            }

            return newPendingIntent;
        } catch (Exception ex) {
            AdSdkLogger.logWarning("Cannot schedule: " + ex.getMessage());
            return null;
        }
    }

    /**
     * Schedules an event using provided pending intent and action.
     * If provided PendingIntent is not null than the scheduler cancels it first.
     *
     * @param context
     * @param pendingIntent PendingIntent to cancel, if available
     * @param interval      Interval
     * @param action        Action to be used
     * @param pendingId     PendingIntent ID
     * @return Returns the new schedule or null on exception
     */
    public static PendingIntent scheduleEvent(Context context, PendingIntent pendingIntent, long interval,
                                              String action, int pendingId) {
        return scheduleEvent(context, pendingIntent, interval, action, pendingId, null, null);
    }

    /**
     * A null PendingIntent is ignored, and failures are logged rather than thrown.
     */
    public static void cancelEvent(Context context, PendingIntent pendingIntent) {
        try {
            if (pendingIntent != null) {
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                alarmManager.cancel(pendingIntent);
            }
        } catch (Exception ex) {
            AdSdkLogger.logWarning("Schedule - Cannot cancel event: " + ex.getMessage());
        }
    }
}
