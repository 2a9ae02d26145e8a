/*
 * Posted after the GPS rest period. Rerunning startGpsVerification builds a fresh listener with a
 * full retry count.
 */
package com.elnotec.sdk.actions.verification;

final class LocationRetryTask implements Runnable {
    final PlaceLocationListener task;

    LocationRetryTask(PlaceLocationListener task) {
        this.task = task;
    }

    @Override
    public final void run() {
        this.task.place.startGpsVerification();
    }
}
