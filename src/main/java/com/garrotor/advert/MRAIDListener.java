package com.garrotor.advert;

/**
 * Hears the MRAID state of an ad change, and the ad being closed.
 */
public interface MRAIDListener {
    void onStateChange(MRAIDState state);

    void onClose(MRAIDState state);
}
