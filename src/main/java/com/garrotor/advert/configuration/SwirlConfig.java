package com.garrotor.advert.configuration;

import com.briveto.ping.SwirlPing;

/**
 * The swirl_config part of the remote configuration: the Swirl app key, whether the ping ("pixel") runs, and the
 * wake-up and scan intervals, ping rate (ms) and RSSI threshold of the beacon scan.
 */
public class SwirlConfig extends BaseConfig {
    private String appkey;
    private boolean pixel;
    private int wakeupInterval;
    private int scanInterval;
    private int pingRate;
    private int pingThreshold;

    SwirlConfig(String config) {
        super(config);
    }

    @Override
    void parse(String config) {
        super.parse(config);
        appkey = ConfigParser.getString(config, "appkey", false, true);
        pixel = ConfigParser.getBoolean(config, "pixel", false);
        wakeupInterval = ConfigParser.getInt(config, "wakeup_interval", SwirlPing.DEFAULT_WAKEUP_INTERVAL_MS);
        scanInterval = ConfigParser.getInt(config, "scan_interval", SwirlPing.DEFAULT_SCAN_INTERVAL_MS);
        pingRate = ConfigParser.getInt(config, "ping_rate", SwirlPing.DEFAULT_PING_RATE_MS);
        pingThreshold = ConfigParser.getInt(config, "ping_threshold", SwirlPing.DEFAULT_PING_THRESHOLD);
    }

    @Override
    protected String getName() {
        return "swirl_config";
    }

    public String getAppkey() {
        return appkey;
    }

    public boolean isPixel() {
        return pixel;
    }

    public int getWakeupInterval() {
        return wakeupInterval;
    }

    public int getScanInterval() {
        return scanInterval;
    }

    public int getPingRate() {
        return pingRate;
    }

    public int getPingThreshold() {
        return pingThreshold;
    }

    @Override
    public String toString() {
        return "appkey=" + appkey + ", pixel=" + pixel + ", wakeup_interval=" + wakeupInterval + ", scan_interval="
                + scanInterval + ", ping_rate=" + pingRate + ", ping_threshold=" + pingThreshold;
    }
}
