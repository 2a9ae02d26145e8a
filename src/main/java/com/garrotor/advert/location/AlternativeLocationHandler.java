package com.garrotor.advert.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.garrotor.advert.adattribution.ScheduleHelper;
import com.garrotor.advert.internal.Logger;

/**
 * Gets the location from the platform's location manager, where Play Services is missing (or the configuration
 * asks for it): GPS when the source is GPS and the fine permission is held, else the network provider.
 */
class AlternativeLocationHandler extends LocationHandler implements android.location.LocationListener {

    private LocationManager manager;

    AlternativeLocationHandler(Settings settings, boolean background, LocationUpdateListener listener, Context context) {
        super(settings, background, listener, context);
    }

    @Override
    protected void initialize() {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private String provider() {
        int source = backgroundMode ? settings.backgroundSource : settings.foregroundSource;
        return source == LocationProxy.GPS_PROVIDER && hasFinePermission ? LocationManager.GPS_PROVIDER
                : LocationManager.NETWORK_PROVIDER;
    }

    @Override
    void startProvider() {
        manager.requestLocationUpdates(provider(), 0L, 0f, this, Looper.getMainLooper());
    }

    @Override
    protected void startUpdates() {
        startProvider();
    }

    @Override
    protected void stopUpdates() {
        manager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        locations.add(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Logger.logDebug("AlternativeLocationHandler - " + provider + " status " + status);
    }

    @Override
    public void onProviderEnabled(String provider) {
        Logger.logDebug("AlternativeLocationHandler - " + provider + " enabled");
    }

    @Override
    public void onProviderDisabled(String provider) {
        Logger.logDebug("AlternativeLocationHandler - " + provider + " disabled");
    }

    @Override
    protected int getTimeoutMs() {
        return ScheduleHelper.DEF_ALTERNATIVE_HANDLER_REQUEST_CODE;
    }

    @Override
    protected Location getLastKnownLocation() {
        return manager.getLastKnownLocation(provider());
    }

    @Override
    protected LocationHandlerType getHandlerType() {
        return LocationHandlerType.ALTERNATIVE;
    }
}
