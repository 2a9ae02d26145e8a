/*
 * Builds a fixed JSON object with event "entry" and action "none". A JSONException is only logged,
 * and the object may then be partly filled.
 */
package com.elnotec.sdk.actions;

import com.elnotec.system.logging.Log2;

import org.json.JSONException;
import org.json.JSONObject;

public final class EntryAction implements ActionJsonSource {

    @Override
    public final JSONObject toJson() {
        JSONObject entryEventJson = new JSONObject();
        try {
            entryEventJson.putOpt("event", "entry");
            entryEventJson.putOpt("action", "none");
        } catch (JSONException e) {
            Log2.debug("Cannot make anonymous entry action");
        }
        return entryEventJson;
    }
}
