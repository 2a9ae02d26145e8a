package com.garrotor.advert.configuration;

/**
 * The heading_config part of the remote configuration: how often (interval) the heading payload is collected.
 */
public class HeadingConfig extends BaseIntervalConfig {
    static final String CONFIG_NAME = "heading_config";

    HeadingConfig(String config) {
        super(config);
    }

    @Override
    protected String getName() {
        return CONFIG_NAME;
    }
}
