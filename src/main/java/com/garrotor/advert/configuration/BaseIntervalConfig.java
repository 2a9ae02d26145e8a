/*
 * Adds a millisecond interval, read from the "interval" key, to configs that extend it.
 */
package com.garrotor.advert.configuration;

public abstract class BaseIntervalConfig extends BaseConfig {

    private static final String INTERVAL_KEY = "interval";

    private long intervalMs;

    BaseIntervalConfig(String configStr) {
        super(configStr);
    }

    @Override
    void parse(String configStr) {
        super.parse(configStr);
        // The fallback is looked up by the subclass's getName, so each subclass can get its own
        // default.
        intervalMs = ConfigParser.getLong(configStr, INTERVAL_KEY,
                ConfigParser.getDefaultIntervalMs(getName()));
    }

    public long getIntervalMs() {
        return intervalMs;
    }
}
