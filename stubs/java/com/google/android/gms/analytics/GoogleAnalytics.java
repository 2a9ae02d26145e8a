/*
 * Stand-in for Google Analytics' GoogleAnalytics: makes trackers and queues their hits. No analytics service is
 * reached: each dispatch period the queued hits are written to the log at the logger's level and dropped.
 */
package com.google.android.gms.analytics;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Map<String, String>> queue = new ArrayList<Map<String, String>>();
    private final AnalyticsLogger logger = new AnalyticsLogger();
    private int dispatchPeriodSeconds = 1800;
    private final Runnable dispatch = new Runnable() {
        @Override
        public void run() {
            dispatchLocalHits();
        }
    };

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }

    public Logger getLogger() {
        return logger;
    }

    public void setLocalDispatchPeriod(int seconds) {
        dispatchPeriodSeconds = seconds;
        handler.removeCallbacks(dispatch);
        synchronized (queue) {
            if (!queue.isEmpty() && seconds > 0) {
                handler.postDelayed(dispatch, seconds * 1000L);
            }
        }
    }

    void enqueue(Map<String, String> hit) {
        synchronized (queue) {
            queue.add(hit);
            if (queue.size() == 1 && dispatchPeriodSeconds > 0) {
                handler.postDelayed(dispatch, dispatchPeriodSeconds * 1000L);
            }
        }
    }

    /** Sends (here: logs) the queued hits now. */
    public void dispatchLocalHits() {
        List<Map<String, String>> hits;
        synchronized (queue) {
            hits = new ArrayList<Map<String, String>>(queue);
            queue.clear();
        }
        for (Map<String, String> hit : hits) {
            if (logger.level <= Logger.LogLevel.VERBOSE) {
                Log.v("GAv4", "hit " + hit);
            }
        }
    }

    private static final class AnalyticsLogger implements Logger {
        int level = LogLevel.WARNING;

        @Override
        public void setLogLevel(int level) {
            this.level = level;
        }
    }
}
