package com.elnotec.sdk.regions.beacon;

import android.support.annotation.NonNull;

import com.elnotec.sdk.signals.ReceiverRegistry;
import com.elnotec.sdk.signals.SignalRecord;
import com.elnotec.sdk.signals.SignalSource;
import com.elnotec.system.regions.BeaconRegion2;

import org.json.JSONObject;

/**
 * Special Region model object that represents a Bluetooth LE beacon region determined by
 * proximity UUID, major, and minor values.
 */
public final class BeaconRegion extends BeaconRegion2 implements SignalSource {
    /**
     * Lazily built key of this region.
     */
    private String cachedId;
    public String regionKey;

    /**
     * Creates a new Beacon Region object using integer major and minor values.
     */
    public BeaconRegion(String proximityUuid, int major, int minor, String name, boolean encapsulated) {
        super(proximityUuid, major, minor, encapsulated);
        // The name is stored uppercased as both region id and registry lookup key, so registry
        // keys must be uppercase to match. A null name throws here.
        this.regionId = name.toUpperCase();
        regionKey = name.toUpperCase();
    }

    // signal source implementation methods

    @Override
    @NonNull
    public String getKey() {
        // Built once from major, minor and UUID, e.g. 1_2_abc; the uppercase form, 1_2_ABC, is
        // produced again on every call.
        if (cachedId == null) {
            cachedId = major + "_" + minor + "_" + proximityUuid;
        }
        return cachedId.toUpperCase();
    }

    @Override
    public JSONObject toJson() {
        // Test for specific signal source
        final SignalRecord record = ReceiverRegistry.getInstance().lookupSignal(this.regionKey);
        // With no registry record for regionKey, the base region JSON is used.
        if (record != null) {
            return record.toJson();
        } else {
            return super.toJson();
        }
    }
}
