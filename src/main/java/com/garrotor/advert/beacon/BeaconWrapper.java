/*
 * Starts, binds and stops BeaconService for the app and passes region lists to it, depending on
 * Bluetooth state. Regions that arrive before the service connects, or while Bluetooth is off,
 * collect in pendingRegions; onServiceConnected gives the service the shared BeaconManager
 * together with that list. A BluetoothStateHandler moves the monitored regions into savedRegions
 * when Bluetooth turns off, clearing the service and stopping it if it can quit, and submits them
 * again when Bluetooth returns. serviceRunning and serviceRef track the bound service and are
 * reset on disconnect and on stop.
 */
package com.garrotor.advert.beacon;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.annotation.NonNull;

import com.garrotor.advert.AdSdkLogger;
import com.garrotor.advert.adattribution.BluetoothStateHandler;
import com.garrotor.advert.adattribution.BluetoothUtils;
import com.garrotor.advert.adattribution.IBeaconEventHandler;
import com.garrotor.advert.internal.Logger;
import com.garrotor.advert.internal.Utils;
import com.garrotor.advert.permissions.PermissionHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Region;

public class BeaconWrapper {

    private static final String BEACON_TYPE = "iBeacon";
    /**
     * Sent to the service in the start intent, and also pushed to a running service through
     * setAppInBackground.
     */
    private boolean appInBackground = true;
    private WeakReference<BeaconService> serviceRef;
    private boolean serviceRunning = false;
    /**
     * Regions that were being monitored when Bluetooth went off; onBluetoothOn submits them again
     * and then clears the list.
     */
    private final List<Region> savedRegions = new ArrayList<>();
    /**
     * Regions waiting for the service connection or for Bluetooth to come on.
     */
    private final List<Region> pendingRegions = new ArrayList<>();
    private final BeaconManager beaconManager;
    private final BluetoothStateHandler bluetoothStateHandler;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceRunning = false;
            if(serviceRef != null) {
                serviceRef.clear();
                serviceRef = null;
            }
            Logger.logDebug("Beacon service disconnected!");
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            serviceRunning = true;
            BeaconService.LocalBinder binder = ((BeaconService.LocalBinder) service);
            serviceRef = new WeakReference<>(binder.getInstance());
            // The manager is handed over together with the queued regions, so this happens only
            // when the queue is non-empty.
            if(!pendingRegions.isEmpty() && serviceRef != null && serviceRef.get() != null) {
                serviceRef.get().setBeaconManager(beaconManager);
                serviceRef.get().addNewMonitoringRegions(pendingRegions);
                pendingRegions.clear();
                Logger.logDebug("Beacon service connected!");
            }
        }
    };

    public BeaconWrapper(@NonNull final Context appContext, final boolean appInBackground) {
        beaconManager = BeaconManager.getInstanceForApplication(appContext);
        bluetoothStateHandler = new BluetoothStateHandler(appContext, BEACON_TYPE) {
            @Override
            public void onBluetoothOn() {
                //Only resume service if it is not running, if it is running it should handle the task
                if (!isServiceRunning()) {
                    // Bluetooth is on at this point, so this queues the saved regions and starts
                    // the service.
                    addNewMonitoringRegions(appContext, savedRegions);
                    savedRegions.clear();
                }
            }

            @Override
            public void onBluetoothOff() {
                if (serviceRunning && serviceRef != null && serviceRef.get() != null) {
                    BeaconService beaconService = serviceRef.get();
                    savedRegions.addAll(beaconService.getMonitoredRegions());
                    beaconService.addNewMonitoringRegions(new ArrayList<Region>()); //This makes sure that region lists in itself and beaconManager for the service is cleared and the corresponding callback calls also take place
                    // The service stops only if it reports it can quit, meaning the manager is
                    // unbound or no regions remain.
                    if (beaconService.canServiceQuit())
                        stopBeacon(appContext);
                }
            }
        };

        this.appInBackground = appInBackground;
        boolean isBluetoothOn = BluetoothUtils.isBluetoothOn();
        // The registration check keeps the receiver from being registered twice.
        if (!bluetoothStateHandler.isBluetoothReceiverRegistered())
            bluetoothStateHandler.registerBluetoothReceiver();

        // With Bluetooth off, the constructor only reports that state; the service is started
        // later by addNewMonitoringRegions.
        if (!isBluetoothOn) {
            BluetoothStateHandler.reportBluetoothTurnedOff(appContext, BEACON_TYPE);
            Logger.logDebug("Cannot start beacon, bluetooth is disabled");
        }
    }

    /**
     * Beacons are allowed only if the manifest declares the Bluetooth permissions and the device
     * supports BLE.
     */
    public static boolean canCreate(@NonNull final Context appContext) {
        //Do not start beacon unless necessary permissions have been granted
        boolean manifestPermissionsOK = PermissionHelper.manifestIncludesBluetoothAndAdmin(appContext);
        boolean deviceSupportsBluetooth = BluetoothUtils.isBLESupported(appContext);
        return manifestPermissionsOK && deviceSupportsBluetooth;
    }

    /**
     * Starts the service, then binds to it; the queued regions reach the service in
     * onServiceConnected.
     */
    private void startBeaconService(Context appContext) {
        IBeaconEventHandler.reportStartEvent(appContext);
        Intent intent = new Intent(appContext, BeaconService.class);
        intent.putExtra(BeaconService.PROPERTY_IS_BACKGROUND, appInBackground);
        appContext.startService(intent);
        bindBeaconService(appContext);
    }

    /**
     * Unbinding happens before serviceRunning is reset, because unbindBeaconService unbinds only
     * while that flag is set.
     */
    public void stopBeacon(Context appContext) {
        IBeaconEventHandler.reportEndEvent(appContext);
        unbindBeaconService(appContext);
        serviceRunning = false;
        if (serviceRef != null) {
            serviceRef.clear();
            serviceRef = null;
        }
        appContext.stopService(new Intent(appContext, BeaconService.class));
    }

    private void bindBeaconService(Context appContext) {
        appContext.bindService(new Intent(appContext, BeaconService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private void unbindBeaconService(Context appContext) {
        // Unbinding is guarded by the flag, and any exception is logged and dropped, because
        // Android throws when unbinding a connection that is not bound.
        if (serviceRunning) {
            try {
                appContext.unbindService(serviceConnection);
            } catch (Exception e) {
                AdSdkLogger.logDebug("unbindBeacon: " + e.getMessage());
            }
        }
    }

    /**
     * Null counts as an empty list, which clears monitoring on a running service. With Bluetooth
     * on, regions go straight to a live service or are queued while it starts; with Bluetooth off,
     * they are only queued.
     */
    public void addNewMonitoringRegions(Context appContext, List<Region> regions) {
        if(regions == null)
            regions = new ArrayList<>();
        if(BluetoothUtils.isBluetoothOn()) {
            if(serviceRunning && serviceRef != null && serviceRef.get() != null) {
                serviceRef.get().addNewMonitoringRegions(regions);
            } else {
                pendingRegions.addAll(regions);
                startBeaconService(appContext);
            }
        } else {
            // For example, pending [A,B] with regions [B,C] becomes [A] and then [A,B,C], with no
            // duplicates and the new order kept.
            pendingRegions.removeAll(regions); //Remove if already exists and re-add, so a changed order of regions is taken over
            pendingRegions.addAll(regions);
        }
    }

    /**
     * Unregisters the Bluetooth receiver first so that no later state change restarts the service,
     * then stops it.
     */
    public void destroy(Context appContext) {
        Logger.logDebug("BeaconWrapper - destroy called!");
        if(bluetoothStateHandler.isBluetoothReceiverRegistered())
            bluetoothStateHandler.unregisterBluetoothReciver();
        stopBeacon(appContext);
    }

    private static boolean hasBluetoothPermissions(Context appContext) {
        return Utils.checkPermission(appContext, Manifest.permission.BLUETOOTH) &&
                Utils.checkPermission(appContext, Manifest.permission.BLUETOOTH_ADMIN);
    }

    private static boolean hasWakeLockPermission(Context appContext) {
        return Utils.checkPermission(appContext, Manifest.permission.WAKE_LOCK);
    }

    public boolean isServiceRunning() {
        return serviceRunning;
    }

    /**
     * Returns false when no live service is bound, even though BeaconService.canServiceQuit
     * returns true when it has no manager.
     */
    public boolean canServiceQuit() {
        return (serviceRunning && serviceRef != null && serviceRef.get() != null && serviceRef.get().canServiceQuit());
    }

    /**
     * The new value is stored for the next start intent and is pushed to the service only while it
     * is running.
     */
    public void setAppInBackground(boolean inBackground){
        appInBackground = inBackground;
        if(serviceRef != null && serviceRef.get() != null && isServiceRunning()) {
            serviceRef.get().setBackgroundMode(inBackground);
        }
    }
}
