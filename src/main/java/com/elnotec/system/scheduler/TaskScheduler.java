package com.elnotec.system.scheduler;

import android.os.Handler;
import android.os.Looper;

import com.elnotec.sdk.engine.EngineConfig;
import com.elnotec.sdk.engine.Feature;
import com.elnotec.sdk.engine.FeatureSet;
import com.elnotec.sdk.location.LocationManager;
import com.elnotec.sdk.logging.EventLogger2;
import com.elnotec.sdk.nearby.NearbyManager;
import com.elnotec.sdk.nearby.NearbyReason;

/**
 * The engine's minute timer: uploads the event log once its batch is stale and, with the nearby timer feature,
 * asks for nearby signals every refresh interval.
 */
public final class TaskScheduler implements Runnable {

    static final long TICK_MILLIS = 60000L;

    private static TaskScheduler instance;

    private Handler handler;
    private int minutes;

    public static TaskScheduler getInstance() {
        if (instance == null) {
            instance = new TaskScheduler();
        }
        return instance;
    }

    public void start() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(this, TICK_MILLIS);
        }
    }

    public void reset() {
        if (handler != null) {
            handler.removeCallbacks(this);
        }
        instance = null;
    }

    @Override
    public void run() {
        EventLogger2 logger = EventLogger2.getInstance();
        if (logger.getCurrentLog().isStale()) {
            logger.flushLogs();
        }
        if (FeatureSet.getInstance().isEnabled(Feature.NEARBY_TIMER) && ++minutes >= EngineConfig.refreshIntervalMinutes) {
            minutes = 0;
            NearbyManager.getInstance().callNearby(LocationManager.getInstance().getRoxLocation(), null, NearbyReason.TIMER, 3);
        }
        handler.postDelayed(this, TICK_MILLIS);
    }
}
