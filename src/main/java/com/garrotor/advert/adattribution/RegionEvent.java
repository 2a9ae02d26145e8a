package com.garrotor.advert.adattribution;

import java.util.Date;

/**
 * A beacon region event: the beacon's id and name.
 */
class RegionEvent extends GeofenceEvent {
    RegionEvent(EventType type, String id, String name) {
        this.type = type;
        this.eventTime = new Date();
        this.monitored = MonitoredType.BEACON;
        this.monitoredId = id;
        this.extName = name;
    }
}
