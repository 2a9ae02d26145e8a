/*
 * Reports article pageviews to Chartbeat and leaves every other analytics event in the
 * PageviewHandler interface as a no-op. init must run first, because ensureConfiguration reads the
 * stored api. Each reportPageview goes through ensureConfiguration, which loads settings from
 * VerveUtils once and then starts the tracker. After that, reportPageview sends the shaped title,
 * the section and the author. reset clears the cached configuration, so the next pageview reads
 * the settings again.
 */
package com.garrotor.droid.journalcourier.v2.chartbeat;

import android.app.Application;
import android.text.TextUtils;

import com.chartbeat.androidsdk.Tracker;
import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.capi.MediaItem;
import com.garrotor.capi.Verve;
import com.garrotor.droid.journalcourier.common.EventLogger;
import com.garrotor.droid.journalcourier.managers.PageviewHandler;
import com.garrotor.droid.journalcourier.managers.SettingsManager;
import com.garrotor.droid.journalcourier.v2.VerveApplication;
import com.garrotor.droid.journalcourier.v2.VerveUtils;

/**
 * Handles the reporting of pageviews to chartbeat
 */
public class ChartbeatPageViewHandler implements PageviewHandler {
    /**
     * Fetched from the application singleton when the object is built, so that instance must
     * already exist.
     */
    protected EventLogger eventLogger = VerveApplication.getInstance().getEventLogger();
    protected Verve api;
    protected Application app;
    /**
     * Set by configure and cleared by reset; while true, the settings fields below are not reread.
     */
    protected boolean isConfigured;
    protected boolean active;
    protected String accountId;
    protected String domain;
    protected String subDomain;
    protected String prefix;
    protected String suffix;
    /**
     * Maximum length of the full reported title, prefix and suffix included; a negative value
     * turns truncation off.
     */
    protected int truncateValue;

    /**
     * Must be called before any report method; until then api is null and ensureConfiguration
     * cannot run.
     */
    public void init(Application app, Verve api) {
        this.app = app;
        this.api = api;
    }

    /**
     * Returns false without configuring while the api has no user preferences. Otherwise it calls
     * startTrackerWithAccountId on every call, not just the first, whenever the settings allow
     * tracking.
     */
    protected boolean ensureConfiguration() {
        boolean tracking = false;
        if (api.getUserPreferences() != null) {
            if (!isConfigured) {
                configure();
            }

            if (active && !TextUtils.isEmpty(accountId) && !TextUtils.isEmpty(domain)) {
                Tracker.startTrackerWithAccountId(accountId, domain, app);
            }

            // Tracking needs the active flag plus a non-empty account id and domain; subDomain is
            // read but never used here.
            tracking = isConfigured && active &&
                    !TextUtils.isEmpty(accountId) && !TextUtils.isEmpty(domain);
        }

        return tracking;
    }

    /**
     * Copies every setting into fields so later pageviews use the cached values until reset.
     */
    protected void configure() {
        active = VerveUtils.isChartbeatActive();
        accountId = VerveUtils.getChartbeatAccountID();
        prefix = VerveUtils.getPrefix();
        suffix = VerveUtils.getSuffix();
        truncateValue = VerveUtils.getMaxTitleLength();
        domain = VerveUtils.getChartbeatDomain();
        subDomain = VerveUtils.getChartbeatSubDomain();
        eventLogger.logDebugConfig("ChartbeatPageViewHandler", "active: " + active +
                "accountId: " + accountId +
                ", domain: " + domain + "sub-domain: " + subDomain + ", prefix: " + prefix + ", suffix: " + suffix + ", truncateValue: " + truncateValue);
        isConfigured = true;
    }

    @Override
    public void reportMenuOpen() {

    }

    @Override
    public void reportLiveStreamingTapped() {

    }

    @Override
    public void reportWeatherIconTapped() {

    }

    @Override
    public void setHierarchy(DisplayBlock hierarchy) {

    }

    @Override
    public void reset() {
        // Forces configure to run again on the next ensureConfiguration, picking up changed
        // settings.
        isConfigured = false;
        Tracker.stopTracker();
    }

    @Override
    public void reportPageview(DisplayBlock displayBlock, ContentItem contentItem,
                               boolean showVideo, DisplayBlock visibleBrakingBlock,
                               SettingsManager.CategoryLayoutMode layoutMode) {
        // Also starts the tracker as a side effect when tracking is allowed.
        if (!ensureConfiguration()) {
            eventLogger.logWarningAnalytics("ChartbeatPageViewHandler-reportPageview", "Chartbeat not configured, page reporting disabled");
            return;
        }

        // Pages without an external id are skipped, since that id is the path passed to trackView.
        if (displayBlock != null && contentItem != null && !TextUtils.isEmpty(contentItem.getExternalId())) {
            String title = contentItem.getTitle();

            // The title keeps room for the prefix and suffix. For example, with truncateValue 50,
            // a 5-character prefix and a 10-character suffix, the title is cut to at most 35
            // characters. No cut happens when the prefix and suffix already reach the limit.
            if (truncateValue >= 0 && truncateValue > suffix.length() + prefix.length()) {
                int trunValue = truncateValue - (prefix.length() + suffix.length());
                title = title.substring(0, Math.min(trunValue, title.length()));
            }

            StringBuilder builder = new StringBuilder(title.length() + prefix.length() + suffix.length());
            builder.append(prefix).append(title).append(suffix);
            Tracker.trackView(contentItem.getExternalId(), builder.toString());
            // The display block's name is sent as the section.
            Tracker.setSections(displayBlock.getName());

            String author = contentItem.getCreator();

            if (!TextUtils.isEmpty(author)) {
                // Strips a leading "By" or "by" byline word. Because the trim runs first, this
                // anchors at the real start of the text.
                final String regex = "^(?:B|b)y";

                author = author.trim();
                author = author.replaceAll(regex, "");
                Tracker.setAuthors(author);
                eventLogger.logDebugAnalytics("ChartbeatPageViewHandler-reportPageview", author);
            }
        }
    }

    @Override
    public void reportCustomPageview(String url, Integer appCode, Integer categoryCode) {

    }

    @Override
    public void reportMediaThumbsView(DisplayBlock displayBlock, ContentItem contentItem) {

    }

    @Override
    public void reportMediaView(DisplayBlock displayBlock,
                                ContentItem contentItem,
                                MediaItem mediaItem,
                                boolean isStoryMedia,
                                int mediaIndex,
                                boolean stream) {

    }

    @Override
    public void reportVideoPlay(String videoURI,
                                DisplayBlock displayBlock,
                                ContentItem contentItem,
                                MediaItem mediaItem,
                                boolean isStoryMedia,
                                int mediaIndex,
                                VideoAction action) {

    }

    @Override
    public void reportShare(DisplayBlock displayBlock, ContentItem contentItem, String shareType) {

    }

    @Override
    public void reportComment(DisplayBlock displayBlock, ContentItem contentItem) {

    }

    @Override
    public void reportSaveStory(DisplayBlock displayBlock, ContentItem contentItem) {

    }

    @Override
    public void reportSaveVideo(DisplayBlock displayBlock, ContentItem contentItem, int mediaItemSwiped) {

    }

    @Override
    public void reportSavePhoto(DisplayBlock displayBlock, ContentItem contentItem, MediaItem mediaItem, int mediaItemSwiped) {

    }

    @Override
    public void reportStaticLink(DisplayBlock displayBlock, ContentItem contentItem, String link, DisplayBlock visibleBreakingNewsBlock) {

    }

    @Override
    public void reportTappingBreakingNewsBar(DisplayBlock visibleBreakingNewsBlock, ContentItem contentItem) {

    }

    @Override
    public void reportTappingPushNotification() {

    }

    @Override
    public void reportSplashAdRequest() {

    }

    @Override
    public void reportInterstitialAdRequest(boolean visible) {

    }

    @Override
    public void reportRateApp(RateAppAction action) {

    }

    @Override
    public void reportAllowLocationDialog(AllowLocationAction action) {

    }
}
