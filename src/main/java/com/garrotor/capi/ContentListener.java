package com.garrotor.capi;

/**
 * A listener for content results.
 */
public interface ContentListener {
    /**
     * Called when new content items have been received, or
     * there's more items to be had.
     * @param content The content response containing all of the items
     */
    void onContentRecieved(ContentResponse content);

    /**
     * Called when the content request has failed or encountered an error.
     * @param e Exception which occured while trying to process a content request
     */
    void onContentFailed(VerveError e);
}
