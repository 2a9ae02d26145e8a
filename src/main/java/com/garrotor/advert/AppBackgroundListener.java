package com.garrotor.advert;

import android.app.Activity;

/**
 * Hears the app moving between foreground and background.
 */
public interface AppBackgroundListener {
    /**
     * @param activity the activity now in the foreground, or null when the app went to the background
     */
    void onAppBackgroundStateChanged(Activity activity);
}
