package com.garrotor.capi;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A {@link ValueSource} over a map of strings, filled while parsing.
 */
class StringMap extends AbstractValueSource {

    private final Map<String, String> values = new LinkedHashMap<String, String>();

    public void put(String key, String value) {
        values.put(key, value);
    }

    @Override
    public String getValue(String key, String defValue) {
        String value = values.get(key);
        return value != null ? value : defValue;
    }

    /**
     * @return the values by name, in the order they were put
     */
    public Map<String, String> entries() {
        return values;
    }
}
