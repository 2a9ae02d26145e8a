package com.garrotor.advert.configuration;

/**
 * The settings_config part of the remote configuration: how often (interval) the settings payload is collected.
 */
public class SettingsConfig extends BaseIntervalConfig {
    static final String CONFIG_NAME = "settings_config";

    SettingsConfig(String config) {
        super(config);
    }

    @Override
    protected String getName() {
        return CONFIG_NAME;
    }
}
