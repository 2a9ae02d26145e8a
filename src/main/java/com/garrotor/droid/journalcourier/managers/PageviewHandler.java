/*
 * Contract for reporting usage events to a reporting service. init supplies the Application and
 * the Verve client, setHierarchy supplies the root display block, and each report method records
 * one user action or screen.
 */
package com.garrotor.droid.journalcourier.managers;

import android.app.Application;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.capi.MediaItem;
import com.garrotor.capi.Verve;

public interface PageviewHandler {
	enum RateAppAction {
		POSITIVE, NEUTRAL, NEGATIVE
	}

	enum AllowLocationAction {
		ALLOW_LOCATION, DISALLOW_LOCATION, CANCELED
	}

	enum VideoAction {
		PREROLL_AD_START, VIDEO_START, VIDEO_END
	}

	/**
	 * VervePageViewHandler only stores the Verve client here, so init must run before any report
	 * that calls that client.
	 */
	void init(Application application, Verve verve);

	/**
	 * When displayBlockId is null, VervePageViewHandler uses the root set by setHierarchy.
	 */
	void reportCustomPageview(String guid, Integer displayBlockId, Integer partnerId);

	/**
	 * When contentItem is null, VervePageViewHandler reports the block's listing instead of a
	 * single item.
	 */
	void reportPageview(DisplayBlock displayBlock, ContentItem contentItem, boolean enhanced, 
			DisplayBlock displayBlockBreakingNews, SettingsManager.CategoryLayoutMode layoutMode);

	void reportMediaThumbsView(DisplayBlock displayBlock, ContentItem contentItem);

	void reportMediaView(DisplayBlock display, ContentItem contentItem, MediaItem mediaItem, boolean enhanced, int style, boolean isStoryMedia);

	void reportVideoPlay(String videoUrl, DisplayBlock display, ContentItem contentItem, MediaItem mediaItem,
			boolean insideSlideshow, int style, VideoAction action);

	void reportShare(DisplayBlock displayBlock, ContentItem contentItem,	String appName);

	void reportComment(DisplayBlock displayBlock, ContentItem contentItem);

	void reportSaveStory(DisplayBlock displayBlock, ContentItem contentItem);

	void reportSaveVideo(DisplayBlock displayBlock,	ContentItem contentItem, int style);

	void reportSavePhoto(DisplayBlock displayBlock,	ContentItem contentItem, MediaItem blockItemMedia, int style);

	void reportStaticLink(DisplayBlock displayBlock, ContentItem contentItem, String linkUrl, DisplayBlock displayBlockBreakingNews);

	void reportTappingBreakingNewsBar(DisplayBlock displayBlock, ContentItem contentItem);

	void reportTappingPushNotification();

	void reportSplashAdRequest();

	void reportInterstitialAdRequest(boolean isMenuOpened);

	void reportMenuOpen();

	void reportLiveStreamingTapped();

	void reportWeatherIconTapped();

	void reportRateApp(RateAppAction action);

	void reportAllowLocationDialog(AllowLocationAction action);

	void reset();

	/**
	 * Supplies the root block that serves as the default display block for custom pageviews.
	 */
	void setHierarchy(DisplayBlock root);
}
