/*
 * Keeps one listener that turns beacon region events into logged events and region actions.
 * Building the listener adds it to RegionManager's beaconListeners. The static start methods hand
 * named or beacon regions from RegionManager to RangingManager, and catch and log any failure. On
 * entry or exit of a BeaconRegion, the matching SignalRecord is looked up in ReceiverRegistry and
 * passed to ActionManager inside an ActionTrigger marked ENTRY or EXIT. Entry also switches
 * ranging mode on, and leaving every region sets a reset flag on the shared ConnectivityReceiver.
 */
package com.elnotec.sdk.regions.beacon;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elnotec.sdk.actions.ActionManager;
import com.elnotec.sdk.logging.EventLogger2;
import com.elnotec.sdk.regions.RegionManager;
import com.elnotec.sdk.regions.ActionTrigger;
import com.elnotec.sdk.regions.SignalEventType;
import com.elnotec.sdk.signals.ConnectivityReceiver;
import com.elnotec.sdk.signals.ReceiverRegistry;
import com.elnotec.sdk.signals.SignalRecord;
import com.elnotec.system.bluetooth.BluetoothScanner;
import com.elnotec.system.logging.Log2;
import com.elnotec.system.regions.BeaconRegion2;
import com.elnotec.system.regions.RangingManager;
import com.elnotec.system.regions.Region;

import java.util.List;

/**
 * This is the entry point to start beacon region monitoring and to receive beacon region events.
 */
public final class BeaconRegionListener implements BeaconRegionHandler {

    /**
     * Created on the first getInstance call and cleared again by resetInstance.
     */
    @Nullable
    private static BeaconRegionListener instance = null;

    @Nullable
    private ConnectivityReceiver beaconCache = null;

    // Singleton access

    protected BeaconRegionListener() {
        // Each construction adds another entry to beaconListeners, so calling resetInstance and
        // then getInstance registers a second listener while the first stays in the list.
        RegionManager.getInstance().beaconListeners.add(this);
    }

    public static BeaconRegionListener getInstance() {
        if (instance == null) {
            instance = new BeaconRegionListener();
        }

        return instance;
    }

    /**
     * Only the static reference is dropped, and the next getInstance builds and registers a fresh
     * listener.
     */
    public static void resetInstance() {
        instance = null;
    }

    public static void startBeaconMonitoring() {
        // A failure at any step lands in the catch, so regions added before it stay added and the
        // scanner may never start.
        try {
            RangingManager manager = RangingManager.getInstance();
            // Start monitoring for Named Regions
            for (final Region region : (List<Region>) RegionManager.getInstance().getNamedRegions()) {
                manager.addRegion(region);
            }
            // initialize and enable bluetooth scanner
            BluetoothScanner.enable();
            // Scanning starts only after every named region has been handed to the manager and the
            // scanner has been enabled.
            BluetoothScanner.startScanning();
        } catch (Exception e) {
            Log2.e("Cannot start monitoring for elnotec beacon, bluetooth not available");
        }
    }

    /**
     * Unlike startBeaconMonitoring, this adds only beacon regions and neither enables nor starts
     * the Bluetooth scanner.
     */
    public static void startBeaconRegionMonitoring() {
        try {
            RangingManager manager = RangingManager.getInstance();
            // Start monitoring for Beacon Regions
            for (final Region region : (List<Region>) RegionManager.getInstance().getBeaconRegions()) {
                manager.addRegion(region);
            }
        } catch (Exception e) {
            Log2.e("Cannot start monitoring for beacon regions, bluetooth not available");
        }
    }

    // Region Event Handlers

    // onRegionEntered can be called for NamedRegion and BeaconRegion so we must take care to decipher each case
    @Override
    public final void onRegionEntered(@NonNull final BeaconRegion2 region) {
        // Every BeaconRegion2 is logged, but only BeaconRegion instances produce an action. A
        // SimpleBeaconRegion, for example, is only logged, and it still triggers ranging mode.
        Log2.d("Entered region: " + region.regionId);
        EventLogger2.getInstance().logRegionEnter(region);
        if (region instanceof BeaconRegion) {
            BeaconRegion roxRegion = (BeaconRegion) region;
            // The lookup is keyed by the region object itself, while BeaconRegion.toJson looks up
            // by its regionKey string.
            final SignalRecord roxRecord = ReceiverRegistry.getInstance().lookupSignal(roxRegion);
            ActionManager.getInstance().onRegionSignal(new ActionTrigger(roxRecord, SignalEventType.ENTRY));
        }
        // Put ranging manager into ranging mode.
        try {
            // The returned instance is discarded, and getInstance runs only before the static
            // startRangingMode call.
            RangingManager.getInstance();
            RangingManager.startRangingMode();
        } catch (Exception e) {
            Log2.e("Couldn't start ranging mode, bluetooth not available");
        }
    }

    /**
     * Exit mirrors entry with an EXIT trigger but leaves ranging mode as it is.
     */
    @Override
    public final void onRegionExited(@NonNull final BeaconRegion2 region) {
        Log2.d("Exited region: " + region.regionId);
        EventLogger2.getInstance().logRegionExit(region);
        if (region instanceof BeaconRegion) {
            BeaconRegion roxRegion = (BeaconRegion) region;
            final SignalRecord roxRecord = ReceiverRegistry.getInstance().lookupSignal(roxRegion);
            ActionManager.getInstance().onRegionSignal(new ActionTrigger(roxRecord, SignalEventType.EXIT));
        }
    }


    @Override
    public final void onAllRegionsExited() {
        // The local beaconCache hides the field of the same name, which stays null. Only the
        // resetRequested flag is set here.
        Log2.d("Exited all beacon regions, resetting ranging manager");
        // Flag the beacon cache for a reset
        ConnectivityReceiver beaconCache = ConnectivityReceiver.getInstance();
        beaconCache.resetRequested = true;
    }
}
