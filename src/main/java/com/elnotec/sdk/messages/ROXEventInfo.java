/*
 * Serializable record of one triggered event, holding the signal and action as JSON strings
 * together with the location fix and the creation time. The strings are turned back into
 * ELNOTECSignal and ELNOTECAction objects lazily, on first request, and then cached. writeObject
 * keeps those cached objects out of the serialized form, so only strings and numbers are written.
 */
package com.elnotec.sdk.messages;

import android.location.Location;

import com.elnotec.sdk.actions.ActionJsonSource;
import com.elnotec.sdk.location.LocationFix;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ROXEventInfo implements Serializable {
    private long timestamp;
    private String signalJson;
    private String actionJson;
    private ELNOTECSignal signal;
    private ELNOTECAction action;
    private double longitude;
    private double latitude;
    private float accuracy;

    public ROXEventInfo(ActionJsonSource signal, ActionJsonSource action, LocationFix location) {
        signalJson = signal.toJson().toString();
        actionJson = action.toJson().toString();
        longitude = location.longitude;
        latitude = location.latitude;
        accuracy = location.accuracy;
        // Wall-clock milliseconds at construction.
        timestamp = System.currentTimeMillis();
    }

    public ELNOTECSignal getELNOTECSignal(){
        // Parsed once and cached. If parsing fails, the stack trace is printed and null is
        // returned, and parsing is tried again on the next call.
        if (signal == null) {
            try {
                JSONObject jsonObject = new JSONObject(signalJson);
                signal = new ELNOTECSignal(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return signal;
    }

    public ELNOTECAction getELNOTECAction(){
        if (action == null) {
            try {
                JSONObject jsonObject = new JSONObject(actionJson);
                action = new ELNOTECAction(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return action;
    }

    public long getTimestamp(){
        return timestamp;
    }

    /**
     * ELNOTECSignal and ELNOTECAction do not implement Serializable, so the caches are cleared for
     * defaultWriteObject and restored in finally even if writing fails. After deserialization they
     * are rebuilt from the JSON strings.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        ELNOTECSignal cachedSignal = signal;
        ELNOTECAction cachedAction = action;
        signal = null;
        action = null;
        try {
            out.defaultWriteObject();
        } finally {
            signal = cachedSignal;
            action = cachedAction;
        }
    }

    public Location getEventLocation(){
        Location location = new Location("ELNOTEC");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        return location;
    }
}
