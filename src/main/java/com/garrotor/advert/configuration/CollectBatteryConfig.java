/*
 * Decides which battery values to collect, with one flag each for state, level and low-power mode.
 * Each flag is set by checking its key through isCollectEnabled against the include and exclude
 * lists passed to CollectConfig.
 */
package com.garrotor.advert.configuration;

import java.util.List;

public class CollectBatteryConfig extends CollectConfig {
    private static final String CATEGORY_NAME = "battery";

    private static final String BATTERY_LEVEL_KEY = "battery_level";
    private static final String BATTERY_STATE_KEY = "battery_state";
    private static final String LOW_POWER_MODE_KEY = "battery_lowPowerMode";

    public boolean level;

    private boolean state;
    public boolean lowPowerMode;

    public CollectBatteryConfig(List<String> include, List<String> exclude) {
        super(include, exclude);
    }

    @Override
    String getCategory() {
        return CATEGORY_NAME;
    }

    /**
     * Until this runs, every flag keeps Java's false default, so a getter called earlier reports
     * the item as not collected.
     */
    @Override
    void readCollectFlags() {
        // Each key starts with the category name and an underscore, as in battery_level.
        state = isCollectEnabled(BATTERY_STATE_KEY);
        level = isCollectEnabled(BATTERY_LEVEL_KEY);
        lowPowerMode = isCollectEnabled(LOW_POWER_MODE_KEY);
    }

    public boolean isState() {
        return state;
    }

    public boolean isLevel() {
        return level;
    }

    public boolean isLowPowerMode() {
        return lowPowerMode;
    }
}
