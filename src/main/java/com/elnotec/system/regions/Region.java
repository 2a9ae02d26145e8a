package com.elnotec.system.regions;

import com.elnotec.sdk.actions.ActionJsonSource;

/**
 * A monitored region (a geofence or a beacon region) and whether the device is inside it.
 */
public abstract class Region implements ActionJsonSource {

    /** The region's id, upper case: the signal id that actions name. */
    public String regionId;
    public RegionType type;
    public RegionState state = RegionState.OUTSIDE;
    /** Set while the regions are updated; a region still stale afterwards is dropped. */
    public boolean stale = false;
    /** Set once the region has been entered. */
    public boolean active = false;

    public String getId() {
        return regionId;
    }

    public boolean isAppRegion() {
        return true;
    }

    /**
     * The device is inside the region.
     *
     * @return ENTERED when the region was outside until now, STILL_INSIDE when it was inside already
     */
    public int evaluateStatus() {
        if (state == RegionState.INSIDE) {
            return RegionStatus.STILL_INSIDE;
        }
        state = RegionState.INSIDE;
        active = true;
        return RegionStatus.ENTERED;
    }

    /**
     * The device is outside the region.
     *
     * @return ENTERED when the region was inside until now (it has been left), STILL_INSIDE when nothing changed
     */
    public int evaluateExitStatus() {
        if (state != RegionState.INSIDE) {
            return RegionStatus.STILL_INSIDE;
        }
        state = RegionState.OUTSIDE;
        return RegionStatus.ENTERED;
    }
}
