package com.elnotec.sdk.regions.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.elnotec.sdk.ELNOTECService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Watches wifi: the network the device connects to and leaves (primary receiver) and the networks each scan
 * finds (secondary receiver), and tells the listeners.
 */
public final class RegionReceivers {

    /** A network missing from a scan is reported "unscanned" if it was scanned this recently. */
    static final long RECENT_MILLIS = 600000L;

    public static WifiScanResult currentWifi;
    public static WifiScanResult previousWifi;

    /** The {@link WifiListener}s. */
    public List listeners = new ArrayList();
    public BroadcastReceiver primaryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onNetworkState((NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO));
        }
    };
    public BroadcastReceiver secondaryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onScan();
        }
    };
    /** What the listeners get for a scan: "scanned" and "unscanned" networks. */
    public Map actionMap = new HashMap();
    /** Every network scanned so far, by BSSID. */
    public Map triggerMap = new HashMap();
    /** The networks of the latest scan. */
    public List actionList = new ArrayList();
    /** When each BSSID was last scanned. */
    public Map timestampMap = new HashMap();

    public void start() {
        ELNOTECService.appContext.registerReceiver(primaryReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        ELNOTECService.appContext.registerReceiver(secondaryReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    }

    private static WifiManager wifiManager() {
        return (WifiManager) ELNOTECService.appContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    void onNetworkState(NetworkInfo info) {
        WifiScanResult changed;
        if (info != null && info.isConnected()) {
            WifiInfo connection = wifiManager().getConnectionInfo();
            if (connection == null || (currentWifi != null && currentWifi.bssid != null && currentWifi.bssid.equals(connection.getBSSID()))) {
                return;
            }
            changed = new WifiScanResult(connection.getSSID(), connection.getBSSID(), connection.getRssi(), 0, true);
            previousWifi = currentWifi;
            currentWifi = changed;
        } else if (currentWifi != null) {
            changed = new WifiScanResult(currentWifi.ssid, currentWifi.bssid, currentWifi.rssi, 0, false);
            previousWifi = currentWifi;
            currentWifi = null;
        } else {
            return;
        }
        for (Object listener : new ArrayList(listeners)) {
            ((WifiListener) listener).onWifiConnectionChanged(changed);
        }
    }

    void onScan() {
        long now = System.currentTimeMillis();
        actionList = new ArrayList();
        for (ScanResult result : wifiManager().getScanResults()) {
            WifiScanResult previous = (WifiScanResult) triggerMap.get(result.BSSID);
            WifiScanResult wifi = new WifiScanResult(result.SSID, result.BSSID, result.level,
                    previous == null ? 1 : previous.scanCount + 1, false);
            actionList.add(wifi);
            triggerMap.put(result.BSSID, wifi);
            timestampMap.put(result.BSSID, now);
        }
        List unscanned = new ArrayList();
        for (Object bssid : triggerMap.keySet()) {
            long lastScanned = (Long) timestampMap.get(bssid);
            if (lastScanned < now && now - lastScanned < RECENT_MILLIS) {
                unscanned.add(triggerMap.get(bssid));
            }
        }
        actionMap = new HashMap();
        actionMap.put("scanned", actionList);
        actionMap.put("unscanned", unscanned);
        for (Object listener : new ArrayList(listeners)) {
            ((WifiListener) listener).onWifiScanResults(actionMap);
        }
    }
}
