/*
 * Describes a signal source by its origin type, its trigger and its JSON payload.
 */
package com.elnotec.sdk.actions;

import com.elnotec.sdk.regions.SignalOriginType;

import org.json.JSONException;
import org.json.JSONObject;

public interface SignalAction {
    SignalOriginType getOriginType();
    ActionTrigger getTrigger();
    JSONObject getActionJson() throws JSONException;
}
