/* Stand-in for Google Play services' MapsInitializer: the stand-in maps need no set-up, so it reports success. */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    /** The status Play services give for success. */
    public static final int SUCCESS = 0;

    private MapsInitializer() {
    }

    public static synchronized int initialize(Context context) {
        return context != null ? SUCCESS : 1;
    }
}
