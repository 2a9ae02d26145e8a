package com.garrotor.advert.internal.mraidtypes;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MRAID resize properties (mraid.setResizeProperties): width and height (at least 50 dp each, required), offsetX,
 * offsetY, customClosePosition (default "top-right") and allowOffscreen (default true).
 */
public class ResizeProperties {

    private static final int MIN_SIZE = 50;

    private int width;
    private int height;
    private int offsetX;
    private int offsetY;
    private String customClosePosition = "top-right";
    private boolean allowOffscreen = true;

    public ResizeProperties() {
    }

    /** Reads the properties; refuses JSON without width and height, or with a size below 50 dp. */
    public void parseFromJson(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        int w = object.getInt("width");
        int h = object.getInt("height");
        if (w < MIN_SIZE || h < MIN_SIZE) {
            throw new JSONException("width and height must be at least " + MIN_SIZE);
        }
        width = w;
        height = h;
        offsetX = object.optInt("offsetX", 0);
        offsetY = object.optInt("offsetY", 0);
        customClosePosition = object.optString("customClosePosition", "top-right");
        allowOffscreen = object.optBoolean("allowOffscreen", true);
    }

    public String getJson() throws JSONException {
        return new JSONObject().put("width", width).put("height", height).put("offsetX", offsetX)
                .put("offsetY", offsetY).put("customClosePosition", customClosePosition)
                .put("allowOffscreen", allowOffscreen).toString();
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getOffsetX() {
        return offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }

    public boolean isAllowOffscreen() {
        return allowOffscreen;
    }

    public String getCustomClosePosition() {
        return customClosePosition;
    }
}
