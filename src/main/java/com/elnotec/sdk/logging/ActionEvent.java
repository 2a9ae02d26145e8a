package com.elnotec.sdk.logging;

import android.support.annotation.NonNull;

import com.elnotec.sdk.actions.ActionTrigger;

import org.json.JSONException;
import org.json.JSONObject;

public final class ActionEvent extends LoggedEvent {

    private String
            actionId,
            correlationId,
            triggerId,
            triggerType;

    private boolean
            isApp = false;

    public ActionEvent(String type, String actionId, String correlationId, ActionTrigger trigger, boolean isApp) {
        super(type);
        this.actionId = actionId;
        this.correlationId = correlationId;
        this.triggerId = trigger.triggerId;
        this.triggerType = trigger.triggerType;
        this.isApp = isApp;
    }

    @NonNull
    public final JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.putOpt("trigger_id", this.triggerId);
        json.putOpt("trigger_type", this.triggerType);
        json.putOpt("action_id", this.actionId);
        json.putOpt("correlation_id", this.correlationId);
        json.putOpt("type", this.type);
        json.putOpt("ts", this.timestamp);
        json.putOpt("is_app", this.isApp);
        return json;
    }
}
