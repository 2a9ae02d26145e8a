package com.elnotec.system.cleanup;

import android.preference.PreferenceManager;

import com.elnotec.sdk.ELNOTECService;
import com.elnotec.sdk.beacons.BeaconManager;
import com.elnotec.system.bluetooth.BluetoothMonitor;
import com.elnotec.system.bluetooth.BluetoothScanner;
import com.elnotec.system.regions.RangingManager;
import com.elnotec.system.regions.RegionEventHub;

/**
 * What an engine stop clears besides the engine's own singletons.
 */
public final class SystemCleanup {

    private SystemCleanup() {
    }

    /** Stops the beacon scan and drops the ranging, region event and beacon singletons. */
    public static void clearAll() {
        BluetoothScanner.stopScanning();
        BluetoothMonitor.ranging = false;
        RangingManager.instance = null;
        RegionEventHub.instance = null;
        BeaconManager.instance = null;
    }

    /** Removes what is kept for a restart: the region states and the cached nearby answer. */
    public static void clearState() {
        ELNOTECService.appContext.deleteFile("persistedRegions.dat");
        PreferenceManager.getDefaultSharedPreferences(ELNOTECService.appContext).edit()
                .remove("last_nearby_json").remove("last_nearby_lat").remove("last_nearby_lon")
                .remove("last_nearby_time").commit();
    }
}
