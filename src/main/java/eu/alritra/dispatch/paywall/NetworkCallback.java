package eu.alritra.dispatch.paywall;

/**
 * Common simple callback for network errors.
 */
public interface NetworkCallback {
    void success();
    /**
     * errorCode is the HTTP status of the failed request as reported by AQuery.
     */
    void error(int errorCode);
}
