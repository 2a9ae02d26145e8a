/*
 * Builds a fixed JSON object with event "exit" and action "none". A JSONException is only logged,
 * and the object may then be partly filled.
 */
package com.elnotec.sdk.actions;

import com.elnotec.system.logging.Log2;

import org.json.JSONException;
import org.json.JSONObject;

public final class ExitAction implements ActionJsonSource {

    @Override
    public final JSONObject toJson() {
        JSONObject exitActionJson = new JSONObject();
        try {
            exitActionJson.putOpt("event", "exit");
            exitActionJson.putOpt("action", "none");
        } catch (JSONException e) {
            Log2.debug("Cannot make anonymous exit action");
        }
        return exitActionJson;
    }
}
