/*
 * The base weighting returns 0. Circular and polygon bounds override it with per-location weights.
 */
package com.elnotec.sdk.actions.verification;

import android.location.Location;

public class RegionWeight {
    protected double weightAt(Location loc) {
        return 0;
    }
}
