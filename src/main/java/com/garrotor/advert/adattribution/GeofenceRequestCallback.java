package com.garrotor.advert.adattribution;

/**
 * Hears whether a request to add or remove geofences went through.
 */
interface GeofenceRequestCallback {
    void onRequestComplete(GeofenceRequester.RequestType requestType);

    void onRequestError(GeofenceRequester.RequestType requestType, Exception error);
}
