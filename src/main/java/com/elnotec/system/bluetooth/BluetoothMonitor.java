package com.elnotec.system.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;

import com.elnotec.sdk.ELNOTECService;

/**
 * The state of the device's Bluetooth LE radio, and whether the engine is ranging beacons.
 */
public final class BluetoothMonitor {

    public static boolean ranging = false;

    private BluetoothMonitor() {
    }

    public static boolean isBluetoothLEPresent() {
        return ELNOTECService.appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public static boolean isBluetoothLEEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }
}
