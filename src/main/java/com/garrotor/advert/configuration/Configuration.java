/*
 * Keeps the raw strings in configs, and keeps status, as its only non-transient instance fields.
 * loadConfigs turns the raw strings into thirteen typed config objects, which the getters then
 * return. Those typed objects are transient, so serialization skips them and loadConfigs must run
 * again after the object is restored; before that call every getter returns null. The PAYLOAD
 * constants give fixed millisecond intervals per payload type.
 */
package com.garrotor.advert.configuration;

/**
 * This class holds the project configuration.
 */
public final class Configuration {

    /**
     * 10 * 60 * 1000 = 600,000 ms, which is ten minutes. The largest product here, 24 * 60 * 60 *
     * 1000 = 86,400,000, still fits in an int.
     */
    public static final transient int PAYLOAD_LOCATION_INTERVAL_MS = 10 * 60 * 1000;
    public static final transient int PAYLOAD_BATTERY_INTERVAL_MS = 60 * 60 * 1000;
    public static final transient int PAYLOAD_DEVICE_INTERVAL_MS = 24 * 60 * 60 * 1000;
    public static final transient int PAYLOAD_SETTINGS_INTERVAL_MS = 24 * 60 * 60 * 1000;
    public static final transient int PAYLOAD_HEADING_INTERVAL_MS = 5 * 60 * 1000;
    public static final transient int PAYLOAD_PROCESSESS_INTERVAL_MS = 1 * 60 * 60 * 1000;
    public static final transient int PAYLOAD_DELIVERY_INTERVAL_MS = 6 * 60 * 60 * 1000;

    private transient LocationConfig locationConfig;
    private transient BatteryConfig batteryConfig;
    private transient DeviceConfig deviceConfig;
    private transient SettingsConfig settingsConfig;
    private transient HeadingConfig headingConfig;
    private transient ProcessesConfig processesConfig;
    private transient SupplementalDataConfig supplementalDataConfig;
    private transient ViewabilityConfig viewabilityConfig;
    private transient RefreshConfig refreshConfig;
    private transient AdvAttributionConfig advAttributionConfig;
    private transient SwirlConfig swirlConfig;
    private transient LogConfig logConfig;
    private transient ElnotecConfig elnotecConfig;

    public com.garrotor.advert.configuration.Configs configs;
    /**
     * status is kept alongside configs but is neither read nor written in this class.
     */
    public ConfigStatusItem status;

    /**
     * Package-private, so only code in this package can build the typed configs.
     */
    void loadConfigs() {
        // A missing configs object is replaced by an empty one whose fields are all null, so the
        // field reads below do not throw and each config gets a null string.
        if (configs == null) {
            configs = new com.garrotor.advert.configuration.Configs();
        }
        // Each call replaces the previous objects, so reloading discards any values parsed
        // earlier.
        locationConfig = new LocationConfig(configs.location_config);
        batteryConfig = new BatteryConfig(configs.battery_config);
        deviceConfig = new DeviceConfig(configs.device_config);
        settingsConfig = new SettingsConfig(configs.settings_config);
        headingConfig = new HeadingConfig(configs.heading_config);
        processesConfig = new ProcessesConfig(configs.processes_config);
        supplementalDataConfig = new SupplementalDataConfig(configs.supp_data_config);
        viewabilityConfig = new ViewabilityConfig(configs.viewability_config);
        refreshConfig = new RefreshConfig(configs.refresh_config);
        advAttributionConfig = new AdvAttributionConfig(configs.verve_ad_attribution_config);
        swirlConfig = new SwirlConfig(configs.swirl_config);
        logConfig = new LogConfig(configs.log_config);
        elnotecConfig = new ElnotecConfig(configs.elnotec_config);

    }

    public LocationConfig getLocationConfig() {
        return locationConfig;
    }

    public BatteryConfig getBatteryConfig() {
        return batteryConfig;
    }

    public DeviceConfig getDeviceConfig() {
        return deviceConfig;
    }

    public SettingsConfig getSettingsConfig() {
        return settingsConfig;
    }

    public HeadingConfig getHeadingConfig() {
        return headingConfig;
    }

    public ProcessesConfig getProcessesConfig() {
        return processesConfig;
    }

    public SupplementalDataConfig getSupplementalDataConfig() {
        return supplementalDataConfig;
    }

    public ViewabilityConfig getViewabilityConfig() {
        return viewabilityConfig;
    }

    public RefreshConfig getRefreshConfig() {
        return refreshConfig;
    }

    public AdvAttributionConfig getAdvAttributionConfig() {
        return advAttributionConfig;
    }

    public SwirlConfig getSwirlConfig() {
        return swirlConfig;
    }

    public LogConfig getLogConfig() {
        return logConfig;
    }

    public ElnotecConfig getElnotecConfig() {
        return elnotecConfig;
    }

}
