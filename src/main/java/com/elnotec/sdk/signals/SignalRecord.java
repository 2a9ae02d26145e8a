package com.elnotec.sdk.signals;

import android.support.annotation.NonNull;

import com.elnotec.sdk.actions.ActionJsonSource;
import com.elnotec.sdk.actions.ActionTrigger;
import com.elnotec.sdk.actions.SignalAction;
import com.elnotec.sdk.regions.SignalOriginType;
import com.elnotec.system.logging.Log2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A signal the beacon service named in its nearby answer (a beacon, geofence or wifi network), as the actions
 * see it when it triggers them.
 */
public class SignalRecord implements SignalAction, ActionJsonSource, SignalSource {

    /** Upper case, as the actions name it. */
    public String id;
    public String name;
    public String type;
    public boolean isApp;
    protected JSONArray tags;

    public SignalRecord(@NonNull JSONObject json) {
        id = json.optString("id").toUpperCase();
        name = json.optString("name");
        type = json.optString("type");
        isApp = json.optBoolean("is_app", true);
        JSONObject meta = json.optJSONObject("meta");
        tags = meta != null && meta.optJSONArray("tags") != null ? meta.optJSONArray("tags") : new JSONArray();
    }

    @Override
    public String getKey() {
        return id;
    }

    @Override
    public SignalOriginType getOriginType() {
        if (type.equalsIgnoreCase("beacon")) {
            return SignalOriginType.BEACON;
        } else if (type.equalsIgnoreCase("geofence")) {
            return SignalOriginType.GEOFENCE;
        } else if (type.equalsIgnoreCase("wifi")) {
            return SignalOriginType.WIFI;
        }
        return SignalOriginType.NONE;
    }

    @Override
    public ActionTrigger getTrigger() {
        return new ActionTrigger(id, type);
    }

    @Override
    public JSONObject getActionJson() throws JSONException {
        return toJson();
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("id", id);
            json.putOpt("name", name);
            json.putOpt("tags", tags);
            json.putOpt("origin_type", type);
            json.putOpt("is_app", isApp);
        } catch (JSONException e) {
            Log2.d("JSON Exception creating public signal");
        }
        return json;
    }
}
