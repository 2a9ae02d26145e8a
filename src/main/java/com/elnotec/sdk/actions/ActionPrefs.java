/*
 * Reads the trigger time that markTriggered stored, from default shared preferences keyed by the
 * action id, returning 0 when none is stored.
 */
package com.elnotec.sdk.actions;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.elnotec.sdk.ELNOTECService;

public final class ActionPrefs {

    public static long getLastTriggered(String actionId) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ELNOTECService.appContext);
        return preferences.getLong(actionId, 0L);
    }
}
