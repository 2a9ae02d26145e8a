package com.elnotec.sdk.logging;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elnotec.sdk.ELNOTECService;
import com.elnotec.sdk.actions.ActionJsonSource;
import com.elnotec.sdk.actions.EntryAction;
import com.elnotec.sdk.actions.ExitAction;
import com.elnotec.sdk.actions.verification.PlaceAction;
import com.elnotec.sdk.engine.Feature;
import com.elnotec.sdk.engine.FeatureSet;
import com.elnotec.sdk.location.LocationFix;
import com.elnotec.sdk.location.LocationManager;
import com.elnotec.sdk.location.RoxLocation;
import com.elnotec.sdk.messages.ROXEventInfo;
import com.elnotec.sdk.nearby.ApiClient;
import com.elnotec.sdk.regions.wifi.WifiScanResult;
import com.elnotec.system.logging.Log2;
import com.elnotec.system.regions.Region;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class EventLogger2 {

    @Nullable
    private static EventLogger2 instance = null;

    @NonNull
    HashMap pendingLogs = new HashMap();

    @Nullable
    private LogBatch currentLog = null;

    protected EventLogger2() {
    }

    public static EventLogger2 getInstance() {
        if (instance == null) {
            instance = new EventLogger2();
        }
        return instance;
    }

    public static void resetInstance() {
        instance = null;
    }

    public final LogBatch getCurrentLog() {
        if (currentLog == null) {
            currentLog = new LogBatch();
        }
        return currentLog;
    }

    public static LocationFix currentLocation() {
        LocationFix fix;
        try {
            RoxLocation roxLocation = LocationManager.getInstance().getRoxLocation();
            fix = new LocationFix(roxLocation.getLatitude(), roxLocation.getLongitude(), roxLocation.getAccuracy());
        } catch (NullPointerException exception) {
            fix = new LocationFix(0.0, 0.0, 0.0f);
        }
        return fix;
    }

    public final void logWifiConnection(WifiScanResult wifi) {
        if (!FeatureSet.getInstance().isEnabled(Feature.WIFI_CONNECTION_LOGGING_OFF)) {

            LocationFix location = EventLogger2.currentLocation();

            if (wifi.isConnected()) {
                EventLogger2.broadcastEvent(new ROXEventInfo(wifi, new EntryAction(), location));
                getCurrentLog().addWifiEvent(wifi, "connected");
            } else {
                EventLogger2.broadcastEvent(new ROXEventInfo(wifi, new ExitAction(), location));
                getCurrentLog().addWifiEvent(wifi, "disconnected");
            }

            flushLogs();
        }
    }

    public final void logWifiScan(WifiScanResult wifi, String type) {
        if (!FeatureSet.getInstance().isEnabled(Feature.WIFI_SCANNING_LOGGING_ON)) {
            Log2.debug("Will not log scanned WiFi");
        } else {
            getCurrentLog().addWifiEvent(wifi, type);
        }
    }

    public final void logRegionEnter(Region region) {
        LocationFix location = EventLogger2.currentLocation();
        getCurrentLog().addRegionEvent("enter", region);
        if (region.isAppRegion()) {
            EventLogger2.broadcastEvent(new ROXEventInfo(region, new EntryAction(), location));
        }
    }

    public final void logRegionExit(Region region) {
        LocationFix location = EventLogger2.currentLocation();
        getCurrentLog().addRegionEvent("exit", region);
        if (region.isAppRegion()) {
            EventLogger2.broadcastEvent(new ROXEventInfo(region, new ExitAction(), location));
        }
    }

    public final void logPlaceVerification(PlaceAction verification, ActionJsonSource signal) {
        LocationFix location = EventLogger2.currentLocation();
        getCurrentLog().placeVerifications.add(verification);

        if (verification.isApp()) {
            EventLogger2.broadcastEvent(new ROXEventInfo(signal, verification, location));
        }
    }

    public final void logCustomEvent(String key, Object value) {
        getCurrentLog().customEvents.add(new DataPoint(key, value));
    }

    // Queues the current batch and uploads every batch still pending
    public final void flushLogs() {
        LogBatch tempLog = currentLog;
        pendingLogs.put(UUID.randomUUID().toString(), tempLog);
        currentLog = new LogBatch();

        String key;
        LogBatch log;
        try {
            Iterator iterator = this.pendingLogs.keySet().iterator();
            while (iterator.hasNext()) {
                key = (String)iterator.next();
                log = (LogBatch)this.pendingLogs.get(key);
                ApiClient client = ApiClient.create();
                JSONObject json = new JSONObject();
                json.put("beacons", log.beaconsJson());
                json.put("region_events", log.regionEventsJson());
                json.put("wifi_events", log.wifiEventsJson());
                json.put("action_events", log.actionEventsJson());
                json.put("visit_metadata", log.customEventsJson());
                json.put("place_events", log.placeVerificationsJson());
                client.postLogs(json, new LogUploadHandler(this, key));
            }
        } catch (JSONException exception) {
            Log2.error("Error converting beacon log, json exception", exception);
        } catch (UnsupportedEncodingException exception2) {
            Log2.error("Couldn't encode json post, unsupported encoding", exception2);
        }
    }

    public static void broadcastEvent(ROXEventInfo event) {
        try {
            Intent intent = new Intent("com.elnotec.sdk.elnotec_event");
            intent.setPackage(ELNOTECService.appContext.getPackageName());
            intent.putExtra("rox_event_data", event);
            ELNOTECService.appContext.sendBroadcast(intent);
        } catch (NullPointerException exception) {
            Log2.debug("Attempt to broadcast but had no context");
        }
    }
}
