package com.garrotor.advert.adattribution;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The ad-attribution settings the host app sets (geofence and iBeacon monitoring, diagnostic mode) and the
 * intervals of the region sort and event dispatch tasks. The app's setters are reached by reflection.
 */
public class AdvAttributionSettings {

    private static final String PREFS = "VerveSupportSettings.AdvAttribution";
    private static final String GEOFENCE_KEY = "geofence_enabled";
    private static final String IBEACON_KEY = "ibeacon_enabled";
    private static final String DIAGNOSTIC_KEY = "diagnostic_mode";
    private static final String CLEANUP_KEY = "geofence_cleanup_required";
    private static final long SORT_PERIOD_MS = 30 * 60 * 1000;
    private static final long DISPATCH_PERIOD_MS = 60 * 60 * 1000;
    private static final long DIAGNOSTIC_PERIOD_MS = 60 * 1000;

    public AdvAttributionSettings() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isGeofenceEnabled(Context context) {
        return prefs(context).getBoolean(GEOFENCE_KEY, true);
    }

    public static boolean isIBeaconEnabled(Context context) {
        return prefs(context).getBoolean(IBEACON_KEY, true);
    }

    public static boolean isDiagnosticModeEnabled(Context context) {
        return prefs(context).getBoolean(DIAGNOSTIC_KEY, false);
    }

    public static boolean isGeofenceCleanupRequired(Context context) {
        return prefs(context).getBoolean(CLEANUP_KEY, false);
    }

    public static void setGeofenceCleanupRequired(Context context, boolean required) {
        prefs(context).edit().putBoolean(CLEANUP_KEY, required).apply();
    }

    /** How often the stored regions are sorted again by distance (every minute in diagnostic mode). */
    public static long getPeriodForSortTask(Context context) {
        return isDiagnosticModeEnabled(context) ? DIAGNOSTIC_PERIOD_MS : SORT_PERIOD_MS;
    }

    /** How often the stored events are posted (every minute in diagnostic mode). */
    public static long getPeriodForDispatchEventsTask(Context context) {
        return isDiagnosticModeEnabled(context) ? DIAGNOSTIC_PERIOD_MS : DISPATCH_PERIOD_MS;
    }

    private static void setGeofenceEnabled(Context context, boolean enabled) {
        if (isGeofenceEnabled(context) && !enabled) {
            setGeofenceCleanupRequired(context, true);
        }
        prefs(context).edit().putBoolean(GEOFENCE_KEY, enabled).apply();
    }

    private static void setIBeaconEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(IBEACON_KEY, enabled).apply();
    }

    private static void setDiagnosticMode(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(DIAGNOSTIC_KEY, enabled).apply();
    }
}
