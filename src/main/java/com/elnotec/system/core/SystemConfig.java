package com.elnotec.system.core;

import com.elnotec.system.bluetooth.BluetoothMonitor;

/**
 * What the device offers the engine: proximity (beacons) needs Bluetooth LE, present and switched on.
 */
public final class SystemConfig {

    private static SystemConfig instance;
    private static boolean bluetoothLEPresent;

    private SystemConfig() {
        bluetoothLEPresent = BluetoothMonitor.isBluetoothLEPresent();
    }

    public static SystemConfig getInstance() {
        if (instance == null) {
            instance = new SystemConfig();
        }
        return instance;
    }

    public static boolean isProximityEnabled() {
        return bluetoothLEPresent && BluetoothMonitor.isBluetoothLEEnabled();
    }
}
