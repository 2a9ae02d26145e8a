/*
 * Stand-in for Google Play Services' LocationListener: receives the fixes of the fused location provider.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
