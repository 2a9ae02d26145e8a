package com.elnotec.sdk.actions.verification;

/**
 * What verified a place: each gives its own confidence.
 */
public final class VerificationSource {

    public static final int COARSE_GPS = 1;
    public static final int WIFI = 2;
    public static final int GPS = 3;
    public static final int BEACON = 4;

    private VerificationSource() {
    }
}
