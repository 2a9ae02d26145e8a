/*
 * Runnable posted after a failed nearby request. It calls callNearby again with the stored
 * location, beacons, reason and reduced retry count, so the cache and throttle checks run again.
 */
package com.elnotec.sdk.nearby;

final class NearbyRetryTask implements Runnable {
    final int retries;
    final NearbyResponseHandler handler;

    NearbyRetryTask(NearbyResponseHandler handler, int retries) {
        this.handler = handler;
        this.retries = retries;
    }

    @Override
    public final void run() {
        this.handler.manager.callNearby(this.handler.roxLocation, this.handler.beacons, this.handler.reason, this.retries);
    }
}
