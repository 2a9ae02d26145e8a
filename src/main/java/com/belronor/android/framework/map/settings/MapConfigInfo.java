package com.belronor.android.framework.map.settings;

import android.util.Log;

/** Build-wide switches of the map framework. */
public final class MapConfigInfo {

    /** Debug logging, on when the "WSIMap" log tag is set to DEBUG. */
    public static final boolean DEBUG = Log.isLoggable("WSIMap", Log.DEBUG);

    private MapConfigInfo() {
    }
}
