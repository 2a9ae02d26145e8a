package com.garrotor.droid.journalcourier.v2.wdt;

/**
 * Interface to change overlays.
 */
public interface WDTOnOverlayChangedListener {
    /**
     * Receives the name of the overlay that was selected.
     */
    void onOverlayChanged(String overlayName);
}
