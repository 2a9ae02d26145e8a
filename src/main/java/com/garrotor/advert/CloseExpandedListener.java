package com.garrotor.advert;

/**
 * Closes an expanded or resized ad.
 */
public interface CloseExpandedListener {
    void closeExpandedAd();
}
