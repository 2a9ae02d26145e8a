/*
 * Lets subclasses read and drop their own entry in the shared content cache, using the key each
 * subclass supplies.
 */
package com.garrotor.droid.journalcourier.managers;

import com.garrotor.droid.journalcourier.v2.VerveApplication;

public abstract class ContentCacheHandler {
    /**
     * Fetched once, at construction.
     */
    private ContentApiManager capi = VerveApplication.getInstance().getCAPI();

    public abstract String getContentCacheKey();

    public ContentApiManager.ContentCache getContentCache() {
        return capi.getFromCache(getContentCacheKey());
    }

    public void removeContentCache() {
        capi.removeFromCache(getContentCacheKey());
    }
}
