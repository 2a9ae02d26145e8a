package com.elnotec.system.regions;

/**
 * The outcome of evaluating a region: ENTERED when its state changed (it was entered, or left on an exit
 * evaluation), STILL_INSIDE when the state stayed as it was.
 */
public final class RegionStatus {

    public static final int STILL_INSIDE = 0;
    public static final int ENTERED = 1;

    private RegionStatus() {
    }
}
