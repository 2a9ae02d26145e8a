/*
 * Receives location fixes for one place and turns them into GPS verification. Each fix is pushed
 * onto the place's recentLocations, and the place's confidence check is rerun. Success marks the
 * place verified, logs it and ends updates. If the retry budget runs out first, it schedules a
 * LocationRetryTask so GPS rests and then restarts, until the place's 300-second GPS window
 * expires.
 */
package com.elnotec.sdk.actions.verification;

import android.location.Location;
import android.os.Handler;

import com.elnotec.sdk.location.LocationUpdateBlock;
import com.elnotec.sdk.logging.EventLogger2;
import com.elnotec.system.logging.Log2;

import java.util.ArrayList;

final class PlaceLocationListener implements LocationUpdateBlock {
    final PlaceAction place;
    final int maxRetries = 5;
    private String message = "verification check";

    private int retriesLeft;

    PlaceLocationListener(PlaceAction place) {
        this.place = place;
        // Set to one more than maxRetries, so six fixes are taken: after the sixth applyLocation
        // the count is 0 and isFinished reports true.
        this.retriesLeft = maxRetries + 1;
    }

    @Override
    public final String getName() {
        return this.place.placeName + " " + this.message;
    }

    @Override
    public final void applyLocation(Location location) {
        this.retriesLeft--;
        boolean punchedIn = false;
        // An already verified place skips the confidence check, but the fix still counts against
        // the retries.
        if (!this.place.prereqsMet()) {
            // Add this point to the stack
            this.place.recentLocations.add(location);
            Log2.debug("LM - new GPS Location added (" + this.place.recentLocations.size() + ") total");
            // Check if confidence there
            if (this.place.isConfidenceReached()) {
                Log2.debug("LM - Inside confidence achieved! PLACE VERIFIED");
                // Signal verification
                this.place.markVerified(VerificationSource.GPS, "gps");
                // Log event
                EventLogger2.getInstance().logPlaceVerification(place, new GpsTriggerAction(place));

                // Set place punched in
                punchedIn = true;
                // Clear up some memory
                this.place.recentLocations = new ArrayList<>();
            }
        }
        if (!punchedIn) {
            Log2.debug("LM - Location did NOT verify user at " + this.place.placeName);
            if (this.noRetriesLeft() && !this.place.isGpsExpired()) {
                Log2.debug("LM - GPS resting for GPS_REST_TIME");
                // Handler() binds to the calling thread's Looper, so the retry runs on that thread
                // 20 seconds later.
                final Handler mainHandler = new Handler();
                final Runnable myRunnable = new LocationRetryTask(this);
                mainHandler.postDelayed(myRunnable, 20000);
            }
        } else {
            // Zero out retries to end location manager updates
            this.retriesLeft = 0;
        }
    }

    @Override
    public final boolean isFinished() {
        boolean noRetries = this.noRetriesLeft();
        // isGpsExpired also starts the place's GPS clock when it was never set, so this check has
        // that side effect.
        boolean gpsExpired = this.place.isGpsExpired();
        Log2.debug("LM - " + this.getName() + (noRetries || gpsExpired ? " will" : " will NOT") + " be removed");
        return noRetries || gpsExpired;
    }

    private boolean noRetriesLeft() {
        Log2.debug("LM - " + this.getName() + " has (" + this.retriesLeft + ") retries");
        return (this.retriesLeft <= 0);
    }
}
