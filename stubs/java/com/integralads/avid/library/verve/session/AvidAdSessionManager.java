/*
 * Stand-in for the IAS AVID viewability library (com.integralads.avid), which no registry serves: starts display
 * ad sessions. Called members only.
 */
package com.integralads.avid.library.verve.session;

import android.content.Context;

public final class AvidAdSessionManager {
    private AvidAdSessionManager() {
    }

    public static AvidDisplayAdSession startAvidDisplayAdSession(Context context, ExternalAvidAdSessionContext sessionContext) {
        return new AvidDisplayAdSession();
    }
}
