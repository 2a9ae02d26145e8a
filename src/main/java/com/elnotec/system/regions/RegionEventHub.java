package com.elnotec.system.regions;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands the region events of the geofence receiver and the beacon ranging to the listeners registered here.
 */
public final class RegionEventHub {

    public static RegionEventHub instance;

    /** The {@link com.elnotec.system.listeners.RegionListener}s. */
    public List listeners = new ArrayList();

    public static RegionEventHub getInstance() {
        if (instance == null) {
            instance = new RegionEventHub();
        }
        return instance;
    }
}
