/*
 * Periodic task that reports beacon region exits to the region manager's beacon listeners and then
 * reschedules itself through RegionManager.scheduleExitCheck, forming a ten-second loop. After any
 * reported exit it persists region states. If, in addition, every named region is outside, it also
 * sends onAllRegionsExited and refreshes logging.
 */
package com.elnotec.sdk.regions;

import com.elnotec.sdk.regions.beacon.BeaconRegionHandler;
import com.elnotec.sdk.regions.beacon.SimpleBeaconRegion;
import com.elnotec.system.clock.AppClock;
import com.elnotec.system.logging.Log2;
import com.elnotec.system.regions.BeaconRegion2;
import com.elnotec.system.regions.Region;
import com.elnotec.system.regions.RegionState;
import com.elnotec.system.regions.RegionStatus;

import java.util.Iterator;

final class ExitCheckTask implements Runnable {
    final RegionManager manager;

    ExitCheckTask(RegionManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        // The check body runs only while fewer than 25 whole seconds have passed since
        // AppClock.startMillis. For example, 24,999 ms gives 24 and runs, while 30,000 ms gives 30
        // and is skipped; either way the task still reschedules below.
        if (Long.valueOf((System.currentTimeMillis() - AppClock.startMillis) / 1000L) < 25L) {
            Log2.verbose("Running exit check");
            boolean someRegionWasOutside = false;
            Iterator i = this.manager.regionsByName.values().iterator();

            while (i.hasNext()) {
                Region region = (Region) i.next();
                if (region instanceof BeaconRegion2) {
                    if (RegionStatus.ENTERED == ((BeaconRegion2) region).getStatus()) {
                        Iterator listenersIterator = this.manager.beaconListeners.iterator();

                        while (listenersIterator.hasNext()) {
                            BeaconRegionHandler listener = (BeaconRegionHandler) listenersIterator.next();
                            listener.onRegionExited((BeaconRegion2) region);
                        }

                        someRegionWasOutside = true;
                    }
                }
            }

            if (someRegionWasOutside) {
                // Starts true, so when there are no named regions at all the all-exited
                // notification still fires.
                boolean allRegionsOutside = true;
                Iterator namedRegions = this.manager.getNamedRegions().iterator();

                while (namedRegions.hasNext()) {
                    SimpleBeaconRegion namedRegion = (SimpleBeaconRegion) namedRegions.next();
                    if (namedRegion.state != RegionState.OUTSIDE) {
                        allRegionsOutside = false;
                        break;
                    }
                }

                Iterator listenersIterator1;
                if (allRegionsOutside) {
                    listenersIterator1 = this.manager.beaconListeners.iterator();

                    while (listenersIterator1.hasNext()) {
                        BeaconRegionHandler listener = (BeaconRegionHandler) listenersIterator1.next();
                        listener.onAllRegionsExited();
                    }

                    RegionManager.updateLocationService();
                }

                this.manager.persistRegions();
            }
        }

        // Runs on every pass, including skipped ones, so nothing inside this task ends the
        // ten-second loop.
        this.manager.scheduleExitCheck();
    }
}
