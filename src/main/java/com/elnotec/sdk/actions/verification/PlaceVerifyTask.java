/*
 * Runs once, a second after a PlaceAction is built, and checks the place against
 * RegionReceivers.currentWifi when it is set. The match result is ignored.
 */
package com.elnotec.sdk.actions.verification;

import com.elnotec.sdk.regions.wifi.RegionReceivers;

final class PlaceVerifyTask implements Runnable {
    final PlaceAction place;

    PlaceVerifyTask(PlaceAction place) {
        this.place = place;
    }

    @Override
    public final void run() {
        PlaceAction place = this.place;
        if (RegionReceivers.currentWifi != null) {
            place.matchesWifiSignal(RegionReceivers.currentWifi);
        }
    }
}
