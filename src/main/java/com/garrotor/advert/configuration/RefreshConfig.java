package com.garrotor.advert.configuration;

/**
 * The refresh_config part of the remote configuration: how often the configuration itself is fetched again.
 */
public class RefreshConfig extends BaseIntervalConfig {
    static final String CONFIG_NAME = "refresh_config";
    static final long DEFAULT_INTERVAL_MS = 24 * 60 * 60 * 1000;

    RefreshConfig(String config) {
        super(config);
    }

    @Override
    protected String getName() {
        return CONFIG_NAME;
    }
}
