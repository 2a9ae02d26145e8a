package com.garrotor.advert.internal.mraidtypes;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An MRAID size (dp): {"width", "height"}.
 */
public class MraidSize {
    private final int width;
    private final int height;

    public MraidSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getJson() throws JSONException {
        return new JSONObject().put("width", width).put("height", height).toString();
    }
}
