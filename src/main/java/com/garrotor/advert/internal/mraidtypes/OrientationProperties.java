package com.garrotor.advert.internal.mraidtypes;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MRAID orientation properties (mraid.setOrientationProperties): allowOrientationChange and forceOrientation
 * ("portrait", "landscape" or "none").
 */
public class OrientationProperties {

    public enum Orientation {
        PORTRAIT, LANDSCAPE, NONE
    }

    private boolean allowOrientationChange;
    private Orientation forceOrientation;

    public OrientationProperties(boolean allowOrientationChange, Orientation forceOrientation) {
        this.allowOrientationChange = allowOrientationChange;
        this.forceOrientation = forceOrientation;
    }

    public void resetToDefault() {
        allowOrientationChange = true;
        forceOrientation = Orientation.NONE;
    }

    public void parseFromJson(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        allowOrientationChange = object.optBoolean("allowOrientationChange", allowOrientationChange);
        if (object.has("forceOrientation")) {
            try {
                forceOrientation = Orientation.valueOf(object.getString("forceOrientation").toUpperCase(Locale.US));
            } catch (IllegalArgumentException e) {
                throw new JSONException("unknown forceOrientation " + object.getString("forceOrientation"));
            }
        }
    }

    public String getJson() throws JSONException {
        return new JSONObject().put("allowOrientationChange", allowOrientationChange)
                .put("forceOrientation", forceOrientation.name().toLowerCase(Locale.US)).toString();
    }

    public boolean isAllowOrientationChange() {
        return allowOrientationChange;
    }

    public Orientation getForceOrientation() {
        return forceOrientation;
    }
}
