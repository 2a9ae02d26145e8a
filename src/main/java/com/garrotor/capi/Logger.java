package com.garrotor.capi;

import android.content.ContentValues;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Log messages of the content API library.
 */
public class Logger {

    private static final String TAG = "CAPI";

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

    public static void logDebug(String message, Throwable t) {
        if (isDebugEnabled()) {
            Log.d(TAG, message, t);
        }
    }

    public static void logWarning(String message) {
        Log.w(TAG, message);
    }

    public static void logWarning(String message, Throwable t) {
        Log.w(TAG, message, t);
    }

    public static void logDBInsert(String table, ContentValues values) {
        logDebug("Insert into " + table + ": " + values);
    }

    public static void logDBUpdate(String table, ContentValues values) {
        logDebug("Update " + table + ": " + values);
    }

    /**
     * Reports, with the caller's stack, a condition the library relies on that does not hold.
     */
    public static void assertTrue(boolean condition) {
        if (!condition) {
            Log.e(TAG, "Assertion failed", new IllegalStateException());
        }
    }

    /**
     * With debugging on, logs the stream's content and hands back a stream with the same bytes; otherwise hands
     * back the stream as it is.
     */
    public static InputStream debugDump(String message, InputStream in) throws IOException {
        if (!isDebugEnabled() || in == null) {
            return in;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        byte[] bytes = out.toByteArray();
        Log.d(TAG, message + new String(bytes, "UTF-8"));
        return new ByteArrayInputStream(bytes);
    }
}
