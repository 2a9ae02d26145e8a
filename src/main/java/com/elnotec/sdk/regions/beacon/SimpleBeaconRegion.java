package com.elnotec.sdk.regions.beacon;

import com.elnotec.system.regions.BeaconRegion2;

/**
 * Beacon region identified only by a key.
 */
public final class SimpleBeaconRegion extends BeaconRegion2 {
    /**
     * Creates a Beacon Region from the given key.
     *
     * @param key region key
     */
    public SimpleBeaconRegion(String key) {
        super(key);
        // Stored uppercased like the other region ids; a null key throws.
        this.regionId = key.toUpperCase();
    }
}
