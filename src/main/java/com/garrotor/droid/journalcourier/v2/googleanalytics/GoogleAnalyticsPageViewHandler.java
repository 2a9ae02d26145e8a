/*
 * Sends app usage to Google Analytics through one tracker per id listed in the ga_id user
 * preference. Screen views become app-view hits and user actions become event hits. Each report
 * method first calls ensureConfiguration, which builds the trackers lazily on first use, after
 * reset, or while no usable ga_id has been read. It then loops over every tracker, so each id gets
 * the same hit. Labels come from formatPageUrl, which walks parent ids through the display-block
 * cache filled by setHierarchy to form a path such as "News / Local / Fire". Every hit carries the
 * device orientation as custom dimension 1.
 */
package com.garrotor.droid.journalcourier.v2.googleanalytics;

import android.app.Application;
import android.content.res.Configuration;
import android.net.Uri;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.capi.MediaItem;
import com.garrotor.capi.PartnerModules;
import com.garrotor.capi.Verve;
import com.garrotor.droid.journalcourier.common.EventLogger;
import com.garrotor.droid.journalcourier.common.Logger;
import com.garrotor.droid.journalcourier.managers.PageviewHandler;
import com.garrotor.droid.journalcourier.managers.SettingsManager;
import com.garrotor.droid.journalcourier.v2.VerveApplication;
import com.garrotor.droid.journalcourier.v2.VerveUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Implementation of pageview handler for GA
 *
 * GA Approaches:
 *
 * - pageview
 *
 * - Events
 */

public class GoogleAnalyticsPageViewHandler implements PageviewHandler {
    /**
     * Event category for taps and other user actions such as search, shares, saves, comments,
     * menu, tool buttons and dialog choices.
     */
    private static final String EVENT_CATEGORY_UI_ACTION = "ui_action";

    /**
     * Category shared by the splash and interstitial ad request events.
     */
    private static final String EVENT_CATEGORY_ADS = "Ads";

    /**
     * Category for video events; the only action sent under it is "Video play", at playback start.
     */
    private static final String EVENT_CATEGORY_VIDEO = "Video";

    /**
     * Cache of existing display blocks
     */
    private Map<Integer, DisplayBlock> displayBlocks = new HashMap<>();

    /**
     * Container for field ga_id string
     */
    protected String trackingIds;

    /**
     * Instance of GA
     */
    protected GoogleAnalytics mGaInstance;

    /**
     * Instance of GA trackers
     */
    protected Map<String,Tracker> mGaTrackers = new LinkedHashMap<>();

    /**
     * Comes from the application singleton in the constructor. Used for configuration errors, for
     * the warning when reporting is disabled, and for one debug line per hit.
     */
    protected EventLogger eventLogger;

    /**
     * Set by init. Its user preferences supply ga_id, and ensureConfiguration returns false while
     * they are null.
     */
    protected Verve api;
    /**
     * Set by init. Supplies the context for GoogleAnalytics and for orientation, and is cast to
     * VerveApplication to read the current search block.
     */
    protected Application app;

    /**
     * VerveApplication's instance must already exist when this handler is built, because the
     * logger is fetched here rather than in init.
     */
    public GoogleAnalyticsPageViewHandler() {
        eventLogger = VerveApplication.getInstance().getEventLogger();
    }

    /**
     * Only stores the references; trackers are built on the first report call. init must come
     * before any report method, because ensureConfiguration reads api and configure reads app.
     */
    @Override
    public void init(Application app, Verve api) {
        this.app = app;
        this.api = api;
    }

    /**
     * The gate at the top of every report method. It returns false while user preferences are
     * missing. It returns true without reconfiguring once trackingIds is non-empty, and otherwise
     * calls configure on each report until ga_id yields a value. The test is on trackingIds, not
     * on mGaTrackers. So after ga_id "," the first call returns false but later calls return true,
     * and the report loops then find no trackers and send nothing.
     */
    protected boolean ensureConfiguration() {
        if (api.getUserPreferences() == null)
            return false;
        if (!isValid(trackingIds))
            return configure();
        return true;
    }

    /**
     * Reads ga_id, splits it, and creates one tracker per non-empty piece, stored by id in
     * insertion order. Returns true when the split yields at least one piece. It does not clear
     * mGaTrackers, so reset is what empties the map before a fresh configuration.
     */
    protected boolean configure() {
        // Replaces any earlier value. A null or empty preference leaves trackingIds invalid, so
        // ensureConfiguration calls configure again on the next report.
        trackingIds = api.getUserPreferences().getValue("ga_id", null);

        boolean result = false;

        if (!isValid(trackingIds)) {
            eventLogger.logErrorConfig("GoogleAnalyticsPageViewHandler-configure", "ga_id is empty");
        } else {

            // Commas with any surrounding whitespace separate ids, so "id1 , id2" gives ["id1",
            // "id2"]. Whitespace at the very start or end of the whole string stays attached to
            // the first or last id.
            String[] ids = trackingIds.split("\\s*,\\s*");

            // Java's split drops trailing empty strings, so a ga_id of "," produces an empty array
            // and lands here.
            if (ids.length == 0) {
                eventLogger.logErrorConfig("GoogleAnalyticsPageViewHandler-configure", "no ids in ga_id");
            } else {

                // Read once per configuration and applied to every tracker's advertising-id
                // collection below.
                boolean audienceCapabilities = VerveUtils.isGAAudienceCapabilitiesEnabled();

                eventLogger.logDebugConfig("GoogleAnalyticsPageViewHandler-configure",
                        "ids: " + Arrays.toString(ids) + ", audience capabilities enabled: " + audienceCapabilities);

                // GoogleAnalytics.getInstance returns the shared analytics object for this
                // application context; the trackers below all hang off it.
                mGaInstance = GoogleAnalytics.getInstance(app.getApplicationContext());

                if (Logger.isDebugEnabled()) {
                    // 0 is the verbose log level of the GA logger
                    mGaInstance.getLogger().setLogLevel(0);
                }

                // Empty pieces, such as the middle one in "id1,,id2", are skipped by isValid. A
                // repeated id creates a second tracker that replaces the first under the same key,
                // so each distinct id still sends once per report.
                for (String id : ids) {
                    if (!isValid(id))
                        continue;
                    // newTracker binds the tracker to this id; every hit sent through it goes to
                    // that property.
                    Tracker tracker = mGaInstance.newTracker(id);
                    tracker.enableAdvertisingIdCollection(audienceCapabilities);
                    mGaTrackers.put(id, tracker);
                }

                // Hits are queued locally and dispatched in batches every 30 seconds rather than
                // one by one.
                mGaInstance.setLocalDispatchPeriod(30);

                result = true;
            }
        }
        return result;
    }

    /**
     * Non-null and non-empty; a string of only spaces counts as valid.
     */
    protected static boolean isValid(String value) {
        return value != null && value.length() > 0;
    }

    /**
     * Handles pageviews identified only by a partner module id. SEARCH sends a "Search" event
     * labelled with the query; SETTINGS and ABOUT send app views named "Settings" and "Settings /
     * About"; any other id sends nothing. The xmlType and displayBlock arguments do not enter the
     * hit.
     */
    @Override
    public void reportCustomPageview(String xmlType, Integer displayBlock, Integer partnerModuleId) {
        if (!ensureConfiguration())
        {
            eventLogger.logWarningAnalytics("GoogleAnalyticsPageViewHandler-reportCustomPageview",
                    "GoogleAnalytics not configured, page reporting disabled");
        } else if (partnerModuleId == PartnerModules.SEARCH) {
            // Stays null unless there is a current search block with a q parameter, and null means
            // no event is sent.
            String searchQuery = null;

            // Only display search analytics if there is a current search.
            if(((VerveApplication)app).getCAPI().getSearchDisplayBlock() != null) {
                // The query is the q parameter of the search block's XML URL.
                // Uri.getQueryParameter returns null when q is absent, so a search URL without it
                // reports nothing.
                searchQuery = Uri.parse(((VerveApplication)app).getCAPI().getSearchDisplayBlock().getXmlUrl()).getQueryParameter("q");
            }

            if(searchQuery != null) {
                // Every tracker gets its own copy of the event, and the debug line names the
                // tracker id that received it.
                for (Map.Entry<String, Tracker> trackerEntry : mGaTrackers.entrySet()) {
                    String gaTrackerId = trackerEntry.getKey();
                    Tracker tracker = trackerEntry.getValue();

                    tracker.send(new HitBuilders.EventBuilder()
                            .setCustomDimension(1, getOrientation())
                            .setCategory(EVENT_CATEGORY_UI_ACTION)
                            .setAction("Search")
                            .setLabel(searchQuery)
                            .build());

                    eventLogger.logDebugAnalytics("GoogleAnalyticsPageViewHandler-reportCustomPageview", "[" + gaTrackerId + "] search for \"" + searchQuery + "\"");
                }
            }
        }
        else
        {
            String pageNameString = null;
            // Only these two module ids map to a screen name; the null check below turns every
            // other id into a no-op.
            if (partnerModuleId == PartnerModules.SETTINGS)
                pageNameString = "Settings";
            else if (partnerModuleId == PartnerModules.ABOUT)
                pageNameString = "Settings / About";

            if (pageNameString != null) {
                for (Map.Entry<String, Tracker> trackerEntry : mGaTrackers.entrySet()) {
                    String gaTrackerId = trackerEntry.getKey();
                    Tracker tracker = trackerEntry.getValue();

                    // The Tracker keeps a screen name set this way and attaches it to later hits.
                    // So it is set just before the send and cleared right after, and later event
                    // hits are not tagged with this screen.
                    tracker.setScreenName(pageNameString);
                    tracker.send(new HitBuilders.AppViewBuilder()
                            .setCustomDimension(1, getOrientation())
                            .build());
                    tracker.setScreenName(null);  // Clear the screen name field when we're done.

                    eventLogger.logDebugAnalytics("GoogleAnalyticsPageViewHandler-reportCustomPageview", "[" + gaTrackerId + "] page view for " + pageNameString);
                }
            }
        }
    }

    /**
     * Sends one app view per tracker, named by the block path and content title. Orientation goes
     * in dimension 1 and the layout mode value in dimension 2. For example, block "Local" under
     * "News" with title "Fire" is named "News / Local / Fire".
     */
    @Override
    public void reportPageview(DisplayBlock displayBlock, ContentItem contentItem, boolean isPushedContent, DisplayBlock visibleBreakingBlock, SettingsManager.CategoryLayoutMode layout) {
        if (!ensureConfiguration())
        {
            eventLogger.logWarningAnalytics("GoogleAnalyticsPageViewHandler-reportPageview", "GoogleAnalytics not configured, page reporting disabled");
            return;
        }

        // Computed once before the loop, because every tracker receives the same name.
        String pageNameString = formatPageUrl(displayBlock, contentItem);

        // mGaTrackers is a LinkedHashMap, so trackers receive hits in the order their ids appeared
        // in ga_id.
        for (Map.Entry<String, Tracker> trackerEntry : mGaTrackers.entrySet()) {
            String gaTrackerId = trackerEntry.getKey();
            Tracker tracker = trackerEntry.getValue();

            tracker.setScreenName(pageNameString);
            // A null layout passes null as the value of dimension 2.
            tracker.send(new HitBuilders.AppViewBuilder()
                            .setCustomDimension(1, getOrientation())
                            .setCustomDimension(2, layout != null ? layout.getValue() : null)
                            .build()
            );
            tracker.setScreenName(null); // Clear the screen name field when we're done

            eventLogger.logDebugAnalytics("GoogleAnalyticsPageViewHandler-reportPageview", "[" + gaTrackerId + "] page view for " + pageNameString);
        }

    }

    /**
     * The same kind of app view as reportPageview, with " / Media" appended and no layout
     * dimension. For example, "News / Local / Fire" becomes "News / Local / Fire / Media".
     */
    @Override
    public void reportMediaThumbsView(DisplayBlock displayBlock, ContentItem contentItem) {
        if (!ensureConfiguration())
        {
            eventLogger.logWarningAnalytics("GoogleAnalyticsPageViewHandler-reportMediaThumbsView", "GoogleAnalytics not configured, page reporting disabled");
            return;
        }

        // formatPageUrl never returns null, so the suffix is always appended to a real string,
        // even when both arguments are null.
        String pageNameString = formatPageUrl(displayBlock, contentItem) + " / Media";

        for (Map.Entry<String, Tracker> trackerEntry : mGaTrackers.entrySet()) {
            String gaTrackerId = trackerEntry.getKey();
            Tracker tracker = trackerEntry.getValue();

            tracker.setScreenName(pageNameString);
            tracker.send(new HitBuilders.AppViewBuilder()
                            .setCustomDimension(1, getOrientation())
                            .build()
            );
            tracker.setScreenName(null); // Clear the screen name field when we're done

            eventLogger.logDebugAnalytics("GoogleAnalyticsPageViewHandler-reportMediaThumbsView", "[" + gaTrackerId + "] page view for " + pageNameString);
        }
    }

    /**
     * The label depends on the media kind. Story media appends " / Media" and the media item's
     * caption to the block path and title. Gallery media uses only the block path, with the
     * content item's plain body as caption. Both add the position when it is zero or more.
     */
    @Override
    public void reportMediaView(DisplayBlock displayBlock, ContentItem contentItem,
                                MediaItem mediaItem, boolean isStoryMedia, int position,
                                boolean isPushContent) {

        if (!ensureConfiguration())
        {
            eventLogger.logWarningAnalytics("GoogleAnalyticsPageViewHandler-reportMediaView", "GoogleAnalytics not configured, page reporting disabled");
            return;
        }
        String pageNameString;
        // isStoryMedia alone picks the format; isPushContent does not enter the label.
        if (isStoryMedia)
            pageNameString = formatStoryMediaPageUrl(displayBlock, contentItem, mediaItem, position);
        else
            pageNameString = formatGalleryMediaPageUrl(displayBlock, contentItem, position);

        for (Map.Entry<String, Tracker> trackerEntry : mGaTrackers.entrySet()) {
            String gaTrackerId = trackerEntry.getKey();
            Tracker tracker = trackerEntry.getValue();

            tracker.setScreenName(pageNameString);
            tracker.send(new HitBuilders.AppViewBuilder()
                            .setCustomDimension(1, getOrientation())
                            .build()
            );
            tracker.setScreenName(null); // Clear the screen name field when we're done

            eventLogger.logDebugAnalytics("GoogleAnalyticsPageViewHandler-reportMediaView", "[" + gaTrackerId + "] page view for " + pageNameString);
        }
    }

    /**
     * Only VIDEO_START produces a hit; any other action passes the configuration check and then
     * sends nothing. The event label is the raw video URL when there is no display block, and
     * otherwise the same story or gallery label that reportMediaView builds.
     */
    @Override
    public void reportVideoPlay(String videoContentUrl, DisplayBlock displayBlock, ContentItem contentItem,
                                MediaItem mediaItem, boolean isStoryMedia, int position, PageviewHandler.VideoAction videoUiAction) {

        if (!ensureConfiguration())
        {
            eventLogger.logWarningAnalytics("GoogleAnalyticsPageViewHandler-reportVideoPlay", "GoogleAnalytics not configured, page reporting disabled");
            return;
        }
        if (videoUiAction == PageviewHandler.VideoAction.VIDEO_START) {

            String pageNameString;
            // Without a block there is no path to build, so the content URL itself identifies the
            // video in the label.
            if (displayBlock == null)
            {
                pageNameString = videoContentUrl;
            }
            else
            {
                if (isStoryMedia)
                    pageNameString = formatStoryMediaPageUrl(displayBlock, contentItem, mediaItem, position);
                else
                    pageNameString = formatGalleryMediaPageUrl(displayBlock, contentItem, position);
            }

            for (Map.Entry<String, Tracker> trackerEntry : mGaTrackers.entrySet()) {
                String gaTrackerId = trackerEntry.getKey();
                Tracker tracker = trackerEntry.getValue();

                // Sent as an event, not an app view, so no screen name is set or cleared here.
                tracker.send(new HitBuilders.EventBuilder()
                        .setCustomDimension(1, getOrientation())
                        .setCategory(EVENT_CATEGORY_VIDEO)
                        .setAction("Video play")
                        .setLabel(pageNameString)
                        .build());

                eventLogger.logDebugAnalytics("GoogleAnalyticsPageViewHandler-reportVideoPlay", "[" + gaTrackerId + "] video view for " + pageNameString);
            }
        }
    }

    /**
     * Classifies the item with VerveUtils.isItemFromVideoBlock. Video shares are sent as "Share
     * Video" with a gallery label at position 0, e.g. "News / Video / 0 - " plus the first 20
     * characters of the body. Other shares are sent as "Share Story" with the block path and
     * title. shareType appears only in the debug log.
     */
    @Override
    public void reportShare(DisplayBlock displayBlock, ContentItem contentItem, String shareType) {
        if (!ensureConfiguration())
        {
            eventLogger.logWarningAnalytics("GoogleAnalyticsPageViewHandler-reportShare", "GoogleAnalytics not configured, page reporting disabled");
            return;
        }

        // Computed once because both the action text and the label format depend on it.
        boolean shareVideo = VerveUtils.isItemFromVideoBlock(contentItem, displayBlock);

        String action;
        if (shareVideo)
            action = "Share Video";
        else
            action = "Share Story";

        String pageNameString;
        if (shareVideo)
            pageNameString = formatGalleryMediaPageUrl(displayBlock, contentItem, 0);
        else
            pageNameString = formatPageUrl(displayBlock, contentItem);

        for (Map.Entry<String, Tracker> trackerEntry : mGaTrackers.entrySet()) {
            String gaTrackerId = trackerEntry.getKey();
            Tracker tracker = trackerEntry.getValue();

            tracker.send(new HitBuilders.EventBuilder()
                            .setCustomDimension(1, getOrientation())
                            .setCategory(EVENT_CATEGORY_UI_ACTION)
                            .setAction(action)
                            .setLabel(pageNameString)
                            .build()
            );

            eventLogger.logDebugAnalytics("GoogleAnalyticsPageViewHandler-reportShare", "[" + gaTrackerId + "] share:" + shareType + " for " + pageNameString);
        }
    }

    /**
     * Sends a "Comment Screen" event, not an app view, labelled with the block path and content
     * title.
     */
    @Override
    public void reportComment(DisplayBlock displayBlock, ContentItem contentItem) {
        if (!ensureConfiguration())
        {
            eventLogger.logWarningAnalytics("GoogleAnalyticsPageViewHandler-reportComment", "GoogleAnalytics not configured, page reporting disabled");
            return;
        }

        String pageNameString = formatPageUrl(displayBlock, contentItem);

        for (Map.Entry<String, Tracker> trackerEntry : mGaTrackers.entrySet()) {
            String gaTrackerId = trackerEntry.getKey();
            Tracker tracker = trackerEntry.getValue();

            tracker.send(new HitBuilders.EventBuilder()
                            .setCustomDimension(1, getOrientation())
                            .setCategory(EVENT_CATEGORY_UI_ACTION)
                            .setAction("Comment Screen")
                            .setLabel(pageNameString)
                            .build()
            );

            eventLogger.logDebugAnalytics("GoogleAnalyticsPageViewHandler-reportComment", "[" + gaTrackerId + "] comment for " + pageNameString);
        }
    }

    /**
     * Sends a "Save Story" event labelled with the block path and content title; the screen name
     * is left untouched.
     */
    @Override
    public void reportSaveStory(DisplayBlock displayBlock, ContentItem contentItem) {
        if (!ensureConfiguration())
        {
            eventLogger.logWarningAnalytics("GoogleAnalyticsPageViewHandler-reportSaveStory", "GoogleAnalytics not configured, page reporting disabled");
            return;
        }

        String pageNameString = formatPageUrl(displayBlock, contentItem);

        for (Map.Entry<String, Tracker> trackerEntry : mGaTrackers.entrySet()) {
            String gaTrackerId = trackerEntry.getKey();
            Tracker tracker = trackerEntry.getValue();

            tracker.send(new HitBuilders.EventBuilder()
                            .setCustomDimension(1, getOrientation())
                            .setCategory(EVENT_CATEGORY_UI_ACTION)
                            .setAction("Save Story")
                            .setLabel(pageNameString)
                            .build()
            );

            eventLogger.logDebugAnalytics("GoogleAnalyticsPageViewHandler-reportSaveStory", "[" + gaTrackerId + "] save story for " + pageNameString);
        }
    }

    /**
     * Labels the saved video like gallery media: block path, then the position, then up to 20
     * characters of the content item's plain body.
     */
    @Override
    public void reportSaveVideo(DisplayBlock displayBlock, ContentItem contentItem, int position) {
        if (!ensureConfiguration())
        {
            eventLogger.logWarningAnalytics("GoogleAnalyticsPageViewHandler-reportSaveVideo", "GoogleAnalytics not configured, page reporting disabled");
            return;
        }

        String pageNameString = formatGalleryMediaPageUrl(displayBlock, contentItem, position);

        for (Map.Entry<String, Tracker> trackerEntry : mGaTrackers.entrySet()) {
            String gaTrackerId = trackerEntry.getKey();
            Tracker tracker = trackerEntry.getValue();

            tracker.send(new HitBuilders.EventBuilder()
                            .setCustomDimension(1, getOrientation())
                            .setCategory(EVENT_CATEGORY_UI_ACTION)
                            .setAction("Save Video")
                            .setLabel(pageNameString)
                            .build()
            );

            eventLogger.logDebugAnalytics("GoogleAnalyticsPageViewHandler-reportSaveVideo", "[" + gaTrackerId + "] save video for " + pageNameString);
        }
    }

    /**
     * Builds the label from the content item's plain body and the position, exactly as
     * reportSaveVideo does, under the action "Save Photo".
     */
    @Override
    public void reportSavePhoto(DisplayBlock displayBlock, ContentItem contentItem, MediaItem mediaItem, int position) {
        if (!ensureConfiguration())
        {
            eventLogger.logWarningAnalytics("GoogleAnalyticsPageViewHandler-reportSavePhoto", "GoogleAnalytics not configured, page reporting disabled");
            return;
        }

        String pageNameString = formatGalleryMediaPageUrl(displayBlock, contentItem, position);

        for (Map.Entry<String, Tracker> trackerEntry : mGaTrackers.entrySet()) {
            String gaTrackerId = trackerEntry.getKey();
            Tracker tracker = trackerEntry.getValue();

            tracker.send(new HitBuilders.EventBuilder()
                            .setCustomDimension(1, getOrientation())
                            .setCategory(EVENT_CATEGORY_UI_ACTION)
                            .setAction("Save Photo")
                            .setLabel(pageNameString)
                            .build()
            );

            eventLogger.logDebugAnalytics("GoogleAnalyticsPageViewHandler-reportSavePhoto", "[" + gaTrackerId + "] save photo for " + pageNameString);
        }
    }

    /**
     * Sends an app view only when contentItem is null, so the name is just the block path; when a
     * content item is given, nothing is sent.
     */
    @Override
    public void reportStaticLink(DisplayBlock displayBlock, ContentItem contentItem, String customUrl, DisplayBlock visibleBreakingBlock) {
        if (!ensureConfiguration()) {
            eventLogger.logWarningAnalytics(
                    "GoogleAnalyticsPageViewHandler-reportStaticLink",
                    "GoogleAnalytics not configured, page reporting disabled"
            );
        }
        else if (contentItem == null) {
                // With a null content item, formatPageUrl adds no title, so a block "Links" under
                // "More" is reported as "More / Links".
                String pageNameString = formatPageUrl(displayBlock, contentItem);
                for (Map.Entry<String, Tracker> trackerEntry : mGaTrackers.entrySet()) {
                String gaTrackerId = trackerEntry.getKey();
                Tracker tracker = trackerEntry.getValue();

                tracker.setScreenName(pageNameString);
                tracker.send(new HitBuilders.AppViewBuilder()
                        .setCustomDimension(1, getOrientation())
                        .build()
                );
                tracker.setScreenName(null); // Clear the screen name field when we're done

                eventLogger.logDebugAnalytics(
                        "GoogleAnalyticsPageViewHandler-reportStaticLink",
                        "[" + gaTrackerId + "] static link page view for " + pageNameString
                );
            }
        }
    }

    /**
     * Sends a "Breaking News Ticker Tap" event labelled with the content item's link. A null
     * content item sends nothing, because the label needs getLink.
     */
    @Override
    public void reportTappingBreakingNewsBar(DisplayBlock displayBlock, ContentItem contentItem) {
        if (!ensureConfiguration()) {
            eventLogger.logWarningAnalytics(
                    "GoogleAnalyticsPageViewHandler-reportTappingBreakingNewsBar",
                    "GoogleAnalytics not configured, page reporting disabled"
            );
        }
        else if (contentItem != null) {
            for (Map.Entry<String, Tracker> trackerEntry : mGaTrackers.entrySet()) {
                String gaTrackerId = trackerEntry.getKey();
                Tracker tracker = trackerEntry.getValue();
                tracker.send(new HitBuilders.EventBuilder()
                        .setCustomDimension(1, getOrientation())
                        .setCategory(EVENT_CATEGORY_UI_ACTION)
                        .setAction("Breaking News Ticker Tap")
                        .setLabel(contentItem.getLink())
                        .build()
                );

                eventLogger.logDebugAnalytics(
                        "GoogleAnalyticsPageViewHandler-reportTappingBreakingNewsBar",
                        "[" + gaTrackerId + "] Breaking News tap"
                );
            }
        }
    }

    /**
     * Sends an unlabelled "Push Notification Tap" event to each tracker.
     */
    @Override
    public void reportTappingPushNotification() {
        if (!ensureConfiguration()) {
            eventLogger.logWarningAnalytics(
                    "GoogleAnalyticsPageViewHandler-reportTappingPushNotification",
                    "GoogleAnalytics not configured, page reporting disabled"
            );
        }
        else {
            for (Map.Entry<String, Tracker> trackerEntry : mGaTrackers.entrySet()) {
                String gaTrackerId = trackerEntry.getKey();
                Tracker tracker = trackerEntry.getValue();

                tracker.send(new HitBuilders.EventBuilder()
                        .setCustomDimension(1, getOrientation())
                        .setCategory(EVENT_CATEGORY_UI_ACTION)
                        .setAction("Push Notification Tap")
                        .build()
                );

                eventLogger.logDebugAnalytics(
                        "GoogleAnalyticsPageViewHandler-reportTappingPushNotification",
                        "[" + gaTrackerId + "] push notify tap"
                );
            }
        }
    }

    /**
     * Ad request events carry only category, action and orientation, with no label.
     */
    @Override
    public void reportSplashAdRequest() {
        if (!ensureConfiguration()) {
            eventLogger.logWarningAnalytics(
                    "GoogleAnalyticsPageViewHandler-reportSplashAdRequest",
                    "GoogleAnalytics not configured, page reporting disabled"
            );
        }
        else {
            for (Map.Entry<String, Tracker> trackerEntry : mGaTrackers.entrySet()) {
                String gaTrackerId = trackerEntry.getKey();
                Tracker tracker = trackerEntry.getValue();

                tracker.send(new HitBuilders.EventBuilder()
                        .setCustomDimension(1, getOrientation())
                        .setCategory(EVENT_CATEGORY_ADS)
                        .setAction("Splash Ad Request")
                        .build()
                );

                eventLogger.logDebugAnalytics(
                        "GoogleAnalyticsPageViewHandler-reportSplashAdRequest",
                        "[" + gaTrackerId + "] splash ad request"
                );
            }
        }
    }

    /**
     * The flag only switches the action text, so media-viewer interstitial requests can be told
     * apart from the others in reports.
     */
    @Override
    public void reportInterstitialAdRequest(boolean isMediaViewer) {
        if (!ensureConfiguration()) {
            eventLogger.logWarningAnalytics(
                    "GoogleAnalyticsPageViewHandler-reportInterstitialAdRequest",
                    "GoogleAnalytics not configured, page reporting disabled"
            );
        }
        else {
            for (Map.Entry<String, Tracker> trackerEntry : mGaTrackers.entrySet()) {
                String gaTrackerId = trackerEntry.getKey();
                Tracker tracker = trackerEntry.getValue();

                tracker.send(new HitBuilders.EventBuilder()
                        .setCustomDimension(1, getOrientation())
                        .setCategory(EVENT_CATEGORY_ADS)
                        .setAction(isMediaViewer ? "Media Viewer Interstitial Ad Request" : "Interstitial Ad Request")
                        .build()
                );

                eventLogger.logDebugAnalytics(
                        "GoogleAnalyticsPageViewHandler-reportInterstitialAdRequest",
                        "[" + gaTrackerId + "] interstitial ad request"
                );
            }
        }
    }

    /**
     * Sends an unlabelled "Menu Open" event to each tracker.
     */
    @Override
    public void reportMenuOpen() {
        if (!ensureConfiguration()) {
            eventLogger.logWarningAnalytics(
                    "GoogleAnalyticsPageViewHandler-reportMenuOpen",
                    "GoogleAnalytics not configured, page reporting disabled"
            );
        }
        else {
            for (Map.Entry<String, Tracker> trackerEntry : mGaTrackers.entrySet()) {
                String gaTrackerId = trackerEntry.getKey();
                Tracker tracker = trackerEntry.getValue();

                tracker.send(new HitBuilders.EventBuilder()
                        .setCustomDimension(1, getOrientation())
                        .setCategory(EVENT_CATEGORY_UI_ACTION)
                        .setAction("Menu Open")
                        .build()
                );

                eventLogger.logDebugAnalytics(
                        "GoogleAnalyticsPageViewHandler-reportMenuOpen",
                        "[" + gaTrackerId + "] menu open"
                );
            }
        }
    }

    /**
     * Sends an unlabelled "Live Streaming Button Tap" event to each tracker.
     */
    @Override
    public void reportLiveStreamingTapped() {
        if (!ensureConfiguration()) {
            eventLogger.logWarningAnalytics(
                    "GoogleAnalyticsPageViewHandler-reportLiveStreamingTapped",
                    "GoogleAnalytics not configured, page reporting disabled"
            );
        }
        else {
            for (Map.Entry<String, Tracker> trackerEntry : mGaTrackers.entrySet()) {
                String gaTrackerId = trackerEntry.getKey();
                Tracker tracker = trackerEntry.getValue();

                tracker.send(new HitBuilders.EventBuilder()
                        .setCustomDimension(1, getOrientation())
                        .setCategory(EVENT_CATEGORY_UI_ACTION)
                        .setAction("Live Streaming Button Tap")
                        .build()
                );

                eventLogger.logDebugAnalytics(
                        "GoogleAnalyticsPageViewHandler-reportLiveStreamingTapped",
                        "[" + gaTrackerId + "] Live Streaming tapped"
                );
            }
        }
    }

    /**
     * Sends an unlabelled "Weather Button Tap" event to each tracker.
     */
    @Override
    public void reportWeatherIconTapped() {
        if (!ensureConfiguration()) {
            eventLogger.logWarningAnalytics(
                    "GoogleAnalyticsPageViewHandler-reportWeatherIconTapped",
                    "GoogleAnalytics not configured, page reporting disabled"
            );
        }
        else {
            for (Map.Entry<String, Tracker> trackerEntry : mGaTrackers.entrySet()) {
                String gaTrackerId = trackerEntry.getKey();
                Tracker tracker = trackerEntry.getValue();

                tracker.send(new HitBuilders.EventBuilder()
                        .setCustomDimension(1, getOrientation())
                        .setCategory(EVENT_CATEGORY_UI_ACTION)
                        .setAction("Weather Button Tap")
                        .build()
                );

                eventLogger.logDebugAnalytics(
                        "GoogleAnalyticsPageViewHandler-reportWeatherIconTapped",
                        "[" + gaTrackerId + "] Weather Icon tapped"
                );
            }
        }
    }

    /**
     * Rebuilds the id-to-block cache from the new root, so formatPageUrl resolves parent names
     * against the current hierarchy. Labels built before the first call carry no parent path.
     */
    @Override
    public void setHierarchy(DisplayBlock hierarchy) {
        // Cleared first so blocks missing from the new hierarchy no longer contribute names.
        displayBlocks.clear();
        fill(hierarchy);
    }

    /**
     * Drops the configuration so the next report call re-reads ga_id and builds new trackers. The
     * display-block cache is kept.
     */
    @Override
    public void reset() {
        trackingIds = null;
        mGaInstance = null;
        // Emptying the map matters because configure only adds to it; without this, old trackers
        // would keep receiving hits alongside the new ones.
        mGaTrackers.clear();
    }

    /**
     * Maps the dialog choice to an action text; "Unknown" remains for any enum value not listed. A
     * switch on an enum dereferences it, so rateAppAction must not be null.
     */
    @Override
    public void reportRateApp(PageviewHandler.RateAppAction rateAppAction) {
        if (!ensureConfiguration()) {
            eventLogger.logWarningAnalytics(
                    "GoogleAnalyticsPageViewHandler-reportRateApp",
                    "GoogleAnalytics not configured, page reporting disabled"
            );
        }
        else {
            String actionString = "Unknown";
            switch(rateAppAction) {
                case POSITIVE:
                    actionString = "Rate app - Yes, rate it - tapped";
                    break;
                case NEUTRAL:
                    actionString = "Rate app - Ask Later - tapped";
                    break;
                case NEGATIVE:
                    actionString = "Rate app - No, give feedback - tapped";
                    break;
            }
            for (Map.Entry<String, Tracker> trackerEntry : mGaTrackers.entrySet()) {
                String gaTrackerId = trackerEntry.getKey();
                Tracker tracker = trackerEntry.getValue();
                tracker.send(new HitBuilders.EventBuilder()
                        .setCustomDimension(1, getOrientation())
                        .setCategory(EVENT_CATEGORY_UI_ACTION)
                        .setAction(actionString)
                        .build()
                );
                eventLogger.logDebugAnalytics(
                        "GoogleAnalyticsPageViewHandler-reportRateApp",
                        "Reported GoogleAnalytics [" + gaTrackerId + "] rate app"
                );
            }

        }

    }

    /**
     * Follows the reportRateApp pattern for the location dialog: each listed choice gets its own
     * action text, unlisted values keep "Unknown", and the action must not be null.
     */
    @Override
    public void reportAllowLocationDialog(AllowLocationAction allowLocationAction) {
        if (!ensureConfiguration()) {
            eventLogger.logWarningAnalytics(
                    "GoogleAnalyticsPageViewHandler-reportRateApp",
                    "GoogleAnalytics not configured, page reporting disabled"
            );
        }
        else {
            String actionString = "Unknown";
            switch(allowLocationAction) {
                case ALLOW_LOCATION:
                    actionString = "Location Dialog Allow Tapped";
                    break;
                case DISALLOW_LOCATION:
                    actionString = "Location Dialog Don't Allow Tapped";
                    break;
                case CANCELED:
                    actionString = "Location Dialog Canceled Dialog";
                    break;
            }
            for (Map.Entry<String, Tracker> trackerEntry : mGaTrackers.entrySet()) {
                String gaTrackerId = trackerEntry.getKey();
                Tracker tracker = trackerEntry.getValue();
                tracker.send(new HitBuilders.EventBuilder()
                        .setCustomDimension(1, getOrientation())
                        .setCategory(EVENT_CATEGORY_UI_ACTION)
                        .setAction(actionString)
                        .build()
                );
                eventLogger.logDebugAnalytics(
                        "GoogleAnalyticsPageViewHandler-reportRateApp",
                        "Reported GoogleAnalytics [" + gaTrackerId + "] location dialog"
                );
            }

        }
    }

    /**
     * Depth-first walk that registers the block and all its descendants by id. A later block with
     * an id already seen replaces the earlier one, and recursion depth equals the hierarchy's
     * depth.
     */
    private void fill(DisplayBlock displayBlock)
    {
        displayBlocks.put(displayBlock.getId(), displayBlock);

        for(DisplayBlock db : displayBlock.getDisplayBlocks())
            fill(db);
    }

    /**
     * For example, path "News / Local", title "Fire", caption "Firefighters arrive at the scene"
     * and position 2 give "News / Local / Fire / Media / 2 - Firefighters arrive ". The caption is
     * cut to 20 characters, trailing space included.
     */
    private String formatStoryMediaPageUrl(DisplayBlock displayBlock, ContentItem contentItem, MediaItem mediaItem, int position)
    {
        String pageUrl = formatPageUrl(displayBlock, contentItem);
        pageUrl += " / Media";

        // Caption is not always available
        String caption = mediaItem != null ? mediaItem.getCaption() : "";

        // A null media item gives an empty caption, which addCaptionToUrl treats like null, so
        // only the position is added, if any.
        return pageUrl + addCaptionToUrl(caption, position);
    }

    /**
     * Passes a null content item to formatPageUrl, so the label holds only the block path, and the
     * content's plain body serves as the caption.
     */
    private String formatGalleryMediaPageUrl(DisplayBlock displayBlock, ContentItem contentItem, int position)
    {
        String pageUrl = formatPageUrl(displayBlock, null);

        String caption = null;
        if (contentItem != null)
            caption = contentItem.getPlainBody();

        return pageUrl + addCaptionToUrl(caption, position);
    }

    /**
     * Returns a suffix for a label. A caption longer than 20 characters is cut to its first 20.
     * With caption "Storm" and position 3 the suffix is " / 3 - Storm", and with position -1 it is
     * " / Storm". An empty or null caption gives " / 3", or "" for -1. Position 0 counts as
     * present.
     */
    private String addCaptionToUrl(String caption, int position)
    {
        if (caption != null && caption.length() > 20)
            caption = caption.substring(0, 20);

        // Checked after truncation, so a caption of exactly 20 characters is kept whole and only
        // null or empty captions drop to the branch that uses the position alone.
        if (caption != null && caption.length() > 0)
        {
            if (position > -1)
                return String.format(" / %d - %s", position, caption);
            else
                return String.format(" / %s", caption);
        }
        else
        {
            if (position > -1)
                return String.format(" / %d", position);
            else
                return "";
        }
    }

    /**
     * Builds "ancestors / block / title". Each ancestor name ends in " / ", the title gets a
     * leading " / ", and missing parts become empty strings. Block "Local", whose parent "News"
     * sits under a root with parent id 0, plus title "Fire", gives "News / Local / Fire"; the root
     * is never named. With both arguments null the result is "".
     */
    private String formatPageUrl(DisplayBlock displayBlock, ContentItem contentItem)
    {
        String parentBlockName = "";
        String blockName = "";
        if (displayBlock != null) {
            parentBlockName = getParentBlockName(displayBlock.getParentId());
            blockName = displayBlock.getName();
        }

        String contentTitle = "";
        if (contentItem != null && contentItem.getTitle() != null) {
            contentTitle = " / " + contentItem.getTitle();
        }

        return parentBlockName + blockName + contentTitle;
    }

    /**
     * Recursively prefixes each ancestor's name, stopping at a block whose parent id is 0 or at an
     * id missing from the cache. Trace for parent id 5 ("News", parent 1), where block 1 has
     * parent 0: the call for 1 returns "", so the result is "News / ".
     */
    private String getParentBlockName(int parentId)
    {
        DisplayBlock block = displayBlocks.get(parentId);

        if (block != null && block.getParentId() != 0)
            return getParentBlockName(block.getParentId()) + block.getName() + " / ";
        else
            return "";
    }

    /**
     * Any orientation other than landscape, including undefined, is reported as "Portrait". The
     * value is read on every hit, so a rotation shows up on the next report.
     */
    protected String getOrientation(){
        boolean isLandscape = this.app.getApplicationContext().getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE ? true : false;

        return isLandscape?"Landscape":"Portrait";
    }

}
