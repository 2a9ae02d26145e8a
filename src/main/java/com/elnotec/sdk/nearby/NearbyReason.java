/*
 * Reasons sent with a nearby request; FORCED bypasses the one-minute throttle in callNearby.
 */
package com.elnotec.sdk.nearby;

public enum NearbyReason {
    UNKNOWN(-1),
    BEACONS(0),
    TIMER(1),
    LOCATION(2),
    FORCED(3);

    private int code;

    private NearbyReason(int code) {
        this.code = code;
    }
}
