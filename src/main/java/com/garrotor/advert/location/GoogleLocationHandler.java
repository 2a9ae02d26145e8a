package com.garrotor.advert.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.garrotor.advert.adattribution.ScheduleHelper;
import com.garrotor.advert.internal.Logger;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

/**
 * Gets the location from Play Services' fused location provider.
 */
class GoogleLocationHandler extends LocationHandler implements com.google.android.gms.location.LocationListener {

    private GoogleApiClient client;
    private boolean updatesWanted;

    GoogleLocationHandler(Settings settings, boolean background, LocationUpdateListener listener, Context context) {
        super(settings, background, listener, context);
    }

    @Override
    protected void initialize() {
        client = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle connectionHint) {
                        if (updatesWanted) {
                            startProvider();
                        }
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {
                        Logger.logDebug("GoogleLocationHandler - connection suspended: " + cause);
                    }
                })
                .build();
        client.connect();
    }

    @Override
    void startProvider() {
        int source = backgroundMode ? settings.backgroundSource : settings.foregroundSource;
        LocationRequest request = LocationRequest.create()
                .setPriority(source == LocationProxy.GPS_PROVIDER ? LocationRequest.PRIORITY_HIGH_ACCURACY
                        : LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                .setInterval(getInterval())
                .setFastestInterval(0);
        LocationServices.FusedLocationApi.requestLocationUpdates(client, request, this);
    }

    @Override
    protected void startUpdates() {
        updatesWanted = true;
        if (client.isConnected()) {
            startProvider();
        } else {
            client.connect();
        }
    }

    @Override
    protected void stopUpdates() {
        updatesWanted = false;
        LocationServices.FusedLocationApi.removeLocationUpdates(client, this);
    }

    @Override
    public void onLocationChanged(Location location) {
        locations.add(location);
    }

    @Override
    protected int getTimeoutMs() {
        return ScheduleHelper.DEF_GOOGLE_HANDLER_REQUEST_CODE;
    }

    @Override
    protected Location getLastKnownLocation() {
        return LocationServices.FusedLocationApi.getLastLocation(client);
    }

    @Override
    protected LocationHandlerType getHandlerType() {
        return LocationHandlerType.GOOGLE;
    }
}
