package com.elnotec.system.classes;

import java.util.Map;

/**
 * Read access to the options handed to the engine, with a fallback for the options not given.
 */
public final class ParamMap {

    private final Map params;

    public ParamMap(Map params) {
        this.params = params;
    }

    public Object getOrDefault(Object key, Object fallback) {
        Object value = params.get(key);
        return value != null ? value : fallback;
    }
}
