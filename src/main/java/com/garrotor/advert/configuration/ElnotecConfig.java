package com.garrotor.advert.configuration;

/**
 * The elnotec_config part of the remote configuration: whether the proximity engine runs, its API key, and the
 * engine options "limit ad targeting" and "mute the Bluetooth-off alert".
 */
public class ElnotecConfig extends BaseConfig {
    private boolean enabled;
    private String apiKey;
    private boolean targetingLimited;
    private boolean muteBluetoothAlert;

    ElnotecConfig(String config) {
        super(config);
    }

    @Override
    void parse(String config) {
        super.parse(config);
        enabled = ConfigParser.getBoolean(config, "enabled", false);
        String key = ConfigParser.getString(config, "apikey", false, true);
        apiKey = key == null || key.isEmpty() ? "N/A" : key;
        targetingLimited = ConfigParser.getBoolean(config, "limit_targeting", false);
        muteBluetoothAlert = ConfigParser.getBoolean(config, "mute_bluetooth_alert", true);
    }

    @Override
    protected String getName() {
        return "elnotec_config";
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getApiKey() {
        return apiKey;
    }

    public boolean isTargetingLimited() {
        return targetingLimited;
    }

    public boolean isMuteBluetoothAlert() {
        return muteBluetoothAlert;
    }
}
