package com.elnotec.sdk.location;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.GeofencingApi;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.elnotec.sdk.ELNOTECService;
import com.elnotec.sdk.engine.EngineConfig;
import com.elnotec.sdk.nearby.LocationUpdater;
import com.elnotec.sdk.nearby.UpdateReason;
import com.elnotec.sdk.regions.geofence.GeofenceRegion;
import com.elnotec.system.logging.Log2;
import com.elnotec.system.receivers.GeofenceReceiver;
import com.elnotec.system.util.GuardedSet;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Application wide wrapper around play services location updates and geofences
 */
public class LocationManager implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * The instance is created eagerly at class load. The constructor builds the client and
     * registers a receiver, so ELNOTECService.appContext must already be set.
     */
    @NonNull
    private static LocationManager instance = new LocationManager();

    private RoxLocation lastRoxLocation;

    private boolean fineLocationActive;

    @NonNull
    private GuardedSet fineLocationBlocks;

    /**
     * This holds blocks added while fineLocationBlocks is being iterated in notifyLocationBlocks.
     * They are merged in after that pass ends.
     */
    @NonNull
    private Set pendingFineBlocks;

    @NonNull
    private GuardedSet opportunisticBlocks;

    /**
     * This is the same deferral as pendingFineBlocks, for the opportunistic set.
     */
    @NonNull
    private Set pendingOpportunisticBlocks;

    boolean activated;

    private GeofenceReceiver locationReceiver;

    private boolean geofenceRegistered;

    private boolean geofenceActive;

    GoogleApiClient googleApiClient;

    private LocationRequest fineLocationRequest;

    private LocationRequest coarseLocationRequest;

    private GeofencingApi geofencingApi;

    private PendingIntent geofencePendingIntent;

    @Nullable
    Location mockLocation;

    /**
     * While this is true, stopFineLocationUpdates returns early and MockLocationRunnable keeps
     * rescheduling itself.
     */
    boolean mockLocationPending;

    /**
     * Protected constructor for the singleton, sets up the location requests
     * and the geofence broadcast handling
     */
    protected LocationManager() {
        this.fineLocationActive = false;
        this.activated = false;
        this.fineLocationBlocks = new GuardedSet();
        this.pendingFineBlocks = new HashSet();
        this.opportunisticBlocks = new GuardedSet();
        this.pendingOpportunisticBlocks = new HashSet();
        this.locationReceiver = new GeofenceReceiver();
        this.geofenceRegistered = false;
        this.geofenceActive = false;
        this.mockLocationPending = false;
        this.mockLocation = null;
        this.googleApiClient = new GoogleApiClient.Builder(ELNOTECService.appContext)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        this.fineLocationRequest = LocationRequest.create();
        // The fine request uses PRIORITY_HIGH_ACCURACY (100), a fix every 5 s, and never faster
        // than 1 s apart.
        this.fineLocationRequest.setInterval(5000L);
        this.fineLocationRequest.setPriority(100);
        this.fineLocationRequest.setFastestInterval(1000L);
        this.coarseLocationRequest = LocationRequest.create();
        // The coarse request uses PRIORITY_LOW_POWER (104), a fix hourly (3 600 000 ms), and never
        // faster than 60 000 ms apart.
        this.coarseLocationRequest.setPriority(104);
        this.coarseLocationRequest.setInterval(3600000L);
        this.coarseLocationRequest.setFastestInterval(60000L);
        this.activated = false;
        this.geofencingApi = LocationServices.GeofencingApi;
        IntentFilter geofenceIntentFilter = new IntentFilter();
        // These actions and the category must match what senders put on the local broadcast, or
        // GeofenceReceiver never sees it.
        geofenceIntentFilter.addAction("com.example.android.geofence.ACTION_GEOFENCES_ADDED");
        geofenceIntentFilter.addAction("com.example.android.geofence.ACTION_GEOFENCES_DELETED");
        geofenceIntentFilter.addAction("com.example.android.geofence.ACTION_GEOFENCES_ERROR");
        geofenceIntentFilter.addCategory("com.example.android.geofence.CATEGORY_LOCATION_SERVICES");
        LocalBroadcastManager.getInstance(ELNOTECService.appContext).registerReceiver(this.locationReceiver, geofenceIntentFilter);
        // 134217728 is PendingIntent.FLAG_UPDATE_CURRENT, so a later call with the same request
        // code and action reuses this intent. Geofence events arrive as this action, not through
        // the local receiver above.
        this.geofencePendingIntent = PendingIntent.getBroadcast(ELNOTECService.appContext, 189572, new Intent("com.elnotec.sdk.ACTION_RECEIVE_GEOFENCE"), 134217728);
    }

    /**
     * Static Method for getting the applications instance LocationManager
     */
    @NonNull
    public static LocationManager getInstance() {
        // This recreates the manager after reset() has cleared it. The new instance starts with
        // empty block sets and an unconnected client, so initLocation must run again.
        LocationManager locationManager = instance;
        if (locationManager == null) {
            instance = new LocationManager();
        }
        return instance;
    }

    /**
     * This unregisters the receiver, drops updates and clears the singleton, but it does not
     * disconnect googleApiClient.
     */
    public void reset() {
        LocalBroadcastManager.getInstance(ELNOTECService.appContext).unregisterReceiver(this.locationReceiver);
        LocationServices.FusedLocationApi.removeLocationUpdates(this.googleApiClient, this);
        instance = null;
    }

    /**
     * Initialization sets a activation flag for whether or not activating the
     * location manager and connecting to play services is requested by the client
     *
     * @param shouldActivate A flag for activating play services connection and
     *                       requesting periodic location updates
     */
    public void initLocation(boolean shouldActivate) {
        // activated must be set before connect() so that onConnected sees the request.
        this.activated = shouldActivate;
        this.googleApiClient.connect();
    }

    /**
     * Overrides the play services hooks for when location services are connected
     * to start requesting location services
     *
     * @param connectionHint the connection hint
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        Log2.debug("LM - Location services connected");
        if (this.activated) {
            startFineLocationUpdates();
        }
    }

    /**
     * Overrides the play services hooks for when location services
     * disconnects from the API
     *
     * @param i cause of the disconnection
     */
    @Override  // com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks
    public void onConnectionSuspended(int i) {
        Log2.warn("Location manager has disconnected");
    }

    /**
     * Overrides the play services hooks for when connecting to location
     * services fails
     *
     * @param connectionResult the connection result
     */
    @Override  // com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log2.warn("Connection to location manager has failed");
    }

    /**
     * Can occur from any requested dynamic location aware operation
     * such as getting most recent fix
     *
     * @param location The location fix from google
     */
    @Override  // com.google.android.gms.location.LocationListener
    public void onLocationChanged(@NonNull Location location) {
        Log2.debug("LM - Location has changed: " + location.toString());
        notifyLocationBlocks(location, this.fineLocationBlocks);
        notifyLocationBlocks(location, this.opportunisticBlocks);
        this.lastRoxLocation = new RoxLocation(location);
        // After every fix, fine updates fall back to the coarse request once no fine block is
        // left.
        if (this.fineLocationActive && shouldStopFineLocation()) {
            stopFineLocationUpdates();
        }
    }

    /**
     * This returns true only when fineLocationBlocks is empty. Each remaining block is logged as
     * keeping fine updates alive.
     */
    private boolean shouldStopFineLocation() {
        boolean shouldStop = true;
        if (this.fineLocationBlocks.size() <= 0) {
            Log2.debug("LM - FineLocations should stop");
        }
        for (LocationUpdateBlock lB : (Iterable<LocationUpdateBlock>) this.fineLocationBlocks) {
            Log2.debug("LM - FineLocation kept alive by " + lB.getName());
            shouldStop = false;
        }
        return shouldStop;
    }

    /**
     * This runs every block with the fix and drops the finished ones. It then merges blocks added
     * during the pass, which first run on the next fix.
     */
    private void notifyLocationBlocks(@NonNull Location location, @NonNull GuardedSet receivers) {
        ArrayList removalSet = new ArrayList();
        // blocks added while iterating go to the pending sets instead
        receivers.iterating = true;
        for (LocationUpdateBlock blockToNotify : (Iterable<LocationUpdateBlock>) receivers) {
            Log2.debug("LM - Running location update block " + blockToNotify.getName());
            blockToNotify.applyLocation(location);
            if (blockToNotify.isFinished()) {
                removalSet.add(blockToNotify);
            }
        }
        // Finished blocks are removed after the loop, not inside it, so the set is not changed
        // while it is being iterated.
        receivers.removeAll(removalSet);
        receivers.iterating = false;
        if (receivers == this.fineLocationBlocks) {
            if (this.pendingFineBlocks.size() > 0) {
                this.fineLocationBlocks.addAll(this.pendingFineBlocks);
                this.pendingFineBlocks = new HashSet();
                // Blocks added mid-pass may need fine updates that are currently off, so a start
                // is requested. It does nothing unless the client is connected.
                startUpdatingLocation();
            }
        } else if (receivers == this.opportunisticBlocks) {
            if (this.pendingOpportunisticBlocks.size() > 0) {
                this.opportunisticBlocks.addAll(this.pendingOpportunisticBlocks);
                this.pendingOpportunisticBlocks = new HashSet();
            }
        }
    }

    /**
     * Requests fine location services from play service (GPS based usually)
     */
    private void startFineLocationUpdates() {
        if (this.fineLocationActive) {
            Log2.debug("LM - Already running fine location updates will not start another");
        } else if (!EngineConfig.locationEnabled) {
            Log2.info("Location is deactivated, will not start location update");
            stopFineLocationUpdates();
        } else {
            boolean permissionGranted = true;
            // The runtime check applies only on API 23+, and -1 is
            // PackageManager.PERMISSION_DENIED. A denial clears EngineConfig.locationEnabled, so
            // later starts stop at the check above.
            if (Build.VERSION.SDK_INT >= 23
                    && ELNOTECService.appContext.checkCallingOrSelfPermission("android.permission.ACCESS_FINE_LOCATION") == -1) {
                Log2.warn("Permission has not been granted to access location on this device");
                permissionGranted = false;
            }
            if (!permissionGranted) {
                EngineConfig.locationEnabled = false;
                return;
            }
            try {
                LocationServices.FusedLocationApi.requestLocationUpdates(this.googleApiClient, this.fineLocationRequest, this);
            }  catch (SecurityException e){
                Log2.error("ELNOTEC SDK has not been grated location permissions", e);
            }
            this.fineLocationActive = true;
        }
    }

    /**
     * Stops via the google location services api, fine location services, (GPS
     * based usually)
     */
    private void stopFineLocationUpdates() {
        // This returns early while a mock location is pending, which keeps fine updates running
        // for the mock playback.
        if (!this.fineLocationActive || this.mockLocationPending) {
            Log2.debug("LM - Fine location already stopped");
            return;
        }
        Log2.debug("LM - Stopping fine location updates");
        this.fineLocationActive = false;
        // Stopping fine updates swaps to the coarse request rather than stopping everything. The
        // same listener keeps getting fixes, so opportunistic blocks still run at the low-power
        // rate.
        LocationServices.FusedLocationApi.removeLocationUpdates(this.googleApiClient, this);
        try {
            LocationServices.FusedLocationApi.requestLocationUpdates(this.googleApiClient, this.coarseLocationRequest, this);
        }catch (SecurityException e){
            Log2.error("ELNOTEC SDK has not been grated location permissions", e);
        }
    }

    /**
     * Adds a run-able that will be run on the next location updates, and removed from the listener list
     * once it reports it is finished
     *
     * @param runnable The LocationUpdateBlock to run
     */
    public void addOpportunisticLocationReceiver(LocationUpdateBlock runnable) {
        // During notifyLocationBlocks the set is being iterated, so new blocks are parked in the
        // pending set until the pass ends.
        if (this.opportunisticBlocks.iterating) {
            this.pendingOpportunisticBlocks.add(runnable);
        } else {
            this.opportunisticBlocks.add(runnable);
        }
    }

    /**
     * Adds a run-able which will be executed on a high accuracy location fix at the specified interval
     * This is potentially very expensive and its use should be avoided unless needed
     *
     * @param locationUpdateBlock The LocationUpdateBLock to execute with fine location dynamics
     */
    public void updateLocationForRunnable(LocationUpdateBlock locationUpdateBlock) {
        Log2.debug("LM - Updating location requested");
        if (this.fineLocationBlocks.iterating) {
            this.pendingFineBlocks.add(locationUpdateBlock);
        } else {
            this.fineLocationBlocks.add(locationUpdateBlock);
        }
        // If the client is not connected this does nothing. The block then waits until onConnected
        // starts fine updates with activated set, or until a later start call.
        if (!this.fineLocationActive) {
            Log2.debug("LM - Starting Location with (" + this.fineLocationBlocks.size() + ") runnables");
            startUpdatingLocation();
        }
    }

    /**
     * Returns the ROXLocation if there is one available, will return the last location
     * fix created with current context
     *
     * @return Possibly a ROXlocation wrapping the most recent location fix
     */
    @Nullable
    public RoxLocation getRoxLocation() {
        // Every call returns a new RoxLocation with a fresh correlationId, even when it is built
        // from the same cached fix.
        if (this.lastRoxLocation != null) {
            return new RoxLocation(this.lastRoxLocation.wrappedLocation);
        }
        // This falls back to the last known fix only until onLocationChanged has delivered one.
        if (this.googleApiClient.isConnected()) {
            try {
                Location wrapLocation = LocationServices.FusedLocationApi.getLastLocation(this.googleApiClient);
                if (wrapLocation != null) {
                    // When EngineConfig.takePending() is true, this fallback fix is also sent to
                    // LocationUpdater as a remote-request update.
                    if (EngineConfig.takePending()) {
                        if (LocationUpdater.instance == null) {
                            LocationUpdater.instance = new LocationUpdater();
                        }
                        LocationUpdater.instance.sendLocationUpdate(new RoxLocation(wrapLocation), UpdateReason.REMOTEREQUEST, 1);
                    }
                    return new RoxLocation(wrapLocation);
                }
            } catch (SecurityException e) {
                Log2.error("Location was attempted but location permissions are not given", e);
            }
        }
        return null;
    }

    /**
     * Returns the ROXLocation if there is one available as JSON, will return null on
     * any JSON Exceptions thrown by the Location JSON Object creation factory,
     * also returns location with current context like getRoxLocation
     *
     * @return possibly a json version of the most recent location fix
     */
    @Nullable
    public JSONObject getLocationJson() {
        RoxLocation loc = getRoxLocation();
        if (loc != null) {
            try {
                return loc.toJson();
            } catch (JSONException e) {
                Log2.error("Couldn't create ROX Location from current location, json exception", e);
            }
        }
        return null;
    }

    /**
     * Begins listening for the latest location updates if everything is already connected
     */
    public void startUpdatingLocation() {
        // activated is set only when connected, so a start requested before connection does not
        // make onConnected start updates.
        if (this.googleApiClient.isConnected()) {
            this.activated = true;
            startFineLocationUpdates();
        }
    }

    /**
     * Stops listening for the latest location updates if its already connected
     */
    public void stopUpdatingLocation() {
        if (this.googleApiClient.isConnected()) {
            this.activated = false;
            // Clearing the mock flag first lets stopFineLocationUpdates proceed and stops
            // MockLocationRunnable from rescheduling.
            this.mockLocationPending = false;
            stopFineLocationUpdates();
        }
    }

    /**
     * Stops fine location updates if connected and disconnects the google client
     */
    public void disconnectLocation() {
        // Updates are stopped before disconnecting because removing them uses the connected
        // client.
        if (this.googleApiClient.isConnected()) {
            stopFineLocationUpdates();
        }
        this.googleApiClient.disconnect();
    }

    /**
     * Adds the specified geofences to the locationManager's geofence client, with the
     * geofence pending intent as the target for geofence events
     *
     * @param region The region used to wrap the geofence objects
     */
    public void addGeofence(@NonNull GeofenceRegion region) {
        // An empty geofence list is skipped. If the client is not connected, the region is not
        // registered and nothing is logged.
        if (this.googleApiClient.isConnected() && !region.geofences.isEmpty()) {
            try {
                this.geofencingApi.addGeofences(this.googleApiClient, region.geofences, this.geofencePendingIntent);
            } catch (SecurityException e) {
                Log2.error("ELNOTEC SDK has not been grated location permissions", e);
            }
        }
    }

    /**
     * Removes the specified geofences from the locationManager's geofence client
     *
     * @param region The region used to wrap the geofence objects
     */
    public void removeGeofence(@NonNull GeofenceRegion region) {
        List<String> removalSet = new ArrayList<>();
        // Geofences are removed by region.regionId. An IllegalStateException from an unconnected
        // client is logged and ignored.
        removalSet.add(region.regionId);
        try {
            this.geofencingApi.removeGeofences(this.googleApiClient, removalSet);
        } catch (IllegalStateException e) {
            Log2.debug("Tried to remove geofences but location client not connected");
        }
    }

    /**
     * Sets a mock location provider for beginning and changing location based on set latitude and longitude
     *
     * @param latitude  a double representing the latitude of the location to set
     * @param longitude a double representing the longitude of the location to be set
     */
    public void setMockLocation(Double latitude, Double longitude) {
        try {
            LocationServices.FusedLocationApi.setMockMode(this.googleApiClient, true);
        } catch (SecurityException e){
            Log2.error("ELNOTEC SDK has not been grated location permissions", e);
        }
        // The mock fix is reported as a "network" provider fix with 15 m accuracy.
        Location mockLocation = new Location("network");
        mockLocation.setLatitude(latitude);
        mockLocation.setLongitude(longitude);
        mockLocation.setAccuracy(15.0f);
        if (Build.VERSION.SDK_INT >= 17) {
            mockLocation.setElapsedRealtimeNanos(System.nanoTime());
        } else {
            mockLocation.setTime(System.currentTimeMillis());
        }
        // This runs after the branch on every API level, so the fix always carries the current
        // wall-clock time.
        mockLocation.setTime(new Date().getTime());
        this.mockLocation = mockLocation;
        // If a mock loop is already pending, only mockLocation is replaced, and the running loop
        // picks up the new coordinates.
        if (EngineConfig.locationEnabled && !this.mockLocationPending) {
            scheduleMockLocationUpdate();
            startFineLocationUpdates();
        }
    }

    /**
     * Marks a mock update as pending and posts the next one in five seconds
     */
    final void scheduleMockLocationUpdate() {
        this.mockLocationPending = true;
        // new Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one, such as the main thread.
        new Handler().postDelayed(new MockLocationRunnable(this), 5000);
    }
}
