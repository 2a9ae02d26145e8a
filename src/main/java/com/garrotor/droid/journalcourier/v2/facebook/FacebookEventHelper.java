/*
 * Wraps Facebook SDK calls so that each runs only when VerveUtils.isFacebookLoggingActive is true
 * for the given context. The activate and deactivate methods log app lifecycle events, and
 * initializeSdk starts the SDK.
 */
package com.garrotor.droid.journalcourier.v2.facebook;

import android.content.Context;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.garrotor.droid.journalcourier.v2.VerveUtils;

public class FacebookEventHelper {
    public static void sendActivateEvent(Context context) {
        if (VerveUtils.isFacebookLoggingActive(context)) {
            AppEventsLogger.activateApp(context);
        }
    }

    public static void sendDeactivateEvent(Context context) {
        if (VerveUtils.isFacebookLoggingActive(context)) {
            AppEventsLogger.deactivateApp(context);
        }
    }

    public static void initializeSdk(Context applicationContext) {
        // The isInitialized check keeps a repeated call from initializing the SDK a second time.
        if (VerveUtils.isFacebookLoggingActive(applicationContext) && !FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(applicationContext);
        }
    }
}
