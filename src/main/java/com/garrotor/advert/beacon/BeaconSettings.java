/*
 * Stores and reads a beacon-enabled flag in a private preferences file; the flag counts as enabled
 * when it has never been stored.
 */
package com.garrotor.advert.beacon;

import android.content.Context;

import com.garrotor.advert.internal.HelperStaticPreferences;

public class BeaconSettings {
    private static final String PREFS_NAME = "verveapi_beacon";
    private static final String KEY_BEACON_ENABLED = "GeofenceSettings.BeaconEnabled";

    private static final boolean DEFAULT_BEACON_ENABLED = true;

    public static void setBeaconEnabled(Context context, boolean enabled) {
        HelperStaticPreferences.storeBoolean(context, PREFS_NAME, KEY_BEACON_ENABLED, enabled);
    }

    public static boolean isBeaconEnabled(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_BEACON_ENABLED, DEFAULT_BEACON_ENABLED);
    }
}
