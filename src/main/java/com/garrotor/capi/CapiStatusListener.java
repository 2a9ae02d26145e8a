package com.garrotor.capi;

/**
 * Capi status listener interface
 * 
 */ 
public interface CapiStatusListener {

    /**
     * When re-registration is required.
     */
    void reregistrationRequired(); 

    /**
     * On hierarchy change.
     */
    void hiearachyUpdated();

    /**
     * On available update
     */
    void updateAvailable();
}
