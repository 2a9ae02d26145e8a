/*
 * Reasons for denying access, passed to AccessCallback.accessDenied by Paywall.
 */
package eu.alritra.dispatch.paywall;

public enum ErrorCode {
    PWPaywallStatusNotAuthenticated,
    PWPaywallStatusHostUnreachable,
    PWPaywallStatusNotAuthorized,
    PWPaywallStatusServerError,
}
