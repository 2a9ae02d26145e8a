package com.garrotor.advert;

/**
 * Hears that a tap on the ad leaves the application (browser, dialer, maps...).
 */
public interface OnLeaveApplicationListener {
    void onLeaveApplication();
}
