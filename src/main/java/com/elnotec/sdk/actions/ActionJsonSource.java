/*
 * Implemented by types that can render themselves as one JSON object.
 */
package com.elnotec.sdk.actions;

import org.json.JSONObject;

public interface ActionJsonSource {
    JSONObject toJson();
}
