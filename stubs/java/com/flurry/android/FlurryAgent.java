/*
 * Stand-in for Flurry's FlurryAgent (the served 12.x lacks init/onPageView/setLog*): keeps the session's key,
 * counts page views and timed events; no Flurry server is reached, events are written to the log when logging is on.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private static boolean logEnabled = true;
    private static boolean logEvents;
    private static int logLevel = Log.WARN;
    private static String apiKey;
    private static int pageViews;

    private FlurryAgent() {
    }

    public static synchronized void init(Context context, String key) {
        if (key == null || key.isEmpty()) {
            throw new IllegalArgumentException("API key not specified");
        }
        apiKey = key;
        log(Log.INFO, "session started for " + apiKey);
    }

    public static synchronized void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static synchronized void setLogEvents(boolean events) {
        logEvents = events;
    }

    public static synchronized void setLogLevel(int level) {
        logLevel = level;
    }

    public static synchronized void logEvent(String eventId, Map<String, String> parameters, boolean timed) {
        if (apiKey != null && logEvents) {
            log(Log.DEBUG, (timed ? "timed event " : "event ") + eventId + " " + parameters);
        }
    }

    public static synchronized void onPageView() {
        if (apiKey != null) {
            pageViews++;
            log(Log.DEBUG, "page view " + pageViews);
        }
    }

    private static void log(int priority, String message) {
        if (logEnabled && priority >= logLevel) {
            Log.println(priority, TAG, message);
        }
    }
}
