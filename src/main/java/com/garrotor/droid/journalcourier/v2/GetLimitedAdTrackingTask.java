/*
 * Reads the device's limit-ad-tracking setting from Google Play services on a background thread
 * and passes the result to a callback on the main thread. Any failure to get the advertising ID
 * info is reported as false, so the callback cannot tell an error from tracking being allowed.
 */
package com.garrotor.droid.journalcourier.v2;

import android.app.Activity;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.garrotor.droid.journalcourier.common.Logger;

import java.io.IOException;

public class GetLimitedAdTrackingTask extends AsyncTask<Void, Void, Boolean> {

    public interface LimitedAdTrackingCallback {
        public void onSuccess(boolean isLimitedAdTracking);
    }

    private Activity activity;
    private LimitedAdTrackingCallback trackingCallback;

    public GetLimitedAdTrackingTask(Activity activity, LimitedAdTrackingCallback trackingCallback) {
        this.activity = activity;
        this.trackingCallback = trackingCallback;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {

        // Stays null when any of the lookups below throws, which leaves the result false.
        AdvertisingIdClient.Info adInfo = null;

        try {
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity);
        } catch (IOException e) {
            // Unrecoverable error connecting to Google Play services.
        } catch (GooglePlayServicesNotAvailableException e) {
            // Google Play services is not available entirely.
        } catch (GooglePlayServicesRepairableException e) {
            // Encountered a recoverable error.
        } catch (Exception e) {
            Logger.logWarning("GooglePlayServices not available", e);
        }

        boolean isLatEnabled = false;
        if(adInfo != null){
            isLatEnabled = adInfo.isLimitAdTrackingEnabled();
        }

        return isLatEnabled;
    }

    /**
     * Runs on the main thread after doInBackground. The callback is skipped when the activity is
     * finishing or no callback was given, so nothing acts on a closing screen.
     */
    @Override
    protected void onPostExecute(Boolean isLimitedAdTracking) {

        if(!activity.isFinishing() && trackingCallback != null){
            trackingCallback.onSuccess(isLimitedAdTracking);
        }
    }
}
