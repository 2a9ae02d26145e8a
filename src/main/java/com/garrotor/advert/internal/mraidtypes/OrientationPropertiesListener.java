package com.garrotor.advert.internal.mraidtypes;

/**
 * Hears the ad changing its orientation properties.
 */
public interface OrientationPropertiesListener {
    void orientationPropertiesChanges(OrientationProperties orientationProperties);
}
