/*
 * Receives an access check's result: allowed, or denied with a reason.
 */
package eu.alritra.dispatch.paywall;

public interface AccessCallback {
    void accessAllowed();
    void accessDenied(ErrorCode errorCode);
}
