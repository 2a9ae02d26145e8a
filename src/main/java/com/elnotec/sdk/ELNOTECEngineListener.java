package com.elnotec.sdk;

/**
 * Receives callbacks when ELNOTECEngine starts and stops.
 */
public interface ELNOTECEngineListener {
    /**
     * Fired when the ELNOTECService has been connected.
     */
    void onELNOTECEngineStarted();
    /**
     * Fired when the ELNOTECService has been disconnected or the engine is stopped.
     */
    void onELNOTECEngineStopped();
}
