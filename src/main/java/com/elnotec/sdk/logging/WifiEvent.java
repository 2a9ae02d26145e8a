package com.elnotec.sdk.logging;

import com.elnotec.sdk.regions.wifi.WifiScanResult;

import org.json.JSONException;
import org.json.JSONObject;

public final class WifiEvent extends LoggedEvent {

    public WifiScanResult wifiScan;

    public WifiEvent(WifiScanResult wifiScanResult, String type) {
        this.wifiScan = wifiScanResult;
        this.type = type;
        // scan time is in milliseconds, logged timestamps are in seconds
        this.timestamp = wifiScan.timestamp / 1000.0;
    }

    public final JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();

        json.put("type", this.type);
        json.put("ts", this.timestamp);
        json.put("bssid", this.wifiScan.bssid);
        json.put("ssid", this.wifiScan.ssid);
        json.put("rssi", this.wifiScan.rssi);
        json.put("correlation_id", this.wifiScan.correlationId);
        json.put("scan_count", this.wifiScan.scanCount);
        json.put("is_app", true);
        return json;
    }
}
