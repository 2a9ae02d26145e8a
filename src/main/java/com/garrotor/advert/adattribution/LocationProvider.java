package com.garrotor.advert.adattribution;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.garrotor.advert.internal.Logger;
import com.garrotor.advert.location.LocationProxy;

/**
 * The current location for the waypoint queries: the newest of the fixes the location manager reports while
 * started, its last known fixes and the location the SDK's location service saved.
 */
class LocationProvider {
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final Context context;
    private Location lastLocation;

    private final android.location.LocationListener listener = new android.location.LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            keep(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Logger.logDebug("LocationProvider - " + provider + " status " + status);
        }

        @Override
        public void onProviderEnabled(String provider) {
            Logger.logDebug("LocationProvider - " + provider + " enabled");
        }

        @Override
        public void onProviderDisabled(String provider) {
            Logger.logDebug("LocationProvider - " + provider + " disabled");
        }
    };

    LocationProvider(Context context) {
        this.context = context.getApplicationContext();
    }

    void start() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : PROVIDERS) {
            try {
                manager.requestLocationUpdates(provider, 60 * 1000, 50, listener, Looper.getMainLooper());
                keep(manager.getLastKnownLocation(provider));
            } catch (RuntimeException e) {
                Logger.logDebug("LocationProvider - " + provider + " not available: " + e.getMessage());
            }
        }
    }

    void stop() {
        ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(listener);
    }

    Location getLastLocation() {
        keep(LocationProxy.getLocation(context));
        return lastLocation;
    }

    private synchronized void keep(Location location) {
        if (location != null && (lastLocation == null || location.getTime() >= lastLocation.getTime())) {
            lastLocation = location;
        }
    }
}
