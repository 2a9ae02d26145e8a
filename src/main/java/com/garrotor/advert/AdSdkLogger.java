package com.garrotor.advert;

import android.util.Log;

/**
 * The ad SDK's public log: messages at or above the level set through {@link VerveAdSDK#setLogLevel(int)}
 * (the Android {@link Log} priorities) go to logcat under the tag "AdSdk".
 */
public final class AdSdkLogger {

    private static final String TAG = "AdSdk";

    private static volatile int logLevel = Log.WARN;

    private AdSdkLogger() {
    }

    static void setLogLevel(int level) {
        logLevel = level;
    }

    /** Whether verbose and debug messages are logged. */
    public static boolean isDebugMode() {
        return logLevel <= Log.DEBUG;
    }

    public static void logVerbose(String message) {
        log(Log.VERBOSE, message);
    }

    public static void logDebug(String message) {
        log(Log.DEBUG, message);
    }

    public static void logInfo(String message) {
        log(Log.INFO, message);
    }

    public static void logWarning(String message) {
        log(Log.WARN, message);
    }

    public static void logError(String message) {
        log(Log.ERROR, message);
    }

    private static void log(int priority, String message) {
        if (priority >= logLevel) {
            Log.println(priority, TAG, String.valueOf(message));
        }
    }
}
