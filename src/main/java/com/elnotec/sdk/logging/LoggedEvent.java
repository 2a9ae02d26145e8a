package com.elnotec.sdk.logging;

import com.elnotec.system.util.Clock;

public class LoggedEvent {
    protected String type;
    protected double timestamp = 0;

    protected LoggedEvent() {
    }
    protected LoggedEvent(String type) {
        this.type = type;
        this.timestamp = Clock.now();
    }
}
