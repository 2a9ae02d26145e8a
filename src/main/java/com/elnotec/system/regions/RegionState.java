package com.elnotec.system.regions;

/**
 * Whether the device is inside a region.
 */
public enum RegionState {
    INSIDE, OUTSIDE
}
