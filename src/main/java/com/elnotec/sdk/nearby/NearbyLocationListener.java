/*
 * Adapts location callbacks to NearbyManager: each delivered location is wrapped in a RoxLocation
 * and handed to updateForLocation, which decides whether to call the nearby service.
 */
package com.elnotec.sdk.nearby;

import android.location.Location;

import com.elnotec.sdk.location.LocationUpdateBlock;
import com.elnotec.sdk.location.RoxLocation;

public final class NearbyLocationListener implements LocationUpdateBlock {
    final NearbyManager owner;

    public NearbyLocationListener(NearbyManager manager) {
        this.owner = manager;
    }

    @Override
    public final void applyLocation(Location location) {
        RoxLocation roxLocation = new RoxLocation(location);
        this.owner.updateForLocation(roxLocation);
    }

    @Override
    public final boolean isFinished() {
        return false;
    }

    @Override
    public final String getName() {
        return "Nearby update check";
    }
}
