/*
 * String constants for action delivery outcomes; the private constructor stops the class from
 * being instantiated.
 */
package com.elnotec.sdk.messages;

public class ActionDeliveryResult {
    public static final String OPENED = "opened";
    public static final String CANCELLED = "cancelled";
    public static final String UNDELIVERABLE = "silenced";

    private ActionDeliveryResult() {
    }
}
