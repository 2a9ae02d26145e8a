package com.elnotec.system.clock;

/**
 * The time the beacon scanner started its current scan; regions are only checked for exit while a scan is recent.
 */
public final class AppClock {

    public static long startMillis = System.currentTimeMillis();

    private AppClock() {
    }
}
