package com.elnotec.sdk.regions.geofence;

import android.location.Location;
import android.support.annotation.NonNull;

import com.elnotec.sdk.engine.EngineConfig;
import com.elnotec.system.logging.Log2;

/**
 * The Geofence verifier gate-checks incoming geofence events:
 * 1 - Location age is valid (currently always passes)
 * 2 - Location accuracy is lower than the Geofence Radius scaled by the accuracy multiplier
 * 3 - User's actual distance to Geofence center is less than
 * (Geofence Radius + LocationAccuracy * accuracy multiplier)
 */
public final class GeofenceVerifier {

    GeofenceRegion region;
    Location userLocation;
    private double accuracyMultiplier;
    double regionSizeFactor;
    private double fallbackMultiplier;

    /**
     * Set only by verifyExit, where true means outside the actionable range.
     */
    Boolean withinRange;

    /**
     * Cached on first use, so repeated calls on one verifier reuse the first result.
     */
    private Boolean withinActionRange;
    private Boolean accurate;

    public GeofenceVerifier(final GeofenceRegion geofence,
                            final Location location,
                            @NonNull final EngineConfig configuration) {

        this.userLocation = location;
        this.region = geofence;

        // The config's speed, distance and timeout factors serve as the accuracy, region-size and
        // fallback multipliers.
        this.accuracyMultiplier = configuration.speedFactor;
        this.regionSizeFactor = configuration.distanceFactor;
        this.fallbackMultiplier = configuration.timeoutFactor;
    }


    @NonNull
    public final Boolean isLocationVerified() {
        // ensure parameters are suitable to continue
        if (!isLocationAgeValid()) {
            return false;
        }
        // if location age is valid, pass through to next checks
        if (accurate == null) {
            // calculate if threshold passes for max reported accuracy
            double threshold = (this.region.radius * this.accuracyMultiplier);
            accurate = (this.userLocation.getAccuracy() < threshold);
        }
        Log2.d("GRV - User Location " + ((accurate) ? "" : "NOT") + " accurate for region size w/ acc: " + this.userLocation.getAccuracy());

        if ((accurate)) {
            if (withinActionRange == null) {
                // if actual accuracy is valid, check for actual distance to geofence center.
                double actualDistance = GeofenceVerifier.toLocation(this.region.latitude, this.region.longitude).distanceTo(this.userLocation);
                // Example: radius 100 m, accuracy 20 m and multiplier 0.5 give 110 m; the user
                // must be strictly closer.
                double actionDistance = this.region.radius + (this.userLocation.getAccuracy() * this.accuracyMultiplier);
                withinActionRange = (actualDistance < actionDistance);
                Log2.d("GRV - User Location " + ((withinActionRange) ? "confirmed" : "NOT") + " within actionable range, distance: " + actualDistance + " actDist: " + actionDistance);
            }
            return (withinActionRange);
        }
        return false;
    }

    @NonNull
    static Location toLocation(double latitude, double longitude) {
        // Only latitude and longitude are set; the point is used solely for distanceTo.
        Location hackedLoc = new Location("");
        hackedLoc.setLatitude(latitude);
        hackedLoc.setLongitude(longitude);
        return hackedLoc;
    }

    /**
     * Location age check; it is currently bypassed and always passes.
     *
     * @return always true
     */
    static Boolean isLocationAgeValid() {
        Log2.d("GRV - BY PASSING LOCATION AGE CHECK");
        return true;
    }
}
