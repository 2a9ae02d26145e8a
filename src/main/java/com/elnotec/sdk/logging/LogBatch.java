package com.elnotec.sdk.logging;

import android.support.annotation.NonNull;

import com.elnotec.sdk.actions.ActionTrigger;
import com.elnotec.sdk.actions.verification.PlaceAction;
import com.elnotec.sdk.location.RoxLocation;
import com.elnotec.sdk.regions.wifi.WifiScanResult;
import com.elnotec.system.logging.Log2;
import com.elnotec.system.regions.Region;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LogBatch {

    @NonNull
    public HashMap beacons = new HashMap();
    @NonNull
    public HashMap locations = new HashMap();

    @NonNull
    private List regionEvents = new ArrayList<RegionEvent>();
    @NonNull
    private List wifiEvents = new ArrayList<WifiEvent>();
    @NonNull
    private List actionEvents = new ArrayList<ActionEvent>();
    @NonNull
    List placeVerifications = new ArrayList<PlaceAction>();

    @NonNull
    List customEvents = new ArrayList<DataPoint>();

    private boolean expired = false;

    private long createdAt = System.currentTimeMillis();

    public static PlaceVisit lastVisit(@NonNull List list) {
        return (PlaceVisit)list.get(list.size() - 1);
    }

    public LogBatch() {
    }

    public final void addRegionEvent(String type, Region region) {
        regionEvents.add(new RegionEvent(type, region));
    }

    public final void addWifiEvent(WifiScanResult wifi, String type) {
        Log2.debug("Added WiFi event: " + type);
        wifiEvents.add(new WifiEvent(wifi, type));
    }

    public final void addActionEvent(String type, String actionId, String correlationId, ActionTrigger trigger, boolean isApp) {
        actionEvents.add(new ActionEvent(type, actionId, correlationId, trigger, isApp));
    }

    // A batch is stale ten minutes after it was created
    public final boolean isStale() {
        boolean stale = this.createdAt + 600000L < System.currentTimeMillis();
        if (stale) {
            this.expired = true;
        }
        return stale;
    }

    final JSONArray placeVerificationsJson() {
        JSONArray retn = new JSONArray();
        Iterator verifyIterator = placeVerifications.iterator();

        while (verifyIterator.hasNext()) {
            PlaceAction action = (PlaceAction) verifyIterator.next();
            try {
                JSONObject json = new JSONObject();
                json.putOpt("id", action.id);
                JSONObject verifiedBy = new JSONObject();
                verifiedBy.putOpt("type", action.verifyMethod);
                verifiedBy.putOpt("id", action.verifiedBy);
                json.putOpt("method", verifiedBy);
                json.putOpt("ts", action.verifiedAt);
                json.putOpt("confidence", action.confidence);
                json.putOpt("type", action.status);
                json.putOpt("is_app", action.isApp());

                retn.put(json);
            }
            catch (JSONException e) {
                Log2.debug("Error logging place verification");
            }
        }
        return retn;
    }

    @NonNull
    final JSONObject beaconsJson() throws JSONException {
        JSONObject json = new JSONObject();

        Iterator i = beacons.keySet().iterator();

        while(i.hasNext()) {
            String uuid = (String)i.next();
            JSONArray visitsJson = new JSONArray();
            JSONObject entry = new JSONObject();
            Iterator j = ((ArrayList)beacons.get(uuid)).iterator();

            while(j.hasNext()) {
                PlaceVisit visit = (PlaceVisit)j.next();
                JSONObject visitJson = new JSONObject();
                visitJson.put("t", visit.type);
                visitJson.put("p", visit.proximity.ordinal());
                visitJson.put("pc", visit.count);
                visitJson.put("st", visit.startTime);
                visitJson.put("et", visit.endTime);
                visitJson.put("dt", 0);
                visitJson.put("uc", 0);
                visitsJson.put(visitJson);
            }

            entry.put("proximity_data", visitsJson);
            RoxLocation location = (RoxLocation)this.locations.get(uuid);
            if (location != null) {
                entry.put("location", location.toJson());
            }

            json.put(uuid, entry);
        }

        return json;
    }

    final JSONArray wifiEventsJson() throws JSONException {
        JSONObject eventsObj = new JSONObject();

        Set roxLocations = new HashSet<RoxLocation>();

        for (WifiEvent event : (List<WifiEvent>)this.wifiEvents) {
            roxLocations.add(event.wifiScan.location);
            String correlationId = event.wifiScan.location.correlationId.toString();

            JSONArray arr;
            if (eventsObj.has(correlationId)) {
                arr = eventsObj.getJSONArray(correlationId);
            } else {
                arr = new JSONArray();
            }

            arr.put(event.toJson());
            eventsObj.put(correlationId, arr);
        }

        JSONArray locations = new JSONArray();

        for (RoxLocation location : (Set<RoxLocation>)roxLocations) {
            JSONObject locObj = location.toJson();
            locObj.putOpt("events", eventsObj.get(location.correlationId.toString()));
            locations.put(locObj);
        }

        return locations;
    }

    @NonNull
    final JSONArray regionEventsJson() throws JSONException {
        JSONArray json = new JSONArray();

        Iterator iterator = this.regionEvents.iterator();
        while(iterator.hasNext()) {
            RegionEvent event = (RegionEvent)iterator.next();
            json.put(event.toJson());
        }
        return json;
    }

    @NonNull
    final JSONArray actionEventsJson() throws JSONException {
        JSONArray json = new JSONArray();
        Iterator iterator = actionEvents.iterator();

        while(iterator.hasNext()) {
            ActionEvent event = (ActionEvent)iterator.next();
            json.put(event.toJson());
        }
        return json;
    }

    @NonNull
    final JSONArray customEventsJson() {
        JSONArray json = new JSONArray();
        Iterator iterator = customEvents.iterator();

        while(iterator.hasNext()) {
            DataPoint dataPoint = (DataPoint)iterator.next();
            json.put(dataPoint.toJson());
        }

        return json;
    }
}
