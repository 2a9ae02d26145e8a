package com.elnotec.system.regions;

import android.support.annotation.NonNull;

import com.elnotec.sdk.beacons.BeaconManager;
import com.elnotec.sdk.beacons.BeaconResult;
import com.elnotec.sdk.location.LocationManager;
import com.elnotec.sdk.regions.geofence.GeofenceRegion;
import com.elnotec.sdk.signals.ConnectivityReceiver;
import com.elnotec.sdk.signals.ReceiverRegistry;
import com.elnotec.system.bluetooth.BluetoothMonitor;
import com.elnotec.system.bluetooth.BluetoothScanner;
import com.elnotec.system.listeners.RegionListener;
import com.elnotec.system.logging.Log2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Monitors regions: geofences through the location manager, beacon regions against the scanner's readings.
 * Once a beacon region has been entered it ranges, handing each reading of a monitored beacon on.
 */
public final class RangingManager {

    public static RangingManager instance;

    /** The monitored regions by region id. */
    public HashMap monitoredRegions = new HashMap();

    public static RangingManager getInstance() {
        if (instance == null) {
            instance = new RangingManager();
        }
        return instance;
    }

    public void addRegion(@NonNull Region region) {
        monitoredRegions.put(region.regionId, region);
        if (region instanceof GeofenceRegion) {
            LocationManager.getInstance().addGeofence((GeofenceRegion) region);
        }
    }

    public static void addRegions(@NonNull List regions) {
        for (Object region : regions) {
            getInstance().addRegion((Region) region);
        }
    }

    public static void startRangingMode() {
        if (!BluetoothMonitor.ranging) {
            Log2.d("Ranging mode started");
            BluetoothMonitor.ranging = true;
            BluetoothScanner.startScanning();
        }
    }

    /**
     * A beacon reading from the scanner: each monitored region it belongs to is inside, and while ranging the
     * reading goes to the beacon manager.
     */
    public void onReading(@NonNull BeaconResult reading) {
        ConnectivityReceiver beaconCache = ConnectivityReceiver.getInstance();
        if (beaconCache.resetRequested) {
            Log2.d("Resetting ranging after all beacon regions were exited");
            beaconCache.resetRequested = false;
            BluetoothMonitor.ranging = false;
            ReceiverRegistry.getInstance().receivers.clear();
        }
        boolean monitored = false;
        for (Object value : new ArrayList(monitoredRegions.values())) {
            if (value instanceof BeaconRegion2 && ((BeaconRegion2) value).matches(reading)) {
                BeaconRegion2 region = (BeaconRegion2) value;
                region.lastSeen = System.currentTimeMillis();
                monitored = true;
                for (Object listener : new ArrayList(RegionEventHub.getInstance().listeners)) {
                    ((RegionListener) listener).onBeaconInside(region.regionId);
                }
            }
        }
        if (monitored && BluetoothMonitor.ranging) {
            BeaconManager.getInstance().onRanged(reading);
        }
    }
}
