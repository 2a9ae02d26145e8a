/*
 * Sends the app's page-view and user-action reports to Flurry Analytics as named events with
 * string attribute maps. Each public report method first calls ensureConfiguration. That call
 * waits until the API has user preferences and, when Flurry is active with a non-empty key,
 * configures the agent and logs a Launch event; until then the report is dropped with a warning.
 * Report methods build a slash-separated screen path from the block hierarchy indexed by
 * setHierarchy, then pass it with item details to one of three private builders that add the
 * device orientation and call FlurryAgent.logEvent. init must run before any report, and reset
 * clears the configured flag so the next report configures the agent again.
 */
package com.garrotor.droid.journalcourier.v2.flurry;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.flurry.android.FlurryAgent;
import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.capi.MediaItem;
import com.garrotor.capi.PartnerModules;
import com.garrotor.capi.Verve;
import com.garrotor.droid.journalcourier.common.EventLogger;
import com.garrotor.droid.journalcourier.managers.PageviewHandler;
import com.garrotor.droid.journalcourier.managers.SettingsManager;
import com.garrotor.droid.journalcourier.v2.VerveApplication;
import com.garrotor.droid.journalcourier.v2.VerveUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Reports page views and user actions to Flurry; the app calls these methods whenever a page view occurs.
 */
public class FlurryPageViewHandler implements PageviewHandler
{
    /**
     * Each constant's text, returned by toString, is the event name sent to Flurry, so changing a
     * string changes the name under which events are reported.
     */
    public enum Action
    {
        LAUNCH("Launch"),
        SCREEN_VIEW("Screen View"),
        SEARCH("Search"),
        PLAY("Video play"),
        PREROLL("Preroll"),
        SHARE_VIDEO("Share Video"),
        SHARE_STORY("Share Story"),
        COMMENT_SCREEN("Comment Screen"),
        SAVE_STORY("Save Story"),
        SAVE_VIDEO("Save Video"),
        SAVE_PHOTO("Save Photo"),
        BREAKING_NEWS_TAP("Breaking News Ticker Tap"),
        PUSH_NOTIFY_TAP("Push Notification Tap"),
        MENU_OPEN("Menu Open"),
        SPLASH_AD_REQUEST("Splash Ad Request"),
        LIVE_STREAMING_TAP("Live Streaming Button Tap"),
        MEDIA_VIEWER_INTERSTITIAL_AD_REQUEST("Media Viewer Interstitial Ad Request"),
        INTERSTITIAL_AD_REQUEST("Interstitial Ad Request"),
        WEATHER_ICON_TAP("Weather Button Tap");


        private String stringValue;
        Action(String action)
        {
            stringValue = action;
        }
        @Override
        public String toString()
        {
            return stringValue;
        }
    }

    /**
     * The text of each constant is sent as the value of the "event_category" attribute by the
     * share and action builders.
     */
    public enum EventCategory
    {
        EVENT_CATEGORY_UI_ACTION("ui_action"),
        EVENT_CATEGORY_VIDEO("video"),
        EVENT_CATEGORY_ADS("ads");


        private String stringValue;
        EventCategory(String action)
        {
            stringValue = action;
        }
        @Override
        public String toString()
        {
            return stringValue;
        }
    }

    /**
     * Used for orientation, agent initialisation and system services, and cast to VerveApplication
     * in reportCustomPageview, so search reports need it to be that subclass.
     */
    private Application app;
    /**
     * Read only to check whether user preferences exist yet; init must set it before any report,
     * since ensureConfiguration dereferences it.
     */
    private Verve api;
    /**
     * Set by configure and cleared by reset; while false, every report first tries to configure
     * the agent.
     */
    private boolean isConfigured;
    /**
     * Index from block id to block, filled by setHierarchy; until it is filled, parent lookups
     * find nothing and screen paths carry no parent names.
     */
    private Map<Integer, DisplayBlock> displayBlocks = new HashMap<Integer, DisplayBlock>();
    private EventLogger eventLogger;

    /**
     * Fetches the logger from the application singleton, so that instance must exist before this
     * handler is constructed.
     */
    public FlurryPageViewHandler()
    {
        eventLogger = VerveApplication.getInstance().getEventLogger();
    }

    @Override
    public void init(Application app, Verve api)
    {
        this.app = app;
        this.api = api;
    }

    @Override
    public void reportAllowLocationDialog(AllowLocationAction action)
    {

    }

    /**
     * Returns false while the API has no user preferences. Otherwise it configures the agent on
     * the first call where Flurry is active and has a non-empty key, then reports the flag. For
     * example, with preferences present, Flurry active and a key set, the first call runs
     * configure and returns true, and later calls return true without configuring again. With
     * Flurry inactive, every call returns false and every report is dropped.
     */
    private boolean ensureConfiguration()
    {
        boolean configured = true;

        // Don't start to report pageviews until user is created
        if (api.getUserPreferences()==null)
        {
            configured = false;
        }
        else
        {
            // Initialize
            if ( !isConfigured  && VerveUtils.isFlurryActive() && !TextUtils.isEmpty(VerveUtils.getFlurryAPIKey()) )
                configure();
            // Returns the flag rather than true because configure is skipped when Flurry is
            // inactive or the key is empty.
            configured = isConfigured;
        }

        return configured;
    }

    /**
     * Builds a share event: orientation is always present, and each other argument is added only
     * when non-null, with platform under "service" and section under "category". Unlike page
     * events, it does not call onPageView.
     */
    private void reportShareEvent(Action actionType,
                                  EventCategory eventCategory,
                                  String platform,
                                  String section,
                                  String itemId,
                                  String itemTitle,
                                  String itemUrl,
                                  boolean timedEvent)
    {
        Map<String, String> dict = new HashMap<String, String>();

        dict.put("orientation", getOrientation());

        if ( null!=platform )
            dict.put("service", platform);

        if ( null!=section )
            dict.put("category", section);

        if ( null!=eventCategory )
            dict.put("event_category", eventCategory.toString());

        if ( null!=itemId )
            dict.put("external_id", itemId);

        if ( null!=itemTitle )
            dict.put("title", itemTitle);

        if ( null!=itemUrl )
            dict.put("url", itemUrl);

        FlurryAgent.logEvent(actionType.toString(), dict, timedEvent);
    }

    /**
     * Builds a page event from the arguments, leaving out null values, then logs it and counts a
     * page view.
     */
    private void reportPageEvent(Action actionType,
                                 String itemId,
                                 String pageUrl,
                                 String section,
                                 String itemTitle,
                                 SettingsManager.CategoryLayoutMode layout,
                                 String itemUrl,
                                 boolean isArticleDetail,
                                 boolean timedEvent)
    {
        Map<String, String> dict = new HashMap<String, String>();
        // Any non-empty pageUrl switches the event name to Screen View, whatever actionType says;
        // a null or empty pageUrl keeps actionType's name.
        boolean isScreenView = !TextUtils.isEmpty(pageUrl);

        dict.put("orientation", getOrientation());

        if ( null!=itemId )
            dict.put("external_id", itemId);

        if ( null!=pageUrl )
            dict.put("pageurl", pageUrl);

        if ( null!=section )
            dict.put("category", section);

        if ( null!=itemTitle )
            dict.put("title", itemTitle);

        if ( null!=layout )
            dict.put("category_layout", layout.getValue());
        // Unlike the other attributes, this one is always present, as "true" or "false".
        dict.put("article_detail", String.valueOf(isArticleDetail));

        if ( null!=itemUrl )
            dict.put("url", itemUrl);

        FlurryAgent.logEvent(isScreenView?Action.SCREEN_VIEW.toString():actionType.toString(), dict, timedEvent);
        // Called after every page event, so each screen report also counts toward Flurry's
        // page-view total.
        FlurryAgent.onPageView();
    }

    /**
     * Builds a named action event. The layout value, when given, goes under "external_id"; every
     * caller here passes null, so in practice the map holds orientation, event category and an
     * optional page url.
     */
    private void reportActionEvent(Action actionType, EventCategory eventCategory, String pageUrl, SettingsManager.CategoryLayoutMode layout, boolean timedEvent)
    {
        Map<String, String> dict = new HashMap<String, String>();

        dict.put("orientation", getOrientation());

        if ( null!=layout )
            dict.put("external_id", layout.getValue());

        if ( null!=eventCategory )
            dict.put("event_category", eventCategory.toString());

        if ( null!=pageUrl )
            dict.put("pageurl", pageUrl);

        FlurryAgent.logEvent(actionType.toString(), dict, timedEvent);
    }

    /**
     * The log settings are applied before FlurryAgent.init so they are in place when the agent
     * starts. The flag is set before the Launch event is logged.
     */
    private void configure()
    {
        FlurryAgent.setLogEnabled(VerveUtils.isFlurryLoggingEnabled());
        FlurryAgent.setLogLevel(VerveUtils.getFlurryLogLevel());
        // Turns event logging back on, because reset switches it off.
        FlurryAgent.setLogEvents(true);
        FlurryAgent.init(app, VerveUtils.getFlurryAPIKey());
        isConfigured = true;

        Map<String, String> dict = new HashMap<String, String>();
        // Holds the name of the first enabled location provider, GPS first, or "no" when none is
        // enabled.
        dict.put("location_authorization", getLocationEnabled(app));

        if(isNotificationEnabled(app))
            dict.put("notifications_authorization", "yes");
        else
            dict.put("notifications_authorization", "no");

        // Logged on every call to configure, so after a reset the next report produces another
        // Launch event.
        FlurryAgent.logEvent(Action.LAUNCH.toString(), dict, false);
    }

    /**
     * Disables agent logging and clears the flag; the following report runs configure again, which
     * re-enables event logging.
     */
    @Override
    public void reset()
    {
        isConfigured = false;
        FlurryAgent.setLogEnabled(false);
        FlurryAgent.setLogEvents(false);
    }

    @Override
    public void reportRateApp(RateAppAction action)
    {
    }

    /**
     * Handles screens that are not display blocks. Search reports the query term as an action
     * event. Settings and About report a fixed screen name. Any other module id reports nothing.
     */
    @Override
    public void reportCustomPageview(String guid, Integer displayBlockId, Integer partnerModuleId)
    {
        if ( !ensureConfiguration() )
        {
            eventLogger.logWarningAnalytics("FlurryPageViewHandler-reportCustomPageview","Flurry not configured, page reporting disabled");
            return;
        }

        if (partnerModuleId==PartnerModules.SEARCH)
        {
            String searchTerm = null;

            if (((VerveApplication)this.app).getCAPI().getSearchDisplayBlock()!=null)
            {
                String searchUrl = ((VerveApplication)this.app).getCAPI().getSearchDisplayBlock().getXmlUrl();
                // The search term is the "q" query parameter of the search display block's XML
                // url.
                searchTerm = Uri.parse(searchUrl).getQueryParameter("q");
            }

            // When no search block exists, or its url lacks a "q" parameter, nothing is reported.
            if(searchTerm!=null)
            {
                reportActionEvent(Action.SEARCH,EventCategory.EVENT_CATEGORY_UI_ACTION,searchTerm,null,false);
                eventLogger.logDebugAnalytics("FlurryPageViewHandler-reportCustomPageview","Reported Flurry search for \""+searchTerm+"\"");
            }
        }
        else
        {
            String calculatedId = null;
            if (partnerModuleId==PartnerModules.SETTINGS)
                calculatedId = "Settings";
            else if (partnerModuleId==PartnerModules.ABOUT)
                calculatedId = "Settings / About";

            if (calculatedId!=null)
            {
                // The fixed name is passed as pageUrl, so reportPageEvent logs it as Screen View
                // with "pageurl" set to "Settings" or "Settings / About".
                reportPageEvent(Action.SCREEN_VIEW, null, calculatedId,null,null,null,null,false,  false );
                eventLogger.logDebugAnalytics("FlurryPageViewHandler-reportCustomPageview","Reported Flurry page view for "+calculatedId);
            }
        }
    }

    @Override
    public void reportPageview(DisplayBlock displayBlock, ContentItem contentItem, boolean isBreakingStory, DisplayBlock nearestBreakingBlock, SettingsManager.CategoryLayoutMode categoryLayout)
    {

        if ( !ensureConfiguration() )
        {
            eventLogger.logWarningAnalytics("FlurryPageViewHandler-reportPageview","Flurry not configured, page reporting disabled");
            return;
        }

        // The screen path is the parent names, then the block name, then the item title, for
        // example "News / Sports / Big Game".
        String calculatedId = formatPageUrl(displayBlock, contentItem);
        boolean isArticleDetail = false;

        String section = null;
        if (displayBlock!=null)
            section = displayBlock.getName();

        String itemId = null;
        String itemTitle = null;
        String itemUrl = null;

        // A content item marks the view as an article detail and adds its external id, title and
        // link.
        if (contentItem!=null)
        {
            isArticleDetail = true;
            itemId = contentItem.getExternalId();
            itemTitle = contentItem.getTitle();
            itemUrl = contentItem.getLink();
        }

        // This is the only report that passes the category layout, which is sent as
        // "category_layout".
        reportPageEvent(Action.SCREEN_VIEW, itemId, calculatedId,section,itemTitle,categoryLayout,itemUrl, isArticleDetail , false );

        eventLogger.logDebugAnalytics("FlurryPageViewHandler-reportPageview","Reported Flurry page view for " + calculatedId);
    }

    @Override
    public void reportMediaThumbsView(DisplayBlock displayBlock, ContentItem contentItem)
    {
        if ( !ensureConfiguration() )
        {
            eventLogger.logWarningAnalytics("FlurryPageViewHandler-reportMediaThumbsView","Flurry not configured, page reporting disabled");
            return;
        }

        boolean isArticleDetail = false;
        String section = null;
        if (displayBlock!=null)
            section = displayBlock.getName();

        String itemId = null;
        String itemTitle = null;
        String itemUrl = null;

        if (contentItem!=null)
        {
            isArticleDetail = true;
            itemId = contentItem.getExternalId();
            itemTitle = contentItem.getTitle();
            itemUrl = contentItem.getLink();
        }

        // Appends " / Media" to the block-and-title path, so "Sports / Big Game" becomes "Sports /
        // Big Game / Media".
        String calculatedId = formatPageUrl(displayBlock, contentItem) + " / Media";
        reportPageEvent(Action.SCREEN_VIEW, itemId, calculatedId,section,itemTitle,null,itemUrl, isArticleDetail , false );
        eventLogger.logDebugAnalytics("FlurryPageViewHandler-reportMediaThumbsView","Reported Flurry page view for "+calculatedId);

    }

    @Override
    public void reportMediaView(DisplayBlock displayBlock, ContentItem item, MediaItem mediaItem, boolean storyMedia, int swipePosition, boolean notTappedVariantEliminated)
    {

        if ( !ensureConfiguration() )
        {
            eventLogger.logWarningAnalytics("FlurryPageViewHandler-reportMediaView","Flurry not configured, page reporting disabled");
            return;
        }

        String calculatedId;
        // Story media is named after the story path plus the media caption. Gallery media uses
        // only the block path plus the item's body text.
        if (storyMedia)
            calculatedId = formatStoryMediaPageUrl(displayBlock, item, mediaItem, swipePosition);
        else
            calculatedId = formatGalleryMediaPageUrl(displayBlock, item, swipePosition);

        boolean isArticleDetail = false;
        String section = null;
        if (displayBlock!=null)
            section = displayBlock.getName();

        String itemId = null;
        String itemTitle = null;
        String itemUrl = null;

        if (item!=null)
        {
            isArticleDetail = true;
            itemId = item.getExternalId();
            itemTitle = item.getTitle();
            itemUrl = item.getLink();
        }

        reportPageEvent(Action.SCREEN_VIEW, itemId, calculatedId,section,itemTitle,null,itemUrl, isArticleDetail , false );
        eventLogger.logDebugAnalytics("FlurryPageViewHandler-reportMediaView","Reported Flurry page view for " + calculatedId);

    }

    @Override
    public void reportVideoPlay(String unformattedVideoUrl, DisplayBlock displayBlock, ContentItem item, MediaItem videoMediaItem, boolean storyMedia, int swipePosition, VideoAction videoAction)
    {
        if ( !ensureConfiguration() )
        {
            eventLogger.logWarningAnalytics("FlurryPageViewHandler-reportVideoPlay","Flurry not configured, page reporting disabled");
            return;
        }

        String calculatedId;
        // Without a block no path can be built, so the raw video url is reported as the page url.
        if (displayBlock==null)
            calculatedId = unformattedVideoUrl;
        else
            if (storyMedia)
                calculatedId = formatStoryMediaPageUrl(displayBlock, item, videoMediaItem, swipePosition);
            else
                calculatedId = formatGalleryMediaPageUrl(displayBlock, item, swipePosition);

        // Only video start and preroll start are reported, both in the video category; any other
        // action is ignored.
        switch (videoAction)
        {
            case VIDEO_START:
            {
                reportActionEvent(Action.PLAY, EventCategory.EVENT_CATEGORY_VIDEO, calculatedId,null, false);
                eventLogger.logDebugAnalytics("FlurryPageViewHandler-reportVideoPlay","Reported Flurry video view for " + calculatedId);
            }
            break;
            case PREROLL_AD_START:
            {
                reportActionEvent(Action.PREROLL, EventCategory.EVENT_CATEGORY_VIDEO, calculatedId,null, false);
                eventLogger.logDebugAnalytics("FlurryPageViewHandler-reportVideoPlay","Reported Flurry video view for " + calculatedId);
            }
            break;
            default:
            break;
        }
    }

    @Override
    public void reportShare(DisplayBlock displayBlock, ContentItem item, String socialNetwork)
    {
        if ( !ensureConfiguration() )
        {
            eventLogger.logWarningAnalytics("FlurryPageViewHandler-reportShare","Flurry not configured, page reporting disabled");
            return;
        }

        // Test for Video Block

        boolean videoBlock = VerveUtils.isItemFromVideoBlock(item, displayBlock);
        // Items from a video block count as Share Video; all other items count as Share Story.
        Action action = videoBlock ? Action.SHARE_VIDEO : Action.SHARE_STORY;
        // This id appears only in the debug log; the event itself carries the network, section and
        // item fields. The video branch passes swipe position 0, so its id ends with " / 0" or " /
        // 0 - <caption>".
        String calculatedId = videoBlock ? formatGalleryMediaPageUrl(displayBlock, item, 0) : formatPageUrl(displayBlock, item);

        String section = null;
        if (displayBlock!=null)
            section = displayBlock.getName();

        String itemId = null;
        String itemTitle = null;
        String itemUrl = null;

        if (item!=null)
        {
            itemId = item.getExternalId();
            itemTitle = item.getTitle();
            itemUrl = item.getLink();
        }

        reportShareEvent(action,EventCategory.EVENT_CATEGORY_UI_ACTION,socialNetwork,section,itemId,itemTitle,itemUrl, false );
        eventLogger.logDebugAnalytics("FlurryPageViewHandler-reportShare","Reported Flurry share:"+socialNetwork+" for "+calculatedId);

    }

    @Override
    public void reportComment(DisplayBlock displayBlock, ContentItem item)
    {
        if ( !ensureConfiguration() )
        {
            eventLogger.logWarningAnalytics("FlurryPageViewHandler-reportComment","Flurry not configured, page reporting disabled");
            return;
        }

        // The path is reported as "pageurl" on a Comment Screen action event rather than as a
        // screen view.
        String calculatedId = formatPageUrl(displayBlock, item);
        reportActionEvent(Action.COMMENT_SCREEN, EventCategory.EVENT_CATEGORY_UI_ACTION, calculatedId,null, false);
        eventLogger.logDebugAnalytics("FlurryPageViewHandler-reportShare","Reported Flurry comment for "+calculatedId);
    }

    @Override
    public void reportSaveStory(DisplayBlock displayBlock, ContentItem item)
    {
        if ( !ensureConfiguration() )
        {
            eventLogger.logWarningAnalytics("FlurryPageViewHandler-reportSaveStory","Flurry not configured, page reporting disabled");
            return;
        }

        String calculatedId = formatPageUrl(displayBlock, item);
        reportActionEvent(Action.SAVE_STORY, EventCategory.EVENT_CATEGORY_UI_ACTION, calculatedId,null, false);
        eventLogger.logDebugAnalytics("FlurryPageViewHandler-reportSaveStory","Reported Flurry save story for "+calculatedId);
    }

    @Override
    public void reportSaveVideo(DisplayBlock displayBlock, ContentItem item, int swipePosition)
    {

        if ( !ensureConfiguration() )
        {
            eventLogger.logWarningAnalytics("FlurryPageViewHandler-reportSaveVideo","Flurry not configured, page reporting disabled");
            return;
        }

        // Names the save after the gallery path, so the item's body text and the swipe position
        // make up the suffix.
        String calculatedId = formatGalleryMediaPageUrl(displayBlock, item, swipePosition);
        reportActionEvent(Action.SAVE_VIDEO, EventCategory.EVENT_CATEGORY_UI_ACTION, calculatedId,null, false);
        eventLogger.logDebugAnalytics("FlurryPageViewHandler-reportSaveVideo","Reported Flurry save video for "+calculatedId);
    }

    @Override
    public void reportSavePhoto(DisplayBlock displayBlock, ContentItem item, MediaItem mediaItem, int swipePosition)
    {

        if ( !ensureConfiguration() )
        {
            eventLogger.logWarningAnalytics("FlurryPageViewHandler-reportSavePhoto","Flurry not configured, page reporting disabled");
            return;
        }

        // The suffix comes from the item's body text, not from the media item's caption; the media
        // item is not read.
        String calculatedId = formatGalleryMediaPageUrl(displayBlock, item, swipePosition);
        reportActionEvent(Action.SAVE_PHOTO, EventCategory.EVENT_CATEGORY_UI_ACTION, calculatedId,null, false);
        eventLogger.logDebugAnalytics("FlurryPageViewHandler-reportSaveVideo","Reported Flurry save photo for "+calculatedId);

    }

    @Override
    public void reportStaticLink(DisplayBlock displayBlock, ContentItem item, String url, DisplayBlock nearestDisplayBlock)
    {

        if ( !ensureConfiguration() )
        {
            eventLogger.logWarningAnalytics("FlurryPageViewHandler-reportStaticLink","Flurry not configured, page reporting disabled");
            return;
        }

        // Reports a screen view only when no content item is given; with an item, nothing is
        // logged.
        if (item == null)
        {
            String calculatedId = formatPageUrl(displayBlock, null);
            String section = null;
            if (displayBlock!=null)
                section = displayBlock.getName();

            reportPageEvent(Action.SCREEN_VIEW, null, calculatedId,section,null, null,null, false , false );
            eventLogger.logDebugAnalytics("FlurryPageViewHandler-reportStaticLink","Reported Flurry static link page view for " + calculatedId);
        }
    }

    @Override
    public void reportTappingBreakingNewsBar(DisplayBlock displayBlock, ContentItem item)
    {

        if ( !ensureConfiguration() )
        {
            eventLogger.logWarningAnalytics("FlurryPageViewHandler-reportTappingBreakingNewsBar","Flurry not configured, page reporting disabled");
            return;
        }

        // Reported only when an item is present, but none of the item's details are sent with the
        // event.
        if (item != null)
        {
            reportActionEvent(Action.BREAKING_NEWS_TAP,EventCategory.EVENT_CATEGORY_UI_ACTION, null, null, false);
            eventLogger.logDebugAnalytics("FlurryPageViewHandler-reportTappingBreakingNewsBar","Reported Flurry Breaking News Tapped");
        }

    }

    @Override
    public void reportTappingPushNotification()
    {

        if ( !ensureConfiguration() )
        {
            eventLogger.logWarningAnalytics("FlurryPageViewHandler-reportTappingPushNotification","Flurry not configured, page reporting disabled");
            return;
        }

        reportActionEvent(Action.PUSH_NOTIFY_TAP, EventCategory.EVENT_CATEGORY_UI_ACTION, null, null, false);
        eventLogger.logDebugAnalytics("FlurryPageViewHandler-reportTappingPushNotification","Reported Flurry Push Notification Tapped");

    }

    @Override
    public void reportSplashAdRequest()
    {

        if ( !ensureConfiguration() )
        {
            eventLogger.logWarningAnalytics("FlurryPageViewHandler-reportSplashAdRequest","Flurry not configured, page reporting disabled");
            return;
        }

        reportActionEvent(Action.SPLASH_AD_REQUEST, EventCategory.EVENT_CATEGORY_ADS, null, null, false);
        eventLogger.logDebugAnalytics("FlurryPageViewHandler-reportSplashAdRequest","Reported Flurry splash ad request");

    }

    @Override
    public void reportInterstitialAdRequest(boolean mediaViewerNavigationRequest)
    {

        if ( !ensureConfiguration() )
        {
            eventLogger.logWarningAnalytics("FlurryPageViewHandler-reportInterstitialAdRequest","Flurry not configured, page reporting disabled");
            return;
        }

        // Requests made from media viewer navigation get their own event name; all others count as
        // plain interstitial requests.
        reportActionEvent(mediaViewerNavigationRequest?Action.MEDIA_VIEWER_INTERSTITIAL_AD_REQUEST:Action.INTERSTITIAL_AD_REQUEST, EventCategory.EVENT_CATEGORY_ADS, null, null, false);
        eventLogger.logDebugAnalytics("FlurryPageViewHandler-reportInterstitialAdRequest","Reported Flurry interstitial ad request");
    }

    @Override
    public void reportMenuOpen()
    {

        if ( !ensureConfiguration() )
        {
            eventLogger.logWarningAnalytics("FlurryPageViewHandler-reportMenuOpen","Flurry not configured, page reporting disabled");
            return;
        }

        reportActionEvent(Action.MENU_OPEN, EventCategory.EVENT_CATEGORY_UI_ACTION, null, null, false);
        eventLogger.logDebugAnalytics("FlurryPageViewHandler-reportMenuOpen","Reported Flurry menu open");
    }

    @Override
    public void reportLiveStreamingTapped()
    {
        if ( !ensureConfiguration() )
        {
            eventLogger.logWarningAnalytics("FlurryPageViewHandler-reportLiveStreamingTapped","Flurry not configured, page reporting disabled");
            return;
        }

        reportActionEvent(Action.LIVE_STREAMING_TAP, EventCategory.EVENT_CATEGORY_UI_ACTION, null, null, false);
        eventLogger.logDebugAnalytics("FlurryPageViewHandler-reportLiveStreamingTapped","Reported Flurry Live Streaming tapped");
    }

    @Override
    public void reportWeatherIconTapped()
    {
        if ( !ensureConfiguration() )
        {
            eventLogger.logWarningAnalytics("FlurryPageViewHandler-reportWeatherIconTapped","Flurry not configured, page reporting disabled");
            return;
        }

        reportActionEvent(Action.WEATHER_ICON_TAP, EventCategory.EVENT_CATEGORY_UI_ACTION, null, null, false);
        eventLogger.logDebugAnalytics("FlurryPageViewHandler-reportWeatherIconTapped","Reported Flurry Weather Icon tapped");
    }

    /**
     * Clears the index before refilling it, so ids from a previous hierarchy cannot resolve parent
     * names.
     */
    @Override
    public void setHierarchy(DisplayBlock hierarchy)
    {
        displayBlocks.clear();
        fill(hierarchy);
    }

    /**
     * Walks the tree depth first, indexing each block by id. If two blocks share an id, the one
     * visited later replaces the earlier one. The block passed in and its child list must be
     * non-null.
     */
    private void fill(DisplayBlock displayBlock)
    {
        displayBlocks.put(displayBlock.getId(), displayBlock);

        for (DisplayBlock childDisplayBlock : displayBlock.getDisplayBlocks())
        {
            fill(childDisplayBlock);
        }
    }

    /**
     * For example, path "Sports / Big Game", caption "Team photo" and swipe position 2 give
     * "Sports / Big Game / Media / 2 - Team photo". A null media item adds only the position.
     */
    private String formatStoryMediaPageUrl(DisplayBlock displayBlock, ContentItem contentItem, MediaItem mediaItem, int swipePosition)
    {
        String calculatedId = formatPageUrl(displayBlock, contentItem) + " / Media";
        String caption = mediaItem != null ? mediaItem.getCaption() : "";
        caption = addCaptionToUrl(caption, swipePosition);
        return calculatedId + caption;
    }

    /**
     * Leaves out the item title by passing null, then adds the first 20 characters of the item's
     * body text. For example, block "Video", body "abcdefghijklmnopqrstuvwxyz" and position 1 give
     * "Video / 1 - abcdefghijklmnopqrst".
     */
    private String formatGalleryMediaPageUrl(DisplayBlock displayBlock, ContentItem contentItem, int swipePosition)
    {
        String calculatedId = formatPageUrl(displayBlock, null);
        String caption = null;
        if (contentItem != null)
            caption = contentItem.getPlainBody();

        caption = addCaptionToUrl(caption, swipePosition);
        return calculatedId + caption;
    }

    /**
     * Cuts the caption to at most 20 characters and adds the swipe position when it is zero or
     * more. For example, caption "Fire" at position 3 gives " / 3 - Fire"; an empty caption at
     * position 0 gives " / 0"; a null caption at -1 gives "".
     */
    private String addCaptionToUrl(String caption, int swipePosition)
    {
        if (caption != null && caption.length() > 20)
            caption = caption.substring(0, 20);

        if (caption != null && caption.length() > 0)
            if (swipePosition > -1)
                return String.format(" / %d - %s", swipePosition, caption);
            else
                return String.format(" / %s", caption);
        else
            if (swipePosition > -1)
                return String.format(" / %d", swipePosition);

        return "";
    }

    /**
     * Joins parent names, block name and " / title" with no separator checks. For example, with
     * root 1 (parent 0), News 2 (parent 1) and Sports 5 (parent 2), Sports with item "Big Game"
     * gives "News / " + "Sports" + " / Big Game". A null block leaves only the title part.
     */
    private String formatPageUrl(DisplayBlock displayBlock, ContentItem contentItem)
    {
        String parentName = "";
        String currentName = "";

        if (displayBlock != null)
        {
            int parentId = displayBlock.getParentId();
            parentName = getParentBlockName(parentId);
            currentName = displayBlock.getName();
        }

        String title = "";

        if (contentItem != null)
        {
            if (contentItem.getTitle() != null)
                title = " / " + contentItem.getTitle();
        }

        return parentName + currentName + title;
    }

    /**
     * Recursively builds "Grandparent / Parent / " from the id index, outermost first, each name
     * followed by " / ".
     */
    private String getParentBlockName(int parentId)
    {
        String result = "";
        DisplayBlock parentBlock = displayBlocks.get(parentId);
        // A block whose own parent id is 0, and any id missing from the index, adds nothing; this
        // also ends the recursion.
        if (parentBlock != null && parentBlock.getParentId() != 0)
            result = getParentBlockName(parentBlock.getParentId()) + parentBlock.getName() + " / ";

        return result;
    }

    /**
     * Reads the current configuration each time. Anything other than landscape, including an
     * undefined orientation, is reported as Portrait.
     */
    protected String getOrientation() {
        int orientation = app.getApplicationContext()
                .getResources()
                .getConfiguration().orientation;
        boolean landscape = orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        return landscape ? "Landscape" : "Portrait";
    }

    /**
     * Returns false without asking the system when push is turned off in the app's settings.
     */
    private boolean isNotificationEnabled(Context context)
    {
        SettingsManager settingsManager = SettingsManager.getInstance();
        boolean enabled = false;

        if(settingsManager.isPushEnabled()) {
            // Below API level 19, enabled push is taken as allowed, with no system check.
            if (Build.VERSION.SDK_INT < 19) {
                enabled = true;
            } else {
                AppOpsManager mAppOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                ApplicationInfo appInfo = context.getApplicationInfo();
                String pkg = context.getApplicationContext().getPackageName();
                int uid = appInfo.uid;
                Class appOpsClass = null;
                try {
                    // Reads the post-notification op code and calls checkOpNoThrow through
                    // reflection; notifications count as enabled only when the result is
                    // MODE_ALLOWED.
                    appOpsClass = Class.forName(AppOpsManager.class.getName());
                    Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE, String.class);
                    Field opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");

                    int value = (int) opPostNotificationValue.get(Integer.class);
                    enabled = ((int) checkOpNoThrowMethod.invoke(mAppOps, value, uid, pkg) == AppOpsManager.MODE_ALLOWED);

                } catch (Exception e) {
                    // Any reflection failure is logged at debug level, and the method reports
                    // notifications as disabled.
                    eventLogger.logDebugAnalytics("FlurryPageViewHandler-isNotificationEnabled", e.getMessage());
                }
            }
        }

        return enabled;
    }

    /**
     * Prefers GPS over network, returning that provider's name. It returns "no" when neither is
     * enabled or the location service is unavailable.
     */
    private String getLocationEnabled(Context context)
    {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm != null)
        {
            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
                return LocationManager.GPS_PROVIDER;
            else if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                return LocationManager.NETWORK_PROVIDER;
        }
        return "no";
    }
}
