package com.elnotec.sdk.signals;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elnotec.sdk.beacons.Beacon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signals of the last nearby answer, by id and by key, and the beacons currently in range.
 */
public final class ReceiverRegistry {

    @Nullable
    private static ReceiverRegistry instance = null;

    /** The {@link Beacon}s read while ranging, with their latest reading. */
    @NonNull
    public List receivers = new ArrayList();

    private HashMap signalsById = new HashMap();
    private HashMap signalsByKey = new HashMap();

    public static ReceiverRegistry getInstance() {
        if (instance == null) {
            instance = new ReceiverRegistry();
        }
        return instance;
    }

    public static void reset() {
        instance = null;
    }

    /**
     * Takes the signals of a nearby answer; a signal already known keeps its record (and a beacon its reading).
     */
    public void updateSignals(@NonNull JSONArray signals) throws JSONException {
        HashMap byId = new HashMap();
        HashMap byKey = new HashMap();
        for (int i = 0; i < signals.length(); i++) {
            JSONObject json = signals.getJSONObject(i);
            SignalRecord record = (SignalRecord) signalsById.get(json.optString("id").toUpperCase());
            if (record == null) {
                record = json.optString("type").equalsIgnoreCase("beacon") ? new Beacon(json) : new SignalRecord(json);
            }
            byId.put(record.id, record);
            byKey.put(record.getKey(), record);
        }
        signalsById = byId;
        signalsByKey = byKey;
        for (Iterator i = receivers.iterator(); i.hasNext(); ) {
            if (!byId.containsValue(i.next())) {
                i.remove();
            }
        }
    }

    @Nullable
    public SignalRecord lookupSignal(String id) {
        return id == null ? null : (SignalRecord) signalsById.get(id.toUpperCase());
    }

    @Nullable
    public SignalRecord lookupSignal(@NonNull SignalSource source) {
        return (SignalRecord) signalsByKey.get(source.getKey());
    }
}
