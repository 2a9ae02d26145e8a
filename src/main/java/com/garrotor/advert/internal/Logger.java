package com.garrotor.advert.internal;

import android.util.Log;

/**
 * The ad SDK's internal debug log (tag "VerveAdSDK" unless one is given); debug messages are written only while
 * {@link #setDebugEnabled(boolean)} is on.
 */
public final class Logger {

    private static final String TAG = "VerveAdSDK";

    private static volatile boolean debugEnabled;

    private Logger() {
    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public static void logDebug(String message) {
        logDebug(TAG, message);
    }

    public static void logDebug(String tag, String message) {
        if (debugEnabled) {
            Log.d(tag, String.valueOf(message));
        }
    }

    public static void logDebug(String message, Throwable error) {
        if (debugEnabled) {
            Log.d(TAG, String.valueOf(message), error);
        }
    }

    public static void logWarning(String message) {
        Log.w(TAG, String.valueOf(message));
    }

    public static void logWarning(String tag, String message) {
        Log.w(tag, String.valueOf(message));
    }

    public static void logWarning(String message, Throwable error) {
        Log.w(TAG, String.valueOf(message), error);
    }

    public static void logError(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void logError(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }
}
