package com.garrotor.capi;

import android.location.Location;

import java.util.Date;
import java.util.List;

/**
 * Public interface of an object responsible modeling the data as being requested by the application.
 * Having this interface allows multiple data store implementations without the bulk of the
 * rest of the library knowing about them.
 */
interface ContentModel {
    /**
     * Get the orginizing directory object for the locale.
     * @param locale
     * @return
     */
    DisplayBlock getContentHierachy(Locale locale);

    /**
     * Get the current or last seen live streaming item for the given locale, if any exist
     * @param locale
     * @return
     */
    LiveStreamingItem getLiveStreamingItem(Locale locale);

    /**
     * Adds a new page view.
     * @param pageView
     */
    int addPageView(PageView pageView);

    /**
     * Creates new session object.
     * @param id
     * @return
     */
    PageViewSession createPageViewSession(String id);

    /**
     * Updates page view session.
     * @param sessionId
     * @param location
     */
    void updatePageViewSession(String sessionId, Location location);
    
    /**
     * Removes page view session with all the page views.
     * @param sessionId
     */
    void removePageViewSession(long sessionId);

    /**
     * Returns all page view sessions.
     * @return
     */
    List<PageViewSession> getPageViewSessions();

    /**
     * Returns all page views for a session.
     * @return
     */
    List<PageView> getPageViews(long sessionId);

    /**
     * Update the organizing directory object for the locale.
     * @param locale
     * @param contentHierachy directory object
     * @param streamItem the current streaming object
     */
    void updateContentHierachy(Locale locale, DisplayBlock contentHierachy, LiveStreamingItem streamItem);

    /**
     * Get the receipe content items for a given locale/db pair.
     * @param locale
     * @param db
     * @return
     */
    ContentResponse getContentItems(Locale locale, DisplayBlock db, int pageNum);

    /**
     * Update a recipe content items for a given locale/db pair with new items.
     * @param locale New locale
     * @param request New request (perhaps with different tags and pageNum values
     * @param items New items
     * @return the final merged content response
     */
    ContentResponse updateContentItems(Locale locale, ContentRequest request, List<ContentItem> items);

    /**
     * Get last time the content was requested for this locale and db.
     * @param locale
     * @param db
     * @return
     */
    Date getLastContentRequest(Locale locale, DisplayBlock db);

    /**
     * Save a content item to the specified displayblock id overwriting existing if necessary.
     * @param item the item to store
     * @param displayBlockId the display block to associate the item with.
     */
    void saveContentItem(ContentItem item, int displayBlockId, boolean saved);

    /**
     * Unsave a content item
     * @param item item to unsave
     */
    void unsaveContentItem(ContentItem item);

    /**
     * Get a full content item associated with a GUID, if one is saved.
     * @param guid GUID to look up
     * @return An item if one is stored with this GUID, null otherwise
     */
    ContentItem getContentItem(String guid);

    /**
     * Checks media data of items and sets isSaved flag if the correspondent item with same GUID exists in the DB
     *
     * @param items
     */
    void checkSavedContentItems(List<ContentItem> items);

    /**
     * search local db for keyword query and return filtered list
     * @param db in which to search for the keyword query
     * @param query keyword query
     * @return filtered list containing content items that match the query
     */
    List<ContentItem> search(DisplayBlock db, String query);

    /**
     * Adds the news media item with an associated positions in stream to the database.
     * @param mediaItem
     * @param adapterPosition
     * @param pageNum
     * @param sourcePage
     * @param position
     */
    void addMediaItem(MediaItem mediaItem, int adapterPosition, int pageNum, int sourcePage, int position);

    /**
     * Updates user preferences for participating/opting out of various Verve tracking and ad matching plugins
     * @param pref
     */
    void setPreferences(UserPreferences pref);

    /**
     * Gets current preferences or default preferences if no prefs set
     * @return
     */
    UserPreferences getPreferences();

    /**
     * Do a content lookup (with ids being the target names) and return all of the items for lookup.
     * <em>This method must be quick and not make any network calls!</em>
     * @param db
     * @param ids the list of target names (or IDs)
     * @return items in this branch of content with the matching IDs.
     */
    List<ContentItem> contentLookup(DisplayBlock db, String ids);

    /**
     * true if exists local copy of media
     * @param url url of media item
     * @return
     */
    boolean isMediaSaved(String url);

    /**
     * Return the full image path for an imageId
     * @param imageUrl base or image ID
     * @param width
     * @param height
     * @return
     */
    String getFullImagePath(String imageUrl, int width, int height);

    /**
     * Close the database connections.
     */
    void close();

    /**
     * Returns the media items saved.
     * @param includeUx True to include the UX media items.
     */
    List<MediaItem> getAllMediaItems(boolean includeUx);

    /**
     * Removes the media item specified.
     * @param mediaItem The media item to remove from the database.
     */
    void removeMediaItem(MediaItem mediaItem);

    /**
     * Clears all data from the database
     */
    void clear();
}
