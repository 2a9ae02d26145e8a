/*
 * Runnable posted by LocationUpdateHandler after a failed location update; it resends the same
 * location and reason through the handler's LocationUpdater with the reduced retry count it was
 * given.
 */
package com.elnotec.sdk.nearby;

final class LocationRetryTask implements Runnable {
    final int retries;
    final LocationUpdateHandler updater;

    LocationRetryTask(LocationUpdateHandler updater, int retries) {
        this.updater = updater;
        this.retries = retries;
    }

    @Override
    public final void run() {
        this.updater.updater.sendLocationUpdate(this.updater.roxLocation, this.updater.reason, this.retries);
    }
}
