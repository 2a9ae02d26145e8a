/*
 * Read-only view of one action built from a JSON object. The constructor maps the "event" and
 * "action" strings onto enums and copies the remaining fields, which the getters then expose. The
 * tag and validity arrays are kept raw and are only converted when getTags, getActiveStartDate or
 * getExpiresDate is called. Missing string fields read as empty strings, not null.
 */
package com.elnotec.sdk.messages;

import com.elnotec.sdk.actions.ActionTriggerEvent;
import com.elnotec.system.logging.Log2;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ELNOTECAction {
    private ActionTriggerEvent triggerEvent;
    private ActionPresentationType presentationType;
    private String id;
    private String correlationId;
    private String name;
    private String message;
    private long frequencyMin;
    private JSONArray tagArray;
    private String url;
    private JSONArray validTimesArray;

    ELNOTECAction(JSONObject actionJson) {
        String actionKey = actionJson.optString("action");
        String jsonEvent = actionJson.optString("event");

        // Matching ignores case, and "verified" counts as an entry; an unrecognised or missing
        // event, which optString returns as "", falls through to NONE.
        if (jsonEvent.equalsIgnoreCase("entry") || jsonEvent.equalsIgnoreCase("verified")) {
            triggerEvent = ActionTriggerEvent.ENTRY;
        } else if (jsonEvent.equalsIgnoreCase("exit")) {
            triggerEvent = ActionTriggerEvent.EXIT;
        } else if (jsonEvent.equalsIgnoreCase("far") || jsonEvent.equalsIgnoreCase("near") || jsonEvent.equalsIgnoreCase("immediate")) {
            triggerEvent = ActionTriggerEvent.PROXIMITY;
        } else {
            triggerEvent = ActionTriggerEvent.NONE;
        }
        // The first case-insensitive match wins and an unknown key gives NONE; this chain never
        // produces WEBHOOK_FAILED.
        presentationType = actionKey.equalsIgnoreCase("notification") ? ActionPresentationType.NOTIFICATION
                : actionKey.equalsIgnoreCase("request") ? ActionPresentationType.REQUEST
                : actionKey.equalsIgnoreCase("webview") ? ActionPresentationType.WEBVIEW
                : actionKey.equalsIgnoreCase("webhook") ? ActionPresentationType.WEBHOOK_POSTED
                : actionKey.equalsIgnoreCase("place") ? ActionPresentationType.PLACE_VERIFIED
                : ActionPresentationType.NONE;

        id = actionJson.optString("id");
        correlationId = actionJson.optString("correlation_id");
        name = actionJson.optString("name");
        message = actionJson.optString("message");
        // Falls back to -1 when "frequency" is absent or is not a number.
        frequencyMin = actionJson.optLong("frequency", -1);
        tagArray = actionJson.optJSONArray("tags");
        url = actionJson.optString("url");
        validTimesArray = actionJson.optJSONArray("valid_times");
    }

    public ActionPresentationType getPresentationType() {
        return presentationType;
    }

    public ActionTriggerEvent getTriggerEvent() {
        return triggerEvent;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Builds a fresh set on every call, so callers may change it; a missing "tags" array gives an
     * empty set, and duplicate tags collapse to one entry.
     */
    public Set getTags(){
        Set tags = new HashSet();
        if (tagArray != null) {
            for (int i = 0; i < tagArray.length(); i++) {
                tags.add(tagArray.optString(i));
            }
        }
        return tags;
    }

    public String getCorrelationId() {
        return correlationId;
    }

    public String getUrl() {
        return url;
    }

    public long getFrequencyMin() {
        return frequencyMin;
    }

    /**
     * Only the first "valid_times" entry is read. An empty array, a non-object entry or a missing
     * "start" throws JSONException, which is logged and turned into 0.
     */
    public long getActiveStartDate() {
        if (validTimesArray != null) {
            try {
                return validTimesArray.getJSONObject(0).getLong("start");
            } catch (JSONException e) {
                Log2.verbose("JSON ERROR: " + e);
            }
        }

        return 0;
    }

    /**
     * Same lookup as getActiveStartDate but on "end"; with no usable value the action never
     * expires and Long.MAX_VALUE is returned.
     */
    public long getExpiresDate() {
        if (validTimesArray != null) {
            try {
                return validTimesArray.getJSONObject(0).getLong("end");
            } catch (JSONException e) {
                Log2.verbose("JSON ERROR: " + e);
            }
        }
        return Long.MAX_VALUE;
    }

}
