/*
 * Stand-in for Google Play Services' geofencing: keeps the registered geofences, follows the fixes the host's
 * LocationManager reports and sends a geofence's pending intent when a fix enters or leaves it (a fix already
 * inside when the geofence is added counts as entering).
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GeofencingApi {

    private static final class Registered {
        final Geofence geofence;
        final PendingIntent intent;
        final long expiresAt;
        boolean inside;

        Registered(Geofence geofence, PendingIntent intent) {
            this.geofence = geofence;
            this.intent = intent;
            this.expiresAt = geofence.expirationDuration < 0 ? Long.MAX_VALUE
                    : SystemClock.elapsedRealtime() + geofence.expirationDuration;
        }
    }

    private final Map<String, Registered> geofences = new LinkedHashMap<String, Registered>();
    private Context context;
    private Location lastFix;

    private final android.location.LocationListener fixes = new android.location.LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            lastFix = location;
            for (Registered registered : new ArrayList<Registered>(geofences.values())) {
                check(registered, location);
            }
        }
    };

    GeofencingApi() {
    }

    public PendingResult<Status> addGeofences(GoogleApiClient client, List<Geofence> list, PendingIntent intent) {
        requireConnected(client);
        follow(client.getContext().getApplicationContext());
        for (Geofence geofence : list) {
            Registered registered = new Registered(geofence, intent);
            geofences.put(geofence.getRequestId(), registered);
            if (lastFix != null) {
                check(registered, lastFix);
            }
        }
        return done();
    }

    public PendingResult<Status> removeGeofences(GoogleApiClient client, List<String> requestIds) {
        requireConnected(client);
        geofences.keySet().removeAll(requestIds);
        return done();
    }

    /** Removes every geofence registered with the pending intent. */
    public PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent intent) {
        requireConnected(client);
        for (Registered registered : new ArrayList<Registered>(geofences.values())) {
            if (registered.intent.equals(intent)) {
                geofences.remove(registered.geofence.getRequestId());
            }
        }
        return done();
    }

    /** The request was carried out at once: its result is a success. */
    private static PendingResult<Status> done() {
        return new PendingResult<Status>(new Status(0, null));
    }

    private static void requireConnected(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
    }

    /** Follows the fixes of the app's host LocationManager (a new app starts with no geofences). */
    private void follow(Context app) {
        if (app == context) {
            return;
        }
        if (context != null) {
            ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(fixes);
        }
        geofences.clear();
        lastFix = null;
        context = app;
        LocationManager host = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : FusedLocationProviderApi.PROVIDERS) {
            host.requestLocationUpdates(provider, 0L, 0f, fixes, Looper.getMainLooper());
            Location known = host.getLastKnownLocation(provider);
            if (known != null && (lastFix == null || known.getTime() > lastFix.getTime())) {
                lastFix = known;
            }
        }
    }

    private void check(Registered registered, Location fix) {
        if (SystemClock.elapsedRealtime() > registered.expiresAt) {
            geofences.remove(registered.geofence.getRequestId());
            return;
        }
        float[] distance = new float[1];
        Location.distanceBetween(fix.getLatitude(), fix.getLongitude(),
                registered.geofence.latitude, registered.geofence.longitude, distance);
        boolean inside = distance[0] <= registered.geofence.radius;
        if (inside == registered.inside) {
            return;
        }
        registered.inside = inside;
        int transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
        if ((registered.geofence.transitionTypes & transition) != 0) {
            try {
                registered.intent.send(context, 0, GeofencingEvent.toIntent(transition,
                        Collections.singletonList(registered.geofence.getRequestId()), fix));
            } catch (PendingIntent.CanceledException e) {
                geofences.remove(registered.geofence.getRequestId());
            }
        }
    }
}
