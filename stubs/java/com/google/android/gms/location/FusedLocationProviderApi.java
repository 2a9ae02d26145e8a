/*
 * Stand-in for Google Play Services' fused location provider: passes on the fixes the host's LocationManager
 * reports (GPS and network), and mock fixes while mock mode is on.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FusedLocationProviderApi {

    static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final Map<LocationListener, android.location.LocationListener> listeners =
            new HashMap<LocationListener, android.location.LocationListener>();
    private final List<GoogleApiClient> mockClients = new ArrayList<GoogleApiClient>();

    FusedLocationProviderApi() {
    }

    static LocationManager host(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        removeLocationUpdates(client, listener);
        android.location.LocationListener forward = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        listeners.put(listener, forward);
        for (String provider : PROVIDERS) {
            host(client).requestLocationUpdates(provider, request.fastestInterval, 0f, forward, Looper.getMainLooper());
        }
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener forward = listeners.remove(listener);
        if (forward != null) {
            host(client).removeUpdates(forward);
        }
    }

    /** The newest fix the host knows of. */
    public Location getLastLocation(GoogleApiClient client) {
        Location newest = null;
        for (String provider : PROVIDERS) {
            Location location = host(client).getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }

    public void setMockMode(GoogleApiClient client, boolean mockMode) {
        if (mockMode) {
            mockClients.add(client);
        } else {
            mockClients.remove(client);
        }
    }

    /** Delivers the fix to the fused listeners while the client is in mock mode. */
    public void setMockLocation(GoogleApiClient client, Location location) {
        if (!mockClients.contains(client)) {
            throw new SecurityException("mock mode is off");
        }
        for (LocationListener listener : new ArrayList<LocationListener>(listeners.keySet())) {
            listener.onLocationChanged(location);
        }
    }
}
