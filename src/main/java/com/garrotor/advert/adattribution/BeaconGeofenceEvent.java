/*
 * Builds a beacon monitoring event stamped with the current time, keyed by the beacon guid, with
 * source "swirl", its rssi and fixed coordinates.
 */
package com.garrotor.advert.adattribution;

import java.util.Date;

class BeaconGeofenceEvent extends GeofenceEvent {

	public BeaconGeofenceEvent(EventType type, String guid, String rssi) {
		this.type = type;
		this.eventTime = new Date();
		this.monitored = MonitoredType.BEACON;
		this.monitoredId = guid;
		this.extSource = "swirl";
		this.extId = null;
		this.extName = null;
		this.latitude = -999;
		this.longitude = -999;
		this.rssi = rssi;
	}

}
