package com.elnotec.sdk.signals;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.Nullable;

import com.elnotec.sdk.ELNOTECService;
import com.elnotec.system.bluetooth.BluetoothScanner;

/**
 * The beacon cache's link to the radio: scanning follows Bluetooth being switched on and off, and a reset of
 * the ranged beacons can be requested (done with the next reading).
 */
public final class ConnectivityReceiver {

    @Nullable
    public static ConnectivityReceiver instance = null;

    public boolean resetRequested = false;

    public final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            if (state == BluetoothAdapter.STATE_ON) {
                BluetoothScanner.startScanning();
            } else if (state == BluetoothAdapter.STATE_TURNING_OFF || state == BluetoothAdapter.STATE_OFF) {
                BluetoothScanner.stopScanning();
            }
        }
    };

    private ConnectivityReceiver() {
        ELNOTECService.appContext.registerReceiver(receiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    public static ConnectivityReceiver getInstance() {
        if (instance == null) {
            instance = new ConnectivityReceiver();
        }
        return instance;
    }
}
