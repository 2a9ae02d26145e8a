package com.garrotor.advert.location;

import android.location.Location;

/**
 * Hears the locations a location handler gets: whether it is a fresh fix, and which handler got it.
 */
interface LocationUpdateListener {
    void onLocationUpdated(Location location, boolean hasFix, LocationHandler.LocationHandlerType handlerType);
}
