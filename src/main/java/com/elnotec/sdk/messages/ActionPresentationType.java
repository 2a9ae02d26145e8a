/*
 * Kinds of action presentation; ELNOTECAction maps its JSON "action" key onto these values.
 */
package com.elnotec.sdk.messages;

public enum ActionPresentationType {
    NONE,
    NOTIFICATION,
    REQUEST,
    WEBVIEW,
    WEBHOOK_POSTED,
    WEBHOOK_FAILED,
    PLACE_VERIFIED
}
