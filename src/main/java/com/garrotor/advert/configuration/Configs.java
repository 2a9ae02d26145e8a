/*
 * Holds one raw configuration string per configuration type as public fields, which
 * Configuration.loadConfigs hands to the matching config class.
 */
package com.garrotor.advert.configuration;

/**
 * Holds the raw configuration strings, one per configuration type.
 */
public class Configs {
    public String location_config;
    public String battery_config;
    public String device_config;
    public String settings_config;

    /**
     * Field names match getName values, such as verve_ad_attribution_config.
     */
    public String verve_ad_attribution_config;
    public String heading_config;
    public String processes_config;
    public String viewability_config;
    public String refresh_config;
    public String supp_data_config;
    public String swirl_config;
    public String log_config;
    public String elnotec_config;

}
