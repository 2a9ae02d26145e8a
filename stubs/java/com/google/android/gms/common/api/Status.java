/*
 * Stand-in for Google Play Services' Status (Play Services is not available here): a status code and, where the
 * user can fix the problem, the activity that lets them. Called members only.
 */
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Intent;

public final class Status implements Result {
    private final int statusCode;
    private final Intent resolution;

    public Status(int statusCode, Intent resolution) {
        this.statusCode = statusCode;
        this.resolution = resolution;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public boolean isSuccess() {
        return statusCode <= 0;
    }

    @Override
    public Status getStatus() {
        return this;
    }

    public void startResolutionForResult(Activity activity, int requestCode) {
        if (resolution == null) {
            throw new IllegalStateException("status has no resolution");
        }
        activity.startActivityForResult(resolution, requestCode);
    }
}
