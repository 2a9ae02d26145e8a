/*
 * Stand-in for Google Play Services' Result (Play Services is not available here): the outcome of an API call.
 * Called members only.
 */
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
