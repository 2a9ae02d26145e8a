package com.garrotor.advert.configuration;

/**
 * One part of the remote configuration, read from its "key=value, ..." string; every part may ask that its work
 * holds a wake lock ("wakelock=1").
 */
public abstract class BaseConfig {

    private static final String WAKE_LOCK_KEY = "wakelock";

    private boolean wakeLock;

    BaseConfig(String config) {
        parse(config);
    }

    void parse(String config) {
        wakeLock = ConfigParser.getBoolean(config, WAKE_LOCK_KEY, false);
    }

    protected abstract String getName();

    public boolean isWakeLock() {
        return wakeLock;
    }
}
