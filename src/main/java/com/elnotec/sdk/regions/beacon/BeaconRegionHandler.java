package com.elnotec.sdk.regions.beacon;

import com.elnotec.system.regions.BeaconRegion2;

/**
 * This interface can be implemented to receive beacon region events.
 */
public interface BeaconRegionHandler {
    /**
     * Fires when a beacon associated with a region is initially in range.
     *
     * @param region Region identifier data
     */
    void onRegionEntered(BeaconRegion2 region);

    /**
     * Fires when a region is exited.
     *
     * @param region Region identifier data
     */
    void onRegionExited(BeaconRegion2 region);

    /**
     * Fires when the user exits all regions.
     */
    void onAllRegionsExited();

}
