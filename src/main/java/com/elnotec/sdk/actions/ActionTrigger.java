/*
 * Pairs a trigger id with a trigger type and serializes both to JSON under "trigger_id" and
 * "trigger_type".
 */
package com.elnotec.sdk.actions;

import android.support.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

public final class ActionTrigger {
    public String triggerId = null;
    public String triggerType = null;

    public ActionTrigger(String triggerId, String triggerType) {
        this.triggerId = triggerId;
        this.triggerType = triggerType;
    }

    @NonNull
    public final JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // putOpt skips null values, so a null field is left out instead of being written as null.
        json.putOpt("trigger_type", triggerType);
        json.putOpt("trigger_id", triggerId);
        return json;
    }
}
