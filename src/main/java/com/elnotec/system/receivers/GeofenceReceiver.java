package com.elnotec.system.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.elnotec.sdk.ELNOTECService;
import com.elnotec.sdk.regions.RegionManager;
import com.elnotec.sdk.regions.geofence.GeofenceRegion;
import com.elnotec.system.listeners.RegionListener;
import com.elnotec.system.logging.Log2;
import com.elnotec.system.regions.RegionEventHub;

import java.util.ArrayList;

/**
 * Receives the geofence transitions of Play Services (the "com.elnotec.sdk.ACTION_RECEIVE_GEOFENCE" broadcast) and,
 * when the region verifies the transition, tells the region listeners; logs the geofence client's own broadcasts.
 */
public class GeofenceReceiver extends BroadcastReceiver {

    static final String ACTION_RECEIVE_GEOFENCE = "com.elnotec.sdk.ACTION_RECEIVE_GEOFENCE";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ACTION_RECEIVE_GEOFENCE.equals(intent.getAction())) {
            Log2.d("Geofence client broadcast: " + intent.getAction());
            return;
        }
        if (ELNOTECService.appContext == null) {
            Log2.d("Geofence transition while the engine is not running, ignoring");
            return;
        }
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        if (event.hasError()) {
            Log2.warn("Geofence error: " + event.getErrorCode());
            return;
        }
        int transition = event.getGeofenceTransition();
        Location location = event.getTriggeringLocation();
        for (Geofence fence : event.getTriggeringGeofences()) {
            String regionId = fence.getRequestId();
            Object region = RegionManager.getInstance().regionsByName.get(regionId);
            if (!(region instanceof GeofenceRegion)) {
                Log2.d("Geofence transition for unknown region " + regionId);
                continue;
            }
            GeofenceRegion geofence = (GeofenceRegion) region;
            boolean entered = transition == Geofence.GEOFENCE_TRANSITION_ENTER && geofence.verifyEntry(location);
            boolean exited = transition == Geofence.GEOFENCE_TRANSITION_EXIT && geofence.verifyExit(location);
            for (Object listener : new ArrayList(RegionEventHub.getInstance().listeners)) {
                if (entered) {
                    ((RegionListener) listener).onGeofenceInside(regionId);
                } else if (exited) {
                    ((RegionListener) listener).onGeofenceOutside(regionId);
                }
            }
        }
    }
}
