package com.elnotec.sdk.location;

import android.location.Location;

/**
 * Contract for location based operations for location blocks within Elnotec
 */
public interface LocationUpdateBlock {
    /**
     * Must determine whether the location update block is over
     * and ready to be removed from the dynamic location services
     *
     * @return A flag for whether or not the block is over
     */
    boolean isFinished();

    /**
     * Applies the passed in location object to the updating block after a location
     * change or any other use case supported by the location manager
     *
     * @param location The new location object where applicable
     */
    void applyLocation(Location location);

    /**
     * Returns the name of the location update block used to identify pending
     * receivers on the locations manager in debug
     *
     * @return the location name string
     */
    String getName();
}
