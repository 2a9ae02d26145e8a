package com.garrotor.advert.adattribution;

import java.util.List;

/**
 * Hears the regions read from the database.
 */
interface RegionsListener {
    void onRegionsLoaded(List<GeofenceRegion> regions);
}
