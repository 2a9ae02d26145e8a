/*
 * Works out the limit-ad-tracking state and an advertising id on a background thread. The result
 * is saved to the "Settings.LatInfo" preferences and passed to an optional listener on the main
 * thread. Each check starts a new LatInfoFetchTask. readLatInfo reads the last saved values
 * synchronously, so it returns false and empty strings until a check has saved something.
 */
package com.garrotor.advert.adattribution;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.garrotor.advert.internal.DeviceIdUtils;
import com.garrotor.advert.payload.LatInfo;

/**
 * Checks the LAT information and provides it to the listener.
 */
public class LatChecker {

    private static final String SETTINGS_PREFS_NAME = "Settings.LatInfo";

    /**
     * saveLatInfo and readLatInfo share these keys, so renaming one would orphan the values
     * already stored.
     */
    private static final String LAT_ENABLED_KEY = "LatEnabled";
    private static final String LAT_SOURCE_KEY = "LatSource";
    private static final String LAT_DEVICE_ID_KEY = "LatDeviceId";

    /**
     * Interface for the objects that need LAT information.
     */
    public interface LatCheckerListener {
        void onLatInfoReceived(LatInfo latInfo);
    }

    /**
     * Checks the current LAT information. It continues on a background thread.
     * @param context
     * @param listener Listener that receives the LAT information.
     */
    public void check(Context context, final LatCheckerListener listener) {
        // Every call starts its own task. Overlapping calls run in parallel, and the one that
        // saves last wins.
        new LatInfoFetchTask(context, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void saveLatInfo(Context context, LatInfo latInfo) {
        SharedPreferences settings = context.getSharedPreferences(SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor settingsEditor = settings.edit();

        settingsEditor.putBoolean(LAT_ENABLED_KEY, latInfo.latEnabled);
        settingsEditor.putString(LAT_SOURCE_KEY, latInfo.source);
        settingsEditor.putString(LAT_DEVICE_ID_KEY, latInfo.deviceId);
        // apply updates the in-memory preferences at once and writes to disk later.
        settingsEditor.apply();
    }

    public static LatInfo readLatInfo(Context context) {
        SharedPreferences settings = context.getSharedPreferences(SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);
        LatInfo latInfo = new LatInfo();

        // These defaults are returned when nothing has been saved yet.
        latInfo.latEnabled = settings.getBoolean(LAT_ENABLED_KEY, false);
        latInfo.source = settings.getString(LAT_SOURCE_KEY, "");
        latInfo.deviceId = settings.getString(LAT_DEVICE_ID_KEY, "");

        return latInfo;
    }

    /**
     * This is a non-static inner class, so doInBackground can call the outer instance's
     * saveLatInfo.
     */
    private class LatInfoFetchTask extends AsyncTask<Void, Void, LatInfo> {

        private final Context context;
        private final LatCheckerListener listener;

        public LatInfoFetchTask(Context context, LatCheckerListener listener) {
            this.context = context;
            this.listener = listener;
        }

        @Override
        protected LatInfo doInBackground(Void... params) {
            DeviceIdUtils idUtils = new DeviceIdUtils();
            // The id lookup runs here, off the main thread.
            AdvertisingIdClient.Info info = idUtils.getGoogleAdvertisingIdInfo(context);

            LatInfo latInfo = new LatInfo();
            // A non-empty Google id sets the source to "g" when tracking is allowed and "gr" when
            // it is limited. Otherwise the source is "verve", with an id loaded or created in the
            // "verveapi" preferences. The LAT flag is copied from info when info is non-null, and
            // otherwise keeps LatInfo's initial value.
            if (info != null && !TextUtils.isEmpty(info.getId())) {
                latInfo.deviceId = info.getId();
                latInfo.latEnabled = info.isLimitAdTrackingEnabled();
                latInfo.source = latInfo.latEnabled ? "gr" : "g";
            } else {
                latInfo.source = "verve";

                if (info != null) {
                    latInfo.latEnabled = info.isLimitAdTrackingEnabled();
                }

                SharedPreferences settings = context.getSharedPreferences("verveapi", Context.MODE_PRIVATE);
                latInfo.deviceId = idUtils.loadOrCreateVerveAdvertisingId(context, settings, true);
            }

            // store the LAT information, each time
            saveLatInfo(context, latInfo);

            // The result is saved on every run, even when it has not changed.
            return latInfo;
        }

        @Override
        protected void onPostExecute(LatInfo resultParams) {
            // AsyncTask runs onPostExecute on the main thread, so the listener is called there.
            deliverLatInfo(resultParams);
        }

        protected void deliverLatInfo(LatInfo latInfo) {
            // A null listener is allowed; the values are still saved.
            if (listener != null) {
                listener.onLatInfoReceived(latInfo);
            }
        }
    }
}
