package com.garrotor.advert.configuration;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The supp_data_config part of the remote configuration: how often the collected payload is delivered (interval),
 * and which items are collected: "include" and "exclude" take item keys or categories separated by "|"
 * (e.g. "include=battery|device_model, exclude=battery_state"); no include list collects everything.
 */
public class SupplementalDataConfig extends BaseIntervalConfig {
    static final String CONFIG_NAME = "supp_data_config";

    private List<String> include;
    private List<String> exclude;

    SupplementalDataConfig(String config) {
        super(config);
    }

    @Override
    void parse(String config) {
        super.parse(config);
        include = split(ConfigParser.getString(config, "include", true, true));
        exclude = split(ConfigParser.getString(config, "exclude", true, true));
    }

    private static List<String> split(String value) {
        return TextUtils.isEmpty(value) ? new ArrayList<String>() : Arrays.asList(value.split("\\s*\\|\\s*"));
    }

    @Override
    protected String getName() {
        return CONFIG_NAME;
    }

    public List<String> getInclude() {
        return include;
    }

    public List<String> getExclude() {
        return exclude;
    }
}
