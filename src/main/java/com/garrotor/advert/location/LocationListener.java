package com.garrotor.advert.location;

import android.location.Location;

/**
 * Hears each new location the SDK's location service gets.
 */
public interface LocationListener {
    void onLocationUpdated(Location location);
}
