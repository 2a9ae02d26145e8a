/*
 * Plain pair of a signal action and the signal event type that triggers it, held in public mutable
 * fields.
 */
package com.elnotec.sdk.regions;

import com.elnotec.sdk.actions.SignalAction;

public final class ActionTrigger {
    public SignalAction action;
    public SignalEventType eventType;

    public ActionTrigger(SignalAction action, SignalEventType eventType) {
        this.action = action;
        this.eventType = eventType;
    }
}
