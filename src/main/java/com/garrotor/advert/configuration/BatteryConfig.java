package com.garrotor.advert.configuration;

import android.text.TextUtils;

import com.garrotor.advert.internal.Logger;

public class BatteryConfig extends BaseIntervalConfig {

    static final String CONFIG_NAME = "battery_config";

    public static final String LOW_THRESHOLD = "low_threshold";

    private float lowThreshold;

    BatteryConfig(String configStr) {
        super(configStr);
    }

    @Override
    protected String getName() {
        return CONFIG_NAME;
    }

    /**
     * @return low battery threshold as a fraction. Should be value in range [0,1]
     */
    public float getLowThresholdPercentage() {
        return lowThreshold;
    }

    @Override
    void parse(String configStr) {
        super.parse(configStr);

        String threshold = ConfigParser.getString(configStr, LOW_THRESHOLD, false, true);
        if (TextUtils.isEmpty(threshold)) {
            // An absent or empty value means the default of 20%.
            threshold = "20%";
        }

        // strip everything except numbers and dot
        threshold = threshold.replaceAll("[^\\d.]", "");

        // Parsing throws, and 0.2 is used, when stripping leaves nothing or more than one dot,
        // e.g. "abc" or "1.2.3".
        try {
            // Example: "20%" strips to "20", giving 20 / 100 = 0.2.
            lowThreshold = Float.parseFloat(threshold) / 100f; // value expressed as percentage
        } catch (NumberFormatException e) {
            Logger.logDebug("BatteryConfig - parse low threshold: "+e.getMessage());
            lowThreshold = 0.2f; // default
        }

        // for the case where negative values were set
        if (lowThreshold < 0f) {
            lowThreshold = 0f;
        }

        // for the case where threshold was set to values higher than 100%
        if (lowThreshold > 1f) {
            lowThreshold = 1f;
        }

    }
}
