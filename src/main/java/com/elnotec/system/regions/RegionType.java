package com.elnotec.system.regions;

/**
 * The kind of a region, as the event log names it (lower case).
 */
public enum RegionType {
    GEO, BEACON
}
