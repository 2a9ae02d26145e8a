package com.elnotec.system.util;

/**
 * Times as the service and the logs expect them.
 */
public final class Clock {

    private Clock() {
    }

    /** Seconds since the epoch, with the milliseconds as the fraction. */
    public static double now() {
        return System.currentTimeMillis() / 1000.0;
    }

    /** Whole seconds since the epoch. */
    public static long timestamp() {
        return System.currentTimeMillis() / 1000L;
    }
}
