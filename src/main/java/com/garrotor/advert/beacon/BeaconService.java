/*
 * Runs beacon-region monitoring as an Android service around a BeaconManager held by weak
 * reference. A client binds through LocalBinder, passes a manager to setBeaconManager, then sends
 * region lists to addNewMonitoringRegions. If the manager has no bound consumer yet, the regions
 * wait in pendingRegions while the manager binds; onBeaconServiceConnect then submits them and
 * installs a MonitorNotifier. The notifier reports enter and exit events and keeps enteredRegions
 * up to date, and addNewMonitoringRegions uses that list to report exits for regions dropped from
 * a new list. onDestroy stops all monitoring and unbinds.
 */
package com.garrotor.advert.beacon;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.garrotor.advert.AdSdkLogger;
import com.garrotor.advert.adattribution.BeaconRegion;
import com.garrotor.advert.adattribution.IBeaconEventHandler;
import com.garrotor.advert.internal.Logger;
import com.garrotor.advert.internal.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.Region;

public class BeaconService extends Service implements BeaconConsumer {

    /**
     * These four timings are applied in setBeaconManager, in the milliseconds BeaconManager
     * expects: foreground scans last 1000 ms with 5000 ms between them, and background scans last
     * 1000 ms with 15000 ms between them.
     */
    private static final int BACKGROUND_SCAN_PERIOD = 1000;
    private static final int FOREGROUND_BETWEEN_SCAN_PERIOD = 5000;
    private static final int FOREGROUND_SCAN_PERIOD = 1000;
    private static final int BACKGROUND_BETWEEN_SCAN_PERIOD = 15000;

    public static final String PROPERTY_IS_BACKGROUND = "IS_BACKGROUND";
    private static final String TAG = BeaconService.class.getSimpleName();

    /**
     * The service does not keep the manager alive, so get() can return null at any time; every use
     * goes through hasManager first.
     */
    WeakReference<BeaconManager> beaconManager;
    /**
     * Set from the start intent in onStartCommand, but it reaches the manager only when
     * setBeaconManager runs; later changes go through setBackgroundMode instead.
     */
    private boolean background = false;
    IBinder binder = new LocalBinder();
    /**
     * Regions reported as entered and not yet exited; addNewMonitoringRegions uses this list to
     * report exits for regions that are no longer listed.
     */
    private final List<Region> enteredRegions = new ArrayList<>();
    /**
     * Regions received while no consumer was bound to the manager; onBeaconServiceConnect submits
     * them and then clears the list.
     */
    private final List<Region> pendingRegions = new ArrayList<>();

    public static final String I_BEACON_NAME = "iBeacon";

    /**
     * Returned by onBind so that a client in the same process can cast the IBinder and call this
     * service instance directly.
     */
    public class LocalBinder extends Binder {
        public BeaconService getInstance() {
            return BeaconService.this;
        }
    }

    /**
     * Each layout is given to its own BeaconParser so the manager recognises both beacon formats.
     */
    private static final String IBEACON_LAYOUT = "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24";
    private static final String ALTBEACON_LAYOUT = "m:2-3=beac,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25";

    /**
     * Configures the mode, the scan timings and two parsers before storing the manager; every call
     * appends two more parsers to the manager's parser list.
     */
    public void setBeaconManager(final BeaconManager beaconManagerCreate) {
        beaconManagerCreate.setBackgroundMode(background);
        beaconManagerCreate.setBackgroundScanPeriod(BACKGROUND_SCAN_PERIOD);
        beaconManagerCreate.setBackgroundBetweenScanPeriod(BACKGROUND_BETWEEN_SCAN_PERIOD);
        beaconManagerCreate.setForegroundBetweenScanPeriod(FOREGROUND_BETWEEN_SCAN_PERIOD);
        beaconManagerCreate.setForegroundScanPeriod(FOREGROUND_SCAN_PERIOD);
        beaconManagerCreate.getBeaconParsers().add(new BeaconParser().setBeaconLayout(IBEACON_LAYOUT));
        beaconManagerCreate.getBeaconParsers().add(new BeaconParser()
                .setBeaconLayout(ALTBEACON_LAYOUT));
        beaconManager = new WeakReference<>(beaconManagerCreate);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.logDebug(TAG, "BeaconService started!");
        // The extra is read only when present; otherwise background keeps its earlier value, which
        // is false for a new instance.
        if(intent != null && intent.getExtras() != null && intent.getExtras().containsKey(PROPERTY_IS_BACKGROUND))
            background = intent.getExtras().getBoolean(PROPERTY_IS_BACKGROUND);

        // We don't want this service to continue running if it is killed
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Logger.logDebug(TAG, "BeaconService created");
    }

    private boolean hasManager() {
        return beaconManager != null && beaconManager.get() != null;
    }

    /**
     * Binding is what later makes the manager call onBeaconServiceConnect; the isBound check stops
     * this consumer from binding twice.
     */
    private void bindManager() {
        if(hasManager() && !beaconManager.get().isBound(this))
            beaconManager.get().bind(this);
    }

    /**
     * Each region is stopped inside its own try, so one failure does not leave the remaining
     * regions monitored; unbinding comes last and only if still bound.
     */
    private void stopMonitoringAndUnbind() {
        if(hasManager()) {
            BeaconManager manager = beaconManager.get();
            for (Region region : manager.getMonitoredRegions()) {
                try {
                    manager.stopMonitoringBeaconsInRegion(region);
                } catch (Exception e) {
                    AdSdkLogger.logDebug("BeaconService, e: " + e.getMessage());
                }
            }

            if(manager.isBound(this))
                manager.unbind(this);
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.logDebug(TAG, "BeaconService unbound");
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        Logger.logDebug(TAG, "BeaconService destroyed");

        // This runs before the reference is cleared, because stopMonitoringAndUnbind reaches the
        // manager only through that reference.
        stopMonitoringAndUnbind();

        if(beaconManager != null) {
            beaconManager.clear();
            beaconManager = null;
        }

        super.onDestroy();
    }

    @Override
    public void onBeaconServiceConnect() {
        Logger.logDebug(TAG, "BEACON SERVICE CONNECTED");
        //Add all pending regions to monitor
        if(!pendingRegions.isEmpty()) {
            // The queued regions go through the same diff logic as a direct update; the queue is
            // cleared only after that call returns.
            addNewMonitoringRegions(pendingRegions);
            pendingRegions.clear();
        }

        if(hasManager()) {
            beaconManager.get().setMonitorNotifier(new MonitorNotifier() {
                @Override
                public void didEnterRegion(Region region) {
                    Logger.logDebug(TAG, "Visit Info: Enter: " + region.getId1().toString() + "; " + region.getId1() + "; " + region.getId2() + ", at: " + new Date());
                    // Reports the entry with the region's first identifier and the fixed type
                    // name, then records the region so that a later list update can report its
                    // exit.
                    IBeaconEventHandler.reportEnterEvent(getApplicationContext(), region.getId1().toString(), I_BEACON_NAME);
                    enteredRegions.add(region);
                }

                @Override
                public void didExitRegion(Region region) {
                    Logger.logDebug(TAG, "Visit Info: Exit: " + region.getId1().toString() + "; " + region.getId1() + "; " + region.getId2() + ", at: " + new Date());
                    IBeaconEventHandler.reportExitEvent(getApplicationContext(), region.getId1().toString(), I_BEACON_NAME);
                    // remove drops only one matching entry, so a region that was entered twice
                    // stays listed once.
                    enteredRegions.remove(region);
                }

                @Override
                public void didDetermineStateForRegion(int i, Region region) {
                    // For now nothing
                }
            });
        }
    }

    /**
     * Diffs the new list against current state. For example, with entered {A,B}, monitored {A,B}
     * and a new list [B,C]: an exit is reported for A, enteredRegions becomes {B}, A stops being
     * monitored and C starts. An empty list stops all monitoring and reports exits for every
     * entered region.
     */
    public void addNewMonitoringRegions(List<Region> regions) {
        if(!enteredRegions.isEmpty()) {
            for(Region region : enteredRegions) {
                if(!regions.contains(region)) {
                    Logger.logDebug(TAG, "Visit Info: Exit: " + region.getId1().toString() + "; " + region.getId1() + "; " + region.getId2() + ", at: " + new Date());
                    IBeaconEventHandler.reportExitEvent(getApplicationContext(), region.getId1().toString(), I_BEACON_NAME);
                }
            }
            // Keeps only the entered regions that are still listed, so a region dropped now is not
            // reported again by the next update.
            enteredRegions.retainAll(regions);
        }

        if(hasManager()) {
            BeaconManager manager = beaconManager.get();
            // With no consumer bound, the regions are queued and a bind is started; monitoring
            // begins once onBeaconServiceConnect runs.
            if(!manager.isAnyConsumerBound()) {
                //Cumulate regions and wait until service is connected before monitoring is done
                pendingRegions.addAll(regions);
                bindManager();
            } else {
                Logger.logDebug(TAG, "Adding regions to monitor");

                //Stop monitoring for regions that are no longer listed
                for (Region region : manager.getMonitoredRegions()) {
                    if (!regions.contains(region)) {
                        try {
                            manager.stopMonitoringBeaconsInRegion(region);
                        } catch (Exception e) {
                            AdSdkLogger.logDebug("BeaconService, e: " + e.getMessage());
                        }
                    }
                }

                //Start monitoring on new regions
                for (Region region : regions) {
                    // Regions that are already monitored are skipped rather than restarted;
                    // equality between regions is decided by the library's Region class.
                    if (!manager.getMonitoredRegions().contains(region)) {
                        try {
                            manager.startMonitoringBeaconsInRegion(region);
                        } catch (Exception e) {
                            AdSdkLogger.logDebug("BeaconService, e: " + e.getMessage());
                        }
                    }
                }
           }
        }
    }

    /**
     * Builds library Regions from config objects. Null input gives an empty list. Items that are
     * not BeaconRegion are skipped silently, and items with an unparsable GUID or an empty id are
     * skipped with a warning.
     */
    public static List<Region> convert(final List<?> objects) {

        List<Region> regions;

        if (objects == null) {
            Logger.logDebug(TAG, "Null passed for conversion");
            regions = new ArrayList<>();
        } else {
            regions = new ArrayList<>();
            for (Object regionObj : objects) {
                if (regionObj instanceof BeaconRegion) {
                    BeaconRegion region = (BeaconRegion)regionObj;
                    Identifier identifier = null;
                    try {
                        identifier = Identifier.parse(region.getGuid());
                    } catch (Exception e) {
                        Logger.logDebug("iBeacon identifier not valid!!!");
                    }

                    // The region needs both a parsed GUID and a non-empty id. Major and minor are
                    // parsed from their decimal text, so id "store" with major 5 and minor 7
                    // becomes Region("store", guid, 5, 7).
                    if (identifier != null && !Utils.isNullOrEmpty(region.getId()))
                        regions.add(new Region(region.getId(), identifier, Identifier.parse(String.valueOf(region.getMajorNumber())), Identifier.parse(String.valueOf(region.getMinorNumber()))));
                    else
                        Logger.logWarning("Invalid iBeacon configuration.");
                }
            }
        }

        return regions;
    }

    /**
     * Returns true when no manager is held, when this service is not bound to the manager, or when
     * no regions are being monitored.
     */
    public boolean canServiceQuit() {
        boolean canQuit = true;
        if(hasManager()) {
            BeaconManager manager = beaconManager.get();
            return !manager.isBound(this) || manager.getMonitoredRegions().isEmpty();
        }

        return canQuit;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.logDebug(TAG, "BeaconService bound");
        return binder;
    }

    public List<Region> getMonitoredRegions() {
        // Returns the manager's monitored regions, or a new empty list when no manager is held.
        return hasManager() ? (List) beaconManager.get().getMonitoredRegions() : new ArrayList<Region>();
    }

    /**
     * Does nothing without a manager, and it does not update the background field read by
     * setBeaconManager.
     */
    public void setBackgroundMode(boolean onOff){
        if(hasManager()) {
            beaconManager.get().setBackgroundMode(onOff);
            Logger.logDebug("BEACON SERVICE BACKGROUND: " + onOff);
        }
    }
}
