package com.garrotor.advert;

/**
 * The size of a fullscreen (interstitial or splash) ad.
 */
public enum FullscreenAdSize {
    PHONE(320, 480),
    TABLET(768, 1024);

    private final int width;
    private final int height;

    FullscreenAdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** The size as the ad server reads it, e.g. "320x480". */
    public String getAdRequestValue() {
        return width + "x" + height;
    }
}
