package com.elnotec.sdk.gcm;

import com.elnotec.sdk.engine.EngineConfig;

/**
 * The engine's state for a push message: a message can arrive in a process the engine was not started in, so the
 * stored engine options are loaded first.
 */
public final class ApplicationController {

    private static ApplicationController instance;

    private ApplicationController() {
        EngineConfig.loadOptions();
    }

    public static ApplicationController getInstance() {
        if (instance == null) {
            instance = new ApplicationController();
        }
        return instance;
    }
}
