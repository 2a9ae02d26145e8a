package com.garrotor.advert.configuration;

/**
 * The processes_config part of the remote configuration: how often (interval) the processes payload is collected.
 */
public class ProcessesConfig extends BaseIntervalConfig {
    static final String CONFIG_NAME = "processes_config";

    ProcessesConfig(String config) {
        super(config);
    }

    @Override
    protected String getName() {
        return CONFIG_NAME;
    }
}
