package com.garrotor.advert.configuration;

import android.text.TextUtils;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the remote configuration strings: comma separated "key=value" pairs, e.g.
 * "geofence=1, ibeacon=0, waypoint_interval=12hours". Durations take a unit (ms, s, m, h, d and their long forms);
 * a plain number is taken as it is.
 */
final class ConfigParser {

    private static final Pattern DURATION = Pattern.compile("^(-?\\d+(?:\\.\\d+)?)\\s*([a-z]*)$");

    private ConfigParser() {
    }

    /** The value of the key, or null when the configuration lacks it. */
    static String getString(String config, String key, boolean lowerCase, boolean trim) {
        if (TextUtils.isEmpty(config)) {
            return null;
        }
        for (String pair : config.split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).trim().equalsIgnoreCase(key)) {
                String value = pair.substring(eq + 1);
                if (trim) {
                    value = value.trim();
                }
                return lowerCase ? value.toLowerCase(Locale.US) : value;
            }
        }
        return null;
    }

    static boolean getBoolean(String config, String key, boolean defaultValue) {
        String value = getString(config, key, true, true);
        if ("1".equals(value) || "true".equals(value) || "yes".equals(value) || "on".equals(value)) {
            return true;
        }
        if ("0".equals(value) || "false".equals(value) || "no".equals(value) || "off".equals(value)) {
            return false;
        }
        return defaultValue;
    }

    /** A number or a duration in milliseconds ("30s", "10min", "12hours"). */
    static long getLong(String config, String key, long defaultValue) {
        String value = getString(config, key, true, true);
        if (value == null) {
            return defaultValue;
        }
        Matcher matcher = DURATION.matcher(value);
        if (!matcher.matches()) {
            return defaultValue;
        }
        double number = Double.parseDouble(matcher.group(1));
        String unit = matcher.group(2);
        long factor;
        if (unit.isEmpty() || unit.equals("ms")) {
            factor = 1;
        } else if (unit.startsWith("s")) {
            factor = 1000;
        } else if (unit.equals("m") || unit.startsWith("min")) {
            factor = 60 * 1000;
        } else if (unit.startsWith("h")) {
            factor = 60 * 60 * 1000;
        } else if (unit.startsWith("d")) {
            factor = 24 * 60 * 60 * 1000;
        } else {
            return defaultValue;
        }
        return (long) (number * factor);
    }

    static int getInt(String config, String key, int defaultValue) {
        return (int) getLong(config, key, defaultValue);
    }

    /** The collection interval a configuration has when it names none. */
    static long getDefaultIntervalMs(String configName) {
        if (BatteryConfig.CONFIG_NAME.equals(configName)) {
            return Configuration.PAYLOAD_BATTERY_INTERVAL_MS;
        } else if (DeviceConfig.CONFIG_NAME.equals(configName)) {
            return Configuration.PAYLOAD_DEVICE_INTERVAL_MS;
        } else if (SettingsConfig.CONFIG_NAME.equals(configName)) {
            return Configuration.PAYLOAD_SETTINGS_INTERVAL_MS;
        } else if (HeadingConfig.CONFIG_NAME.equals(configName)) {
            return Configuration.PAYLOAD_HEADING_INTERVAL_MS;
        } else if (ProcessesConfig.CONFIG_NAME.equals(configName)) {
            return Configuration.PAYLOAD_PROCESSESS_INTERVAL_MS;
        } else if (SupplementalDataConfig.CONFIG_NAME.equals(configName)) {
            return Configuration.PAYLOAD_DELIVERY_INTERVAL_MS;
        } else if (RefreshConfig.CONFIG_NAME.equals(configName)) {
            return RefreshConfig.DEFAULT_INTERVAL_MS;
        }
        return Configuration.PAYLOAD_LOCATION_INTERVAL_MS;
    }
}
