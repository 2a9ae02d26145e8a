/*
 * Receives a login outcome: the session token, or an integer error code.
 */
package eu.alritra.dispatch.paywall;

public interface LoginCallback {
    void success(String token);
    void error(int errorCode);
}
