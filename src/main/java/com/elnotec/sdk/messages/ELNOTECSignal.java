/*
 * Description of a signal built from a JSON object. The constructor copies the id and name, maps
 * the "origin_type" string onto a SignalOriginType while keeping the raw string, and turns the
 * "tags" array into a set. Missing string fields become empty strings.
 */
package com.elnotec.sdk.messages;

import com.elnotec.sdk.regions.SignalOriginType;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ELNOTECSignal {
    private String id;
    private SignalOriginType type;
    private String name;
    private Set tags;
    private String typeDescription;

    public ELNOTECSignal(JSONObject signalJson) {
        id = signalJson.optString("id");
        name = signalJson.optString("name");
        typeDescription = signalJson.optString("origin_type");
        // Matching is case-insensitive; an unknown or missing origin type maps to NONE, though
        // getTypeDescription still returns the raw text.
        type = typeDescription.equalsIgnoreCase("beacon") ? SignalOriginType.BEACON
                : typeDescription.equalsIgnoreCase("geofence") ? SignalOriginType.GEOFENCE
                : typeDescription.equalsIgnoreCase("wifi") ? SignalOriginType.WIFI
                : typeDescription.equalsIgnoreCase("place") ? SignalOriginType.PLACE
                : typeDescription.equalsIgnoreCase("gps") ? SignalOriginType.GPS
                : SignalOriginType.NONE;
        // A missing "tags" array is replaced by an empty one, so parseTags always receives an
        // array and getTags never returns null.
        JSONArray tagsArray = signalJson.optJSONArray("tags") != null ? signalJson.optJSONArray("tags") : new JSONArray();
        tags = parseTags(tagsArray);
    }

    public String getId() {
        return id;
    }

    public SignalOriginType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public Set getTags() {
        return tags;
    }

    public String getTypeDescription() {
        return typeDescription;
    }

    //add tags
    private static Set parseTags(JSONArray tagsJson) {
        Set tags = new HashSet();

        for (int i = 0; i < tagsJson.length(); i++){
            tags.add(tagsJson.optString(i));
        }

        return tags;
    }
}
