package com.garrotor.advert.configuration;

/**
 * The device_config part of the remote configuration: how often (interval) the device payload is collected.
 */
public class DeviceConfig extends BaseIntervalConfig {
    static final String CONFIG_NAME = "device_config";

    DeviceConfig(String config) {
        super(config);
    }

    @Override
    protected String getName() {
        return CONFIG_NAME;
    }
}
