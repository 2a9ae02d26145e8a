package com.elnotec.sdk.regions.wifi;

import java.util.Map;

/**
 * Receives wifi events: each scan ("scanned" and "unscanned" networks) and connection changes.
 */
public interface WifiListener {
    void onWifiScanResults(Map results);

    void onWifiConnectionChanged(WifiScanResult wifi);
}
