/*
 * Callback through which link resolution reports an unresolved article URL.
 */
package com.garrotor.droid.journalcourier.v2;

public interface InterAppLinkingInterface {
    public void onArticleNotFound(String url);
}
