/*
 * Keeps one listener that forwards geofence region events to actions. Building the listener adds
 * it to RegionManager's geofenceListeners. startGeofenceMonitoring hands RegionManager's geofence
 * regions to RangingManager. stopGeofenceMonitoring removes each of them by id from
 * RangingManager's monitoredRegions and from LocationManager. Entry and exit events are ignored
 * with a debug log while EngineConfig.locationEnabled is false. Otherwise they are logged through
 * EventLogger2 and passed to ActionManager as an ActionTrigger marked ENTRY or EXIT.
 */
package com.elnotec.sdk.regions.geofence;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elnotec.sdk.actions.ActionManager;
import com.elnotec.sdk.engine.EngineConfig;
import com.elnotec.sdk.location.LocationManager;
import com.elnotec.sdk.logging.EventLogger2;
import com.elnotec.sdk.regions.RegionManager;
import com.elnotec.sdk.regions.ActionTrigger;
import com.elnotec.sdk.regions.SignalEventType;
import com.elnotec.sdk.signals.ConnectivityReceiver;
import com.elnotec.system.logging.Log2;
import com.elnotec.system.regions.RangingManager;
import com.elnotec.system.regions.Region;

import java.util.Iterator;

/**
 * This is the entry point to start and stop geofence region monitoring.
 */
public final class GeofenceRegionListener implements GeofenceRegionHandler {

    /**
     * Created on the first getInstance call and cleared again by resetInstance.
     */
    @Nullable
    private static GeofenceRegionListener instance = null;

    @Nullable
    private ConnectivityReceiver beaconCache = null;

    // Singleton access

    protected GeofenceRegionListener() {
        // Each new instance, for example after resetInstance, adds another entry to
        // geofenceListeners without removing the earlier one.
        RegionManager.getInstance().geofenceListeners.add(this);
    }

    public static GeofenceRegionListener getInstance() {
        if (instance == null) {
            instance = new GeofenceRegionListener();
        }

        return instance;
    }

    public static void resetInstance() {
        instance = null;
    }

    public static void startGeofenceMonitoring() {
        // The returned instance is unused, and the regions are added through the static addRegions
        // call.
        RangingManager.getInstance();
        RangingManager.addRegions(RegionManager.getInstance().getGeofenceRegions());
    }

    public static void stopGeofenceMonitoring() {
        Iterator iterator = RegionManager.getInstance().getGeofenceRegions().iterator();
        while (iterator.hasNext()) {
            Region region = (GeofenceRegion) iterator.next();
            // The key is the region's upper-cased regionId, the same value used as its Geofence
            // request id.
            RangingManager.getInstance().monitoredRegions.remove(region.regionId);
            if (region instanceof GeofenceRegion) {
                GeofenceRegion geo = (GeofenceRegion) region;
                // Removal from LocationManager is separate from removal from monitoredRegions, so
                // each region is dropped in both places.
                LocationManager.getInstance().removeGeofence(geo);
            }
        }
    }

    // Region Event Handlers

    @Override
    public final void onRegionEntered(@NonNull final GeofenceRegion region) {
        // The flag is read on every event, so switching location off silences handling without
        // stopping monitoring.
        if (!EngineConfig.locationEnabled) {
            Log2.d("GRA - Entered region " + region.regionId + " but location deactivated, ignoring");
        } else {
            Log2.d("GRA - Entered region: " + region.regionId);
            EventLogger2.getInstance().logRegionEnter(region);
            // The region itself goes into the trigger, whereas beacon events pass a looked-up
            // SignalRecord.
            ActionManager.getInstance().onRegionSignal(new ActionTrigger(region, SignalEventType.ENTRY));
        }
    }


    /**
     * Exit follows the same location gate and logging as entry, with an EXIT trigger.
     */
    @Override
    public final void onRegionExited(@NonNull final GeofenceRegion region) {
        if (!EngineConfig.locationEnabled) {
            Log2.d("GRA - Exited region " + region.regionId + " but location deactivated, ignoring");
        } else {
            Log2.d("GRA - Exited region: " + region.regionId);
            EventLogger2.getInstance().logRegionExit(region);
            ActionManager.getInstance().onRegionSignal(new ActionTrigger(region, SignalEventType.EXIT));
        }
    }
}
