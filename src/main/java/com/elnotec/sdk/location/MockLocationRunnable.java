/*
 * Nudges the manager's mock location and pushes it to the fused provider, then reposts itself
 * through the manager while a mock update is pending, forming a repeating update cycle.
 */
package com.elnotec.sdk.location;

import com.google.android.gms.location.LocationServices;
import com.elnotec.system.logging.Log2;

/**
 * Class for applying a delta change in location every 5 seconds
 */
final class MockLocationRunnable implements Runnable {

    final LocationManager manager;

    MockLocationRunnable(LocationManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        Log2.debug("Mock location being set.");
        if (this.manager.mockLocation != null) {
            // Millisecond parity picks the direction: latitude moves 0.001 degrees and accuracy
            // one metre, e.g. 15.0 to 16.0 or 14.0.
            if (System.currentTimeMillis() % 2 == 0) {
                this.manager.mockLocation.setAccuracy(this.manager.mockLocation.getAccuracy() + 1.0f);
                this.manager.mockLocation.setLatitude(this.manager.mockLocation.getLatitude() + 0.001d);
            } else {
                this.manager.mockLocation.setAccuracy(this.manager.mockLocation.getAccuracy() - 1.0f);
                this.manager.mockLocation.setLatitude(this.manager.mockLocation.getLatitude() - 0.001d);
            }
            try {
                LocationServices.FusedLocationApi.setMockLocation(this.manager.googleApiClient, this.manager.mockLocation);
            } catch (SecurityException e){
                Log2.error("ELNOTEC SDK has not been grated location permissions", e);
            }
        }
        // stopUpdatingLocation clears this flag, which ends the cycle after the current run.
        if (this.manager.mockLocationPending) {
            this.manager.scheduleMockLocationUpdate();
        }
    }
}
