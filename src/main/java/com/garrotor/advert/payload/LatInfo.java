package com.garrotor.advert.payload;

/**
 * The limited-ad-tracking state of the device: whether it is on, where the device id comes from ("g" Google's
 * advertising id, "gr" Google's with tracking limited, "verve" the SDK's own) and the id.
 */
public class LatInfo {
    public boolean latEnabled;
    public String source;
    public String deviceId;

    @Override
    public String toString() {
        return "lat=" + latEnabled + ", source=" + source + ", deviceId=" + deviceId;
    }
}
