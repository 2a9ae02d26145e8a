/*
 * Represents GPS as the signal source when a place is verified from location fixes, and is handed
 * to the event logger in that case. Its trigger is always ("none", "gps") and is rebuilt on each
 * call. toJson adds origin_type "gps" on top of that trigger's JSON.
 */
package com.elnotec.sdk.actions.verification;

import com.elnotec.sdk.actions.ActionJsonSource;
import com.elnotec.sdk.actions.ActionTrigger;
import com.elnotec.sdk.actions.SignalAction;
import com.elnotec.sdk.regions.SignalOriginType;
import com.elnotec.system.logging.Log2;

import org.json.JSONException;
import org.json.JSONObject;

final class GpsTriggerAction implements ActionJsonSource, SignalAction {
    final PlaceAction place;

    GpsTriggerAction(PlaceAction place) {
        this.place = place;
    }

    @Override
    public final JSONObject toJson() {
        JSONObject json;
        try {
            json = this.getTrigger().toJson();
            json.putOpt("origin_type", "gps");
        } catch (JSONException e) {
            // On a JSON error the result is a new empty object rather than the partly built one,
            // so callers never receive null.
            Log2.debug("Failed to make json");
            json = new JSONObject();
        }
        return json;
    }

    @Override
    public final SignalOriginType getOriginType() {
        return SignalOriginType.GPS;
    }

    @Override
    public final ActionTrigger getTrigger() {
        return new ActionTrigger("none", "gps");
    }

    @Override
    public final JSONObject getActionJson() throws JSONException {
        return this.getTrigger().toJson();
    }
}
