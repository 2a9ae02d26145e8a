/*
 * Decides which settings values to collect: time zone, Bluetooth, the global location switch,
 * language and region. It checks five settings_ keys against the include and exclude lists given
 * to CollectConfig.
 */
package com.garrotor.advert.configuration;

import java.util.List;

public class CollectSettingsConfig extends CollectConfig {
    private static final String CATEGORY_NAME = "settings";

    private static final String TIMEZONE_KEY = "settings_timezone";
    private static final String BLUETOOTH_KEY = "settings_bluetooth";
    private static final String LOCATION_ENABLED_GLOBAL_KEY = "settings_locationenabledglobal";
    private static final String LANGUAGE_KEY = "settings_language";
    private static final String REGION_KEY = "settings_region";

    private boolean timeZone;
    private boolean bluetooth;
    private boolean locationsEnabledGlobal;
    private boolean language;
    private boolean region;

    public CollectSettingsConfig(List<String> include, List<String> exclude) {
        super(include, exclude);
    }

    @Override
    String getCategory() {
        // "settings" is also the prefix of every key above.
        return CATEGORY_NAME;
    }

    @Override
    void readCollectFlags() {
        // Each flag is false, Java's default, until this hook runs.
        timeZone = isCollectEnabled(TIMEZONE_KEY);
        bluetooth = isCollectEnabled(BLUETOOTH_KEY);
        // The key says locationenabled while the field and getter say locationsEnabled, so match
        // include or exclude entries against the key.
        locationsEnabledGlobal = isCollectEnabled(LOCATION_ENABLED_GLOBAL_KEY);
        language = isCollectEnabled(LANGUAGE_KEY);
        region = isCollectEnabled(REGION_KEY);
    }

    public boolean isTimeZone() {
        return timeZone;
    }

    public boolean isBluetooth() {
        return bluetooth;
    }

    public boolean isLocationsEnabledGlobal() {
        return locationsEnabledGlobal;
    }

    public boolean isLanguage() {
        return language;
    }

    public boolean isRegion() {
        return region;
    }
}
