package com.elnotec.system.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.elnotec.R;
import com.elnotec.sdk.ELNOTECService;
import com.elnotec.sdk.beacons.BeaconResult;
import com.elnotec.sdk.engine.EngineConfig;
import com.elnotec.sdk.signals.ConnectivityReceiver;
import com.elnotec.system.clock.AppClock;
import com.elnotec.system.logging.Log2;
import com.elnotec.system.regions.RangingManager;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.UUID;

/**
 * Scans for iBeacon advertisements with the Bluetooth LE scanner and hands each reading to the ranging manager.
 * A scan is started anew every few seconds, faster while ranging.
 */
public final class BluetoothScanner {

    static final long SCAN_CYCLE_MILLIS = 10000L;
    /** Company id of the iBeacon format in the manufacturer specific data. */
    private static final int IBEACON_COMPANY = 0x004C;

    private static BluetoothLeScanner scanner;
    private static Handler handler;

    private static final Runnable restart = new Runnable() {
        @Override
        public void run() {
            startScanning();
        }
    };

    private static final ScanCallback callback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            read(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                read(result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log2.warn("Beacon scan failed: " + errorCode);
        }
    };

    private BluetoothScanner() {
    }

    /**
     * Readies the scanner; tells the user when Bluetooth is off, unless the app muted that alert.
     *
     * @throws IllegalStateException when the device has no Bluetooth LE
     */
    public static void enable() {
        if (BluetoothAdapter.getDefaultAdapter() == null || !BluetoothMonitor.isBluetoothLEPresent()) {
            throw new IllegalStateException("Bluetooth LE is not available");
        }
        ConnectivityReceiver.getInstance();
        if (!BluetoothMonitor.isBluetoothLEEnabled() && !EngineConfig.muteBluetoothOffAlert) {
            Toast.makeText(ELNOTECService.appContext, R.string.elnotec_bluetooth_off, Toast.LENGTH_LONG).show();
        }
    }

    public static void startScanning() {
        stopScanning();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled() || adapter.getBluetoothLeScanner() == null) {
            Log2.d("Bluetooth is off, not scanning for beacons");
            return;
        }
        scanner = adapter.getBluetoothLeScanner();
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(BluetoothMonitor.ranging ? ScanSettings.SCAN_MODE_LOW_LATENCY : ScanSettings.SCAN_MODE_LOW_POWER)
                .build();
        scanner.startScan(null, settings, callback);
        AppClock.startMillis = System.currentTimeMillis();
        handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(restart, SCAN_CYCLE_MILLIS);
    }

    public static void stopScanning() {
        if (handler != null) {
            handler.removeCallbacks(restart);
        }
        if (scanner != null) {
            try {
                scanner.stopScan(callback);
            } catch (IllegalStateException e) {
                Log2.d("Bluetooth already off when stopping the scan");
            }
            scanner = null;
        }
    }

    static void read(ScanResult result) {
        ScanRecord record = result.getScanRecord();
        byte[] data = record != null ? record.getManufacturerSpecificData(IBEACON_COMPANY) : null;
        if (data == null || data.length < 23 || data[0] != 0x02 || data[1] != 0x15) {
            return;
        }
        ByteBuffer buffer = ByteBuffer.wrap(data, 2, 21);
        String uuid = new UUID(buffer.getLong(), buffer.getLong()).toString().toUpperCase();
        int major = buffer.getShort() & 0xFFFF;
        int minor = buffer.getShort() & 0xFFFF;
        int txPower = buffer.get();
        RangingManager.getInstance().onReading(new BeaconResult(uuid, major, minor, result.getRssi(), txPower));
    }
}
