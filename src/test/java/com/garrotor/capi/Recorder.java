package com.garrotor.capi;

import java.util.List;

import testsupport.Await;

/** Listens to the content API's calls for a test: keeps what the last call handed back, or its error. */
final class Recorder implements RegistrationListener, LocaleListener, HierarchyListener, ContentListener,
        SearchListener, ContentLookupListener, MediaListener, IsMediaSavedListener, QueryLocationListener,
        LiveStreamingItemListener, CapiStatusListener {

    private Object result;
    private Object error;
    private boolean done;
    boolean reregistrationRequired;

    private void finish(Object result, Object error) {
        this.result = result;
        this.error = error;
        done = true;
    }

    /** Waits for the call to answer and hands back its result; a failure fails the test. */
    @SuppressWarnings("unchecked")
    <T> T result() throws Exception {
        Await.until("the content API's answer", () -> done);
        done = false;
        if (error != null) {
            throw new AssertionError("call failed: " + error);
        }
        return (T) result;
    }

    /** Waits for the call to fail and hands back its error. */
    @SuppressWarnings("unchecked")
    <T> T error() throws Exception {
        Await.until("the content API's answer", () -> done);
        done = false;
        if (error == null) {
            throw new AssertionError("call did not fail: " + result);
        }
        return (T) error;
    }

    @Override public void onRegistrationFinished() { finish("registered", null); }
    @Override public void onRegistrationFailed(VerveError cause) { finish(null, cause); }
    @Override public void onRegistrationLocaleNeeded(List<Locale> locales) { finish(locales, null); }
    @Override public void onLocalesRecieved(List<Locale> locales) { finish(locales, null); }
    @Override public void onLocalesFailed(VerveError e) { finish(null, e); }
    @Override public void onHierarchyRecieved(DisplayBlock root) { finish(root, null); }
    @Override public void onHierarchyFailed(VerveError e) { finish(null, e); }
    @Override public void onContentRecieved(ContentResponse content) { finish(content, null); }
    @Override public void onContentFailed(VerveError e) { finish(null, e); }
    @Override public void onSearchFinished(SearchResponse response) { finish(response, null); }
    @Override public void onSearchFailed(VerveError e) { finish(null, e); }
    @Override public void onContentLookupFinished(ContentLookupResponse content) { finish(content, null); }
    @Override public void onContentLookupFailed(VerveError e) { finish(null, e); }
    @Override public void onMediaRecieved(List<MediaItem> items) { finish(items, null); }
    @Override public void onMediaFailed(VerveError e) { finish(null, e); }
    @Override public void onFullImagePathRecieved(String path) { finish(path, null); }
    @Override public void onFullImagePathFailed(Exception e) { finish(null, e); }
    @Override public void isMediaSaved(boolean saved) { finish(saved, null); }
    @Override public void onLocationRecieved(QueryLocationResponse response) { finish(response, null); }
    @Override public void onLocationFailed(VerveError e) { finish(null, e); }
    @Override public void onLiveStreamingItemRecieved(LiveStreamingItem item) { finish(item, null); }
    @Override public void onLiveStreamingItemFailed(Exception e) { finish(null, e); }
    @Override public void reregistrationRequired() { reregistrationRequired = true; }
    @Override public void hiearachyUpdated() { }
    @Override public void updateAvailable() { }
}
