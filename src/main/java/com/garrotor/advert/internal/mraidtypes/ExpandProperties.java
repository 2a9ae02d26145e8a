package com.garrotor.advert.internal.mraidtypes;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MRAID expand properties (mraid.setExpandProperties): width, height, useCustomClose; isModal is always true.
 */
public class ExpandProperties {

    private int width;
    private int height;
    private boolean defaultSize = true;
    private Boolean useCustomClose;

    public ExpandProperties(int width, int height, Boolean useCustomClose) {
        this.width = width;
        this.height = height;
        this.useCustomClose = useCustomClose;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setIsDefaultSize(boolean defaultSize) {
        this.defaultSize = defaultSize;
    }

    public void setUseCustomClose(Boolean useCustomClose) {
        this.useCustomClose = useCustomClose;
    }

    /** The useCustomClose the ad set, or null when it did not set one. */
    public Boolean isUseCustomClose() {
        return useCustomClose;
    }

    public void parseFromJson(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        if (object.has("width") && object.has("height")) {
            width = object.getInt("width");
            height = object.getInt("height");
            defaultSize = false;
        }
        if (object.has("useCustomClose")) {
            useCustomClose = object.getBoolean("useCustomClose");
        }
    }

    public String getJson() throws JSONException {
        return new JSONObject().put("width", width).put("height", height)
                .put("useCustomClose", useCustomClose != null && useCustomClose).put("isModal", true).toString();
    }

    public boolean isDefaultSize() {
        return defaultSize;
    }
}
