package com.garrotor.advert.configuration;

/**
 * The log_config part of the remote configuration: the SDK's log level (an Android log priority, 0 = unchanged).
 */
public class LogConfig extends BaseConfig {
    private int logLevel;

    LogConfig(String config) {
        super(config);
    }

    @Override
    void parse(String config) {
        super.parse(config);
        logLevel = ConfigParser.getInt(config, "level", 0);
    }

    @Override
    protected String getName() {
        return "log_config";
    }

    public int getLogLevel() {
        return logLevel;
    }
}
