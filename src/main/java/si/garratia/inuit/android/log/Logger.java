/*
 * Static wrappers that write messages under the one tag in TAG to the Android log. The d methods
 * have empty bodies, so debug messages are dropped whatever isDebugEnabled reports. Every other
 * level passes its message, and any throwable, straight to the matching android.util.Log call.
 */
package si.garratia.inuit.android.log;

import android.util.Log;

/**
 * Simple logger for library log messages. Debug messages are disabled; all other levels are always logged.
 */
public class Logger {

    /**
     * Returned by isDebugEnabled so callers can skip building debug text; the d methods do not
     * read it.
     */
    private static final boolean DEBUG = false;

    private static final String TAG = "Inuit";

    /**
     * The private constructor keeps the class from being instantiated, since every member is
     * static.
     */
    private Logger() {

    };

    public static boolean isDebugEnabled() {
        return DEBUG;
    }

    public static void d(String message) {
    }

    public static void d(String message, Throwable t) {
    }

    public static void i(String message) {
        Log.i(TAG, message);
    }

    public static void i(String message, Throwable t) {
        Log.i(TAG, message, t);
    }

    public static void v(String message) {
        Log.v(TAG, message);
    }

    public static void v(String message, Throwable t) {
        Log.v(TAG, message, t);
    }

    public static void w(String message) {
        Log.w(TAG, message);
    }

    public static void w(String message, Throwable t) {
        Log.w(TAG, message, t);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }

    public static void e(String message, Throwable t) {
        Log.e(TAG, message, t);
    }

    public static void wtf(String message) {
        Log.wtf(TAG, message);
    }

    public static void wtf(String message, Throwable t) {
        Log.wtf(TAG, message, t);
    }
}
