package com.garrotor.advert;

/**
 * Hears whether a splash ad is ready to show or could not be had.
 */
public interface SplashAdListener {
    void onAdReady();

    void onAdFailed();
}
