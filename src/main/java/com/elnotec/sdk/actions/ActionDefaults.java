/*
 * Empty final class with no members.
 */
package com.elnotec.sdk.actions;

public final class ActionDefaults {
}
