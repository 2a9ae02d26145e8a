/*
 * Action that fires when a beacon is read at or within a configured proximity. The constructor
 * maps the JSON "event" string to a Proximity. isInRegion accepts only PROXIMITY events.
 * isAllowedFor then checks the valid times, looks for the beacon among signalIds and compares the
 * two proximities by enum ordinal.
 */
package com.elnotec.sdk.actions;

import android.support.annotation.NonNull;

import com.elnotec.sdk.beacons.Beacon;
import com.elnotec.sdk.regions.ActionTrigger;
import com.elnotec.sdk.regions.SignalEventType;
import com.elnotec.system.core.Proximity;
import com.elnotec.system.logging.Log2;

import org.json.JSONException;
import org.json.JSONObject;

public final class ProximityAction extends Action {
    /**
     * Which proximity the user must be (far, near, immediate)
     */
    private Proximity proximity;

    /**
     * Create proximity action from JSON
     * @param json : proximity action json
     * @throws JSONException
     */
    public ProximityAction(@NonNull final JSONObject json) throws JSONException {
        super(json);

        // Matching ignores case. Any other string, such as "close", leaves proximity UNKNOWN, and
        // isAllowedFor never lets UNKNOWN fire.
        final String event = json.getString("event");
        if (event.equalsIgnoreCase("far")) {
            proximity = Proximity.FAR;
        } else if (event.equalsIgnoreCase("near")) {
            proximity = Proximity.NEAR;
        } else if (event.equalsIgnoreCase("immediate")) {
            proximity = Proximity.IMMEDIATE;
        } else {
            proximity = Proximity.UNKNOWN;
        }
    }

    @Override
    public final boolean isInRegion(ActionTrigger trigger) {
        return (trigger.eventType == SignalEventType.PROXIMITY);
    }

    @Override
    public final boolean isAllowedFor(@NonNull ActionTrigger trigger) {
        // Only beacon origins are handled; every other origin type falls through to false.
        switch (trigger.action.getOriginType()) {
            case BEACON:
                final Beacon beacon = (Beacon) trigger.action;
                Log2.debug("Proximity Action " + this.message);
                boolean validTimes = super.isWithinValidTimes();
                if (!validTimes) return false;
                // Stops at the first signal id equal to the beacon id, whether or not its
                // proximity passes, so later duplicate ids are never checked.
                for (Object signalId : this.signalIds) {
                    if (signalId.equals(beacon.id)) {
                        Log2.debug("   matches beacon " + signalId);
                        // Fires when the configured proximity's ordinal is at least the reading's
                        // ordinal, so the declaration order of Proximity decides which readings
                        // qualify.
                        if (proximity != Proximity.UNKNOWN &&
                                proximity.ordinal() >= beacon.reading.getProximity().ordinal()) {
                            Log2.debug("   proximity value " + proximity + " matches current proximity " +
                                    beacon.reading.getProximity() + ", should fire");
                            return true;
                        }
                        Log2.debug("   proximity value " + proximity + " doesn't match current proximity " +
                                beacon.reading.getProximity());
                        return false;
                    }
                }
                Log2.debug("   doesn't match any beacons");
                return false;
        }
        return false;
    }

    @Override
    public final boolean canFire() {
        return true;
    }
}
