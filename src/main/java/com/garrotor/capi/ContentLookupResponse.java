package com.garrotor.capi;

import java.util.List;

/**
 * The response once a content lookup is received.
 */
public class ContentLookupResponse {
    private final List<ContentItem> items;
    private final boolean cached;

    public ContentLookupResponse(List<ContentItem> items, boolean cached) {
        this.items = items;
        this.cached = cached;
    }

    /**
     * Items from this constructor are always reported as not cached.
     */
    public ContentLookupResponse(List<ContentItem> items) {
        this(items, false);
    }

    /**
     * Get all of the content items the server returned.
     * @return List of items
     */
    public List<ContentItem> getItems() {
        return items;
    }

    /**
     * Get the number of items in the response
     * @return number of items
     */
    public int getItemCount() {
        // items must not be null, or this throws.
        return items.size();
    }

    /**
     * Get the ContentItem at a given index in response
     * @param index
     * @return
     */
    public ContentItem getItemAt(int index) {
        return items.get(index);
    }

    /**
     * Check if the response content items came from the cache.
     * @return
     */
    public boolean isCached() {
        return cached;
    }
}
