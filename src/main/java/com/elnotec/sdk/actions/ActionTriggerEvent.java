/*
 * Declares four trigger event constants; NONE comes first, so its ordinal is zero.
 */
package com.elnotec.sdk.actions;

public enum  ActionTriggerEvent  {
    NONE,
    ENTRY,
    EXIT,
    PROXIMITY
}
