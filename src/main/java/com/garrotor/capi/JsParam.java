package com.garrotor.capi;

import java.io.Serializable;

/**
 * A key and its value inside a {@link JsObject}.
 */
public class JsParam implements Serializable {

    private final String key;
    private final String value;

    public JsParam(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
