package com.garrotor.capi;

/**
 * Request for looking up specific external IDs.
 */
public class ContentLookupRequest {
    private final DisplayBlock displayBlock;
    private String externalId;
    private boolean searchOffline;
    /**
     * searchOffline starts false, so a new request goes to the server unless
     * setSearchOffline(true) is called.
     */
    public ContentLookupRequest(DisplayBlock displayBlock, String externalId) {
        this.displayBlock = displayBlock;
        this.externalId = externalId;
    }

    /**
     * Get the external ID to look up
     * @return ID to look up
     */
    public String getExternalId() {
        return externalId;
    }

    /**
     * Get the display block to use to look up the external ID
     * @return display block
     */
    public DisplayBlock getDisplayBlock() {
        return displayBlock;
    }

    /**
     * Do the look up in the local content cache, instead of going to the server. 
     * @return
     */
    public boolean isSearchOffline() {
        return searchOffline;
    }

    /**
     * When true, ContentLookupTask answers from the local content model and makes no network call.
     */
    public void setSearchOffline(boolean value) {
        searchOffline = value;
    }
    
}
