/*
 * Stand-in for Google Play Services' GeofencingEvent: reads a transition out of the intent the geofencing
 * stand-in sends.
 */
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public final class GeofencingEvent {

    static final String EXTRA_TRANSITION = "com.google.android.gms.location.transition";
    static final String EXTRA_REQUEST_IDS = "com.google.android.gms.location.request_ids";
    static final String EXTRA_LOCATION = "com.google.android.gms.location.location";
    static final String EXTRA_ERROR = "com.google.android.gms.location.error";

    private final Intent intent;

    private GeofencingEvent(Intent intent) {
        this.intent = intent;
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        return new GeofencingEvent(intent);
    }

    static Intent toIntent(int transition, List<String> requestIds, Location location) {
        return new Intent()
                .putExtra(EXTRA_TRANSITION, transition)
                .putStringArrayListExtra(EXTRA_REQUEST_IDS, new ArrayList<String>(requestIds))
                .putExtra(EXTRA_LOCATION, location);
    }

    public boolean hasError() {
        return getErrorCode() != -1;
    }

    public int getErrorCode() {
        return intent.getIntExtra(EXTRA_ERROR, -1);
    }

    public int getGeofenceTransition() {
        return intent.getIntExtra(EXTRA_TRANSITION, -1);
    }

    public List<Geofence> getTriggeringGeofences() {
        List<Geofence> geofences = new ArrayList<Geofence>();
        ArrayList<String> ids = intent.getStringArrayListExtra(EXTRA_REQUEST_IDS);
        for (int i = 0; ids != null && i < ids.size(); i++) {
            geofences.add(new Geofence.Builder().setRequestId(ids.get(i)).build());
        }
        return geofences;
    }

    public Location getTriggeringLocation() {
        return intent.getParcelableExtra(EXTRA_LOCATION);
    }
}
