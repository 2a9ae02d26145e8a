/*
 * Stand-in for Google Play Services' ResultCallback (Play Services is not available here). Called members only.
 */
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
