package com.garrotor.advert.adattribution;

import java.util.List;

/**
 * Binder for {@link VerveSupportService}.
 */
public class VerveSupportServiceBinder extends AppStateBinder {

    public VerveSupportServiceBinder(VerveSupportService aService) {
        super(aService);
    }

    public List<GeofenceRegion> getMonitoredRegions() {
        final GeofenceDatabase database = GeofenceDatabase.getInstance(service.getApplicationContext());
        return database.getMonitoredRegions();
    }

    public List<GeofenceRegion> getInactiveRegions() {
        final GeofenceDatabase database = GeofenceDatabase.getInstance(service.getApplicationContext());
        return database.getInactiveRegions();
    }

    public void update() {
        service.startAdAttribution();
    }

    public void postEventsToServer() {
        service.stopAdAttribution();
    }
}
