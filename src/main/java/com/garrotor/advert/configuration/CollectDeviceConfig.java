/*
 * Decides which device values to collect: free internal and external space, OS version and device
 * type. Each key is checked against the include and exclude lists handed to CollectConfig.
 */
package com.garrotor.advert.configuration;

import java.util.List;

public class CollectDeviceConfig extends CollectConfig {
    private static final String CATEGORY_NAME = "device";

    private static final String AVAILABLE_SPACE_KEY = "device_availablespace";
    private static final String AVAILABLE_EXTERNAL_SPACE_KEY = "device_availableexternalspace";
    private static final String OS_VERSION_KEY = "device_osversion";
    private static final String TYPE_KEY = "device_type";

    private boolean availableSpace;
    private boolean availableExternalSpace;
    private boolean osVersion;
    private boolean type;

    public CollectDeviceConfig(List<String> include, List<String> exclude) {
        super(include, exclude);
    }

    @Override
    String getCategory() {
        return CATEGORY_NAME;
    }

    /**
     * This is the CollectConfig hook, and each field stays false, Java's default, until it runs.
     */
    @Override
    void readCollectFlags() {
        // Keys are all lower case after the "device_" prefix, as in device_availableexternalspace,
        // unlike the camel-case battery_lowPowerMode in CollectBatteryConfig.
        availableSpace = isCollectEnabled(AVAILABLE_SPACE_KEY);
        availableExternalSpace = isCollectEnabled(AVAILABLE_EXTERNAL_SPACE_KEY);
        osVersion = isCollectEnabled(OS_VERSION_KEY);
        type = isCollectEnabled(TYPE_KEY);
    }

    public boolean isAvailableSpace() {
        return availableSpace;
    }

    public boolean isAvailableExternalSpace() {
        return availableExternalSpace;
    }

    public boolean isOsVersion() {
        return osVersion;
    }

    public boolean isType() {
        return type;
    }
}
