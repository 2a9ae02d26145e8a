package com.evteno.android.util;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

/** Toasts and error reporting shared by the EvteNo screens and models. */
public class Util {

    private static final String TAG = "EvteNo";

    public static void doToast(Context context, int messageId) {
        doToast(context, context.getString(messageId));
    }

    public static void doToast(Context context, String message) {
        doToast(context, message, Toast.LENGTH_SHORT);
    }

    public static void doToast(Context context, String message, int duration) {
        Toast.makeText(context, message, duration).show();
    }

    /** Logs a failure of the named action. */
    public static void handleError(Exception exception, String action) {
        Log.e(TAG, "Error " + action, exception);
    }

    /** Logs a failure of the named action and, when a context is given, tells the user. */
    public static void handleError(Context context, Exception exception, String action) {
        handleError(exception, action);
        if (context != null) {
            doToast(context, exception.getMessage() != null ? exception.getMessage() : action);
        }
    }
}
