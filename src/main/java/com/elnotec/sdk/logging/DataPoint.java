package com.elnotec.sdk.logging;

import android.support.annotation.NonNull;

import com.elnotec.system.util.Clock;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DataPoint {

    private double timestamp = Clock.now();

    private String name;
    private String valueType;
    private Object value;

    public DataPoint(String name, Object value) {
        this.name = name;
        this.value = value;

        if (this.value instanceof Date) {
            this.valueType = "date";
        } else if (this.value instanceof Number) {
            this.valueType = "number";
        } else if (this.value instanceof String) {
            this.valueType = "string";
        } else if (this.value instanceof ArrayList) {
            this.valueType = "array";
        } else {
            this.valueType = "unknown";
        }
    }

    @NonNull
    public final JSONObject toJson() {

        Object val;
        if (valueType.equals("number")) {
            val = value;
        } else if (valueType.equals("array")) {
            val = new JSONArray((ArrayList)this.value);
        } else if (valueType.equals("date")) {
            // dates are sent as seconds since the epoch
            val = ((Date)this.value).getTime() / 1000d;
        } else {
            val = "" + this.value;
        }

        JSONObject json = new JSONObject();

        try {
            json.putOpt("ts", timestamp);
            json.putOpt("name", name);
            json.putOpt("type", valueType);
            json.putOpt("value", val);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }
}
