package com.elnotec.sdk.beacons;

import android.support.annotation.NonNull;

import com.elnotec.sdk.signals.SignalSource;
import com.elnotec.system.core.Proximity;
import com.elnotec.system.logging.Log2;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * One reading of an iBeacon: its identity, the signal strength received and the strength it sends at one metre.
 */
public final class BeaconResult implements SignalSource {

    public final String uuid;
    public final int major;
    public final int minor;
    public final int rssi;
    public final int txPower;

    public BeaconResult(String uuid, int major, int minor, int rssi, int txPower) {
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.rssi = rssi;
        this.txPower = txPower;
    }

    /**
     * Estimated distance in metres (free-space path loss), or -1 when nothing was received.
     */
    public double getDistance() {
        if (rssi == 0) {
            return -1;
        }
        return Math.pow(10, (txPower - rssi) / 20.0);
    }

    public Proximity getProximity() {
        double distance = getDistance();
        if (distance < 0) {
            return Proximity.UNKNOWN;
        } else if (distance < 0.5) {
            return Proximity.IMMEDIATE;
        } else if (distance < 3.0) {
            return Proximity.NEAR;
        }
        return Proximity.FAR;
    }

    @Override
    @NonNull
    public String getKey() {
        return (major + "_" + minor + "_" + uuid).toUpperCase();
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("uuid", uuid);
            json.put("major", major);
            json.put("minor", minor);
            json.put("rssi", rssi);
            json.put("proximity", getProximity().name().toLowerCase(Locale.ROOT));
        } catch (JSONException e) {
            Log2.d("JSON Exception creating beacon reading");
        }
        return json;
    }
}
