package com.garrotor.droid.journalcourier.common;

import android.util.Log;

/**
 * Log messages of the app.
 */
public class Logger {

    private static final String TAG = "JournalCourier";

    private Logger() {
    }

    public static boolean isDebugEnabled() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    public static void logDebug(String message) {
        if (isDebugEnabled()) {
            Log.d(TAG, message);
        }
    }

    public static void logWarning(String message) {
        Log.w(TAG, message);
    }

    public static void logWarning(String message, Throwable t) {
        Log.w(TAG, message, t);
    }

    public static void logError(String message) {
        Log.e(TAG, message);
    }
}
