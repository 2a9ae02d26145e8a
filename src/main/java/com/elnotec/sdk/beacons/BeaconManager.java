package com.elnotec.sdk.beacons;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elnotec.sdk.actions.ActionManager;
import com.elnotec.sdk.location.LocationManager;
import com.elnotec.sdk.location.RoxLocation;
import com.elnotec.sdk.logging.EventLogger2;
import com.elnotec.sdk.logging.LogBatch;
import com.elnotec.sdk.logging.PlaceVisit;
import com.elnotec.sdk.nearby.NearbyManager;
import com.elnotec.sdk.regions.ActionTrigger;
import com.elnotec.sdk.regions.SignalEventType;
import com.elnotec.sdk.signals.ReceiverRegistry;
import com.elnotec.sdk.signals.SignalRecord;
import com.elnotec.system.util.Clock;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Takes the readings of ranged beacons: a known beacon's reading is logged as a visit and triggers the
 * proximity actions; a beacon the service has not named yet is asked about with a nearby request.
 */
public final class BeaconManager {

    @Nullable
    public static BeaconManager instance = null;

    public static BeaconManager getInstance() {
        if (instance == null) {
            instance = new BeaconManager();
        }
        return instance;
    }

    @Nullable
    public Beacon findBeacon(String id) {
        SignalRecord record = ReceiverRegistry.getInstance().lookupSignal(id);
        return record instanceof Beacon ? (Beacon) record : null;
    }

    public void onRanged(@NonNull BeaconResult reading) {
        ReceiverRegistry registry = ReceiverRegistry.getInstance();
        SignalRecord record = registry.lookupSignal(reading);
        RoxLocation location = LocationManager.getInstance().getRoxLocation();
        if (!(record instanceof Beacon)) {
            NearbyManager.getInstance().updateForBeacons(location, new JSONArray().put(reading.toJson()));
            return;
        }
        Beacon beacon = (Beacon) record;
        beacon.reading = reading;
        if (!registry.receivers.contains(beacon)) {
            registry.receivers.add(beacon);
        }
        logVisit(reading, location);
        ActionManager.getInstance().onRegionSignal(new ActionTrigger(beacon, SignalEventType.PROXIMITY));
    }

    /** Counts the reading into the current visit at its proximity, or starts a new visit. */
    private static void logVisit(BeaconResult reading, RoxLocation location) {
        LogBatch log = EventLogger2.getInstance().getCurrentLog();
        ArrayList visits = (ArrayList) log.beacons.get(reading.getKey());
        if (visits == null) {
            visits = new ArrayList();
            log.beacons.put(reading.getKey(), visits);
        }
        PlaceVisit last = visits.isEmpty() ? null : LogBatch.lastVisit(visits);
        if (last != null && last.proximity == reading.getProximity()) {
            last.count++;
            last.endTime = Clock.now();
        } else {
            visits.add(new PlaceVisit(reading));
        }
        if (location != null) {
            log.locations.put(reading.getKey(), location);
        }
    }
}
