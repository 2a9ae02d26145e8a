/*
 * Stand-in for Google Play Services' ConnectionResult (Play Services is not available here): the result codes
 * the callers compare with.
 */
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;

    private ConnectionResult() {
    }
}
