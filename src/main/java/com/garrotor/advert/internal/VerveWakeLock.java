package com.garrotor.advert.internal;

import android.content.Context;
import android.os.PowerManager;

/**
 * A partial wake lock shared by the tasks started for one action: held until each task released it.
 */
public class VerveWakeLock {

    private static final long MAX_HOLD_MS = 60 * 1000;

    private final PowerManager.WakeLock wakeLock;
    private int tasks;

    public VerveWakeLock(Context context, String action) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VerveAdSDK:" + action);
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire(MAX_HOLD_MS);
        tasks = 1;
    }

    /** One more task holds the lock. */
    public synchronized void newLockedTask() {
        tasks++;
    }

    /** A task is done; the lock is released when it was the last one. @return true when released */
    public synchronized boolean releaseLock() {
        tasks--;
        if (tasks <= 0) {
            forceReleaseLock();
            return true;
        }
        return false;
    }

    public synchronized void forceReleaseLock() {
        tasks = 0;
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
