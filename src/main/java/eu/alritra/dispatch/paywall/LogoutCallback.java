/*
 * Receives whether a logout finished; a failure carries no detail.
 */
package eu.alritra.dispatch.paywall;

public interface LogoutCallback {
    void success();
    void error();
}
