package com.elnotec.sdk.signals;

import org.json.JSONObject;

/**
 * Something a signal is recognised by: its key (a signal id, or major_minor_uuid for a beacon).
 */
public interface SignalSource {
    String getKey();

    JSONObject toJson();
}
