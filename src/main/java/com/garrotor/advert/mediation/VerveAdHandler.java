package com.garrotor.advert.mediation;

/**
 * Implemented by the activities that host mediated Verve ads, so that the ads follow the activity lifecycle.
 */
public interface VerveAdHandler {
}
