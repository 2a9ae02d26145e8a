package com.garrotor.capi;

/**
 * A listener for content lookup results.
 */
public interface ContentLookupListener {
    /**
     * Called if the results were successfully returned
     * @param content
     */
    void onContentLookupFinished(ContentLookupResponse content);

    /**
     * Called if the request failed somehow.
     * @param e
     */
    void onContentLookupFailed(VerveError e);
}
