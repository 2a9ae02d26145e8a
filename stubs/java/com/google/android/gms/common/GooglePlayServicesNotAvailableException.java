/* Stand-in for Google Play Services' GooglePlayServicesNotAvailableException: the services are missing (with the code). */
package com.google.android.gms.common;

public final class GooglePlayServicesNotAvailableException extends Exception {

    public final int errorCode;

    public GooglePlayServicesNotAvailableException(int errorCode) {
        this.errorCode = errorCode;
    }
}
