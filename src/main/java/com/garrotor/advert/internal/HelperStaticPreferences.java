package com.garrotor.advert.internal;

import android.content.Context;

/**
 * Writes single values to a preferences file.
 */
public final class HelperStaticPreferences {

    private HelperStaticPreferences() {
    }

    public static void storeBoolean(Context context, String preferences, String key, boolean value) {
        context.getSharedPreferences(preferences, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
    }
}
