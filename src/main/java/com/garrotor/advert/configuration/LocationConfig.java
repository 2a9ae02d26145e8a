package com.garrotor.advert.configuration;

/**
 * The location_config part of the remote configuration: how often and how long the location is requested in the
 * foreground and background (and on low battery), from which source (0 network, 1 GPS), the dwell distance, the
 * fibonacci back-off limit, the accuracy limit (decimal places sent, -1 = all) and whether the platform location
 * manager is used instead of Play Services.
 */
public class LocationConfig extends BaseConfig {
    static final String CONFIG_NAME = "location_config";

    private int accuracyLimit;
    private long foregroundMs;
    private long backgroundMs;
    private long foregroundLowBattMs;
    private long backgroundLowBattMs;
    private long durationMs;
    private long foregroundDurationMs;
    private long backgroundDurationMs;
    private int foregroundSource;
    private int backgroundSource;
    private int dwellThresholdM;
    private int fibonacciLimit;
    private boolean forceAlternative;

    LocationConfig(String config) {
        super(config);
    }

    @Override
    void parse(String config) {
        super.parse(config);
        accuracyLimit = ConfigParser.getInt(config, "accuracy_limit", -1);
        foregroundMs = ConfigParser.getLong(config, "foreground", 10 * 60 * 1000);
        backgroundMs = ConfigParser.getLong(config, "background", 30 * 60 * 1000);
        foregroundLowBattMs = ConfigParser.getLong(config, "foreground_low_batt", 30 * 60 * 1000);
        backgroundLowBattMs = ConfigParser.getLong(config, "background_low_batt", 60 * 60 * 1000);
        durationMs = ConfigParser.getLong(config, "duration", 30 * 1000);
        foregroundDurationMs = ConfigParser.getLong(config, "foreground_duration", 0);
        backgroundDurationMs = ConfigParser.getLong(config, "background_duration", 0);
        foregroundSource = ConfigParser.getInt(config, "foreground_source", 1);
        backgroundSource = ConfigParser.getInt(config, "background_source", 0);
        dwellThresholdM = ConfigParser.getInt(config, "dwell_threshold", 50);
        fibonacciLimit = ConfigParser.getInt(config, "fibonacci_limit", 10);
        forceAlternative = ConfigParser.getBoolean(config, "force_alternative", false);
    }

    @Override
    protected String getName() {
        return CONFIG_NAME;
    }

    public int getAccuracyLimit() {
        return accuracyLimit;
    }

    public long getForegroundMs() {
        return foregroundMs;
    }

    public long getBackgroundMs() {
        return backgroundMs;
    }

    public long getForegroundLowBattMs() {
        return foregroundLowBattMs;
    }

    public long getBackgroundLowBattMs() {
        return backgroundLowBattMs;
    }

    public long getDurationMs() {
        return durationMs;
    }

    public long getForegroundDurationMs() {
        return foregroundDurationMs;
    }

    public long getBackgroundDurationMs() {
        return backgroundDurationMs;
    }

    public int getForegroundSource() {
        return foregroundSource;
    }

    public int getBackgroundSource() {
        return backgroundSource;
    }

    public int getDwellThresholdM() {
        return dwellThresholdM;
    }

    public int getFibonacciLimit() {
        return fibonacciLimit;
    }

    public boolean isForceAlternative() {
        return forceAlternative;
    }
}
