/*
 * Stand-in for Google Play Services' ConnectionResult (Play Services is not available here): the result codes
 * the callers compare with.
 */
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
