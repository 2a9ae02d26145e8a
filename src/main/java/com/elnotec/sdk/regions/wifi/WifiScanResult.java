package com.elnotec.sdk.regions.wifi;

import android.location.Location;
import android.support.annotation.NonNull;

import com.elnotec.sdk.actions.ActionJsonSource;
import com.elnotec.sdk.actions.ActionTrigger;
import com.elnotec.sdk.actions.SignalAction;
import com.elnotec.sdk.location.LocationManager;
import com.elnotec.sdk.location.RoxLocation;
import com.elnotec.sdk.regions.SignalOriginType;
import com.elnotec.system.logging.Log2;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A wifi network seen in a scan or connected to, with where the device was at the time.
 */
public final class WifiScanResult implements SignalAction, ActionJsonSource {

    public final String ssid;
    public final String bssid;
    public final int rssi;
    /** When it was seen, in milliseconds. */
    public final long timestamp;
    public final int scanCount;
    public final RoxLocation location;
    public final UUID correlationId;
    private final boolean connected;

    public WifiScanResult(String ssid, String bssid, int rssi, int scanCount, boolean connected) {
        this.ssid = ssid == null ? "" : ssid.replace("\"", "");
        this.bssid = bssid;
        this.rssi = rssi;
        this.scanCount = scanCount;
        this.connected = connected;
        this.timestamp = System.currentTimeMillis();
        RoxLocation known = LocationManager.getInstance().getRoxLocation();
        this.location = known != null ? known : new RoxLocation(new Location("none"));
        this.correlationId = location.correlationId;
    }

    public boolean isConnected() {
        return connected;
    }

    @Override
    public SignalOriginType getOriginType() {
        return SignalOriginType.WIFI;
    }

    @Override
    public ActionTrigger getTrigger() {
        return new ActionTrigger(ssid.toUpperCase(), "wifi");
    }

    @Override
    @NonNull
    public JSONObject getActionJson() {
        return toJson();
    }

    @Override
    @NonNull
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("id", ssid.toUpperCase());
            json.putOpt("name", ssid);
            json.putOpt("bssid", bssid);
            json.putOpt("origin_type", "wifi");
        } catch (JSONException e) {
            Log2.d("JSON Exception creating public wifi");
        }
        return json;
    }
}
