package com.elnotec.sdk.regions;

/**
 * Kinds of signal event that an ActionTrigger can carry.
 */
public enum SignalEventType {
    ENTRY, EXIT, PROXIMITY, PLACE
}
