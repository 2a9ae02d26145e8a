/*
 * Reasons for a location update; value, lowercased, is sent as loc_reason by LocationUpdater.
 */
package com.elnotec.sdk.nearby;

public enum UpdateReason {
    FOREGROUND("opened"),
    REACTIVATED("reactivated"),
    DEFAULT("default"),
    REMOTEREQUEST("remote_requested"),
    INVOKED("invoked");

    String value;

    UpdateReason(String value) {
        this.value = value;
    }
}
