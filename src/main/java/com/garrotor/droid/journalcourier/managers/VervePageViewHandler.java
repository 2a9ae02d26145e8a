/*
 * Sends pageview events to the Verve client and writes a debug analytics log line for each one.
 * Only reportCustomPageview and reportPageview reach the client; the other events have no effect.
 * init must supply the client, and setHierarchy must supply the root, before a custom pageview
 * with no display block id is reported, because both are dereferenced there.
 */
package com.garrotor.droid.journalcourier.managers;

import android.app.Application;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.capi.MediaItem;
import com.garrotor.capi.Verve;
import com.garrotor.droid.journalcourier.common.EventLogger;
import com.garrotor.droid.journalcourier.v2.VerveApplication;

public class VervePageViewHandler implements PageviewHandler {
	/**
	 * Null until init runs; every forwarding report method dereferences it.
	 */
	private Verve api;
	private EventLogger eventLogger;

	/**
	 * Set only by setHierarchy; reset does not clear it.
	 */
	private DisplayBlock root;

	/**
	 * The logger comes from the application singleton, so the application must exist before this
	 * handler is built.
	 */
	public VervePageViewHandler() {
		eventLogger = VerveApplication.getInstance().getEventLogger();
	}

	@Override
	public void init(Application application, Verve verve) {
		api = verve;
	}

	@Override
	public void reportCustomPageview(String guid, Integer displayBlockId, Integer partnerId) {
		eventLogger.logDebugAnalytics("VervePageViewHandler-reportCustomPageview", "Reporting page view, guid:"+guid+", dbId:"+displayBlockId+", partner:"+partnerId);
		// A null displayBlockId falls back to the root's id; for example, a null id under a root
		// with id 5 reports 5.
		api.reportCustomView(guid, displayBlockId == null ? root.getId() : displayBlockId, partnerId);
	}

	@Override
	public void reportPageview(DisplayBlock displayBlock, ContentItem contentItem, boolean enhanced,
							   DisplayBlock displayBlockBreakingNews, SettingsManager.CategoryLayoutMode layoutMode) {

		// No item means the block itself was viewed, so its listing is reported. The enhanced
		// flag, the breaking-news block and the layout mode affect neither branch.
		if(contentItem == null) {
			eventLogger.logDebugAnalytics("VervePageViewHandler-reportPageview",
					"Reporting " + displayBlock.getName() + " page view");
			api.reportContentListing(displayBlock);
		}
		else {
			eventLogger.logDebugAnalytics("VervePageViewHandler-reportPageview",
					"Reporting " + displayBlock.getName() + " - " + contentItem.getTitle() + " page view");
			api.reportContentView(displayBlock, contentItem);
		}


	}

	/**
	 * From here on, every report method takes its arguments and sends nothing; setHierarchy is the
	 * only method below that has an effect.
	 */
	@Override
	public void reportMediaThumbsView(DisplayBlock displayBlock, ContentItem contentItem) {

	}

	@Override
	public void reportMediaView(DisplayBlock display, ContentItem contentItem, MediaItem mediaItem, boolean enhanced, int style, boolean isStoryMedia) {

	}

	@Override
	public void reportVideoPlay(String videoUrl, DisplayBlock display, ContentItem contentItem, MediaItem mediaItem,
								boolean insideSlideshow, int style, VideoAction action) {

	}

	@Override
	public void reportShare(DisplayBlock displayBlock, ContentItem contentItem, String appName) {


	}

	@Override
	public void reportComment(DisplayBlock displayBlock, ContentItem contentItem) {


	}

	@Override
	public void reportSaveStory(DisplayBlock displayBlock, ContentItem contentItem) {


	}

	@Override
	public void reportSaveVideo(DisplayBlock displayBlock, ContentItem contentItem, int style) {


	}

	@Override
	public void reportSavePhoto(DisplayBlock displayBlock, ContentItem contentItem, MediaItem blockItemMedia, int style) {


	}

	@Override
	public void reportStaticLink(DisplayBlock displayBlock, ContentItem contentItem, String linkUrl, DisplayBlock displayBlockBreakingNews) {


	}

	@Override
	public void reportTappingBreakingNewsBar(DisplayBlock displayBlock, ContentItem contentItem) {


	}

	@Override
	public void reportTappingPushNotification() {

	}

	@Override
	public void reportSplashAdRequest() {

	}

	@Override
	public void reportInterstitialAdRequest(boolean isMenuOpened) {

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
	public void setHierarchy(DisplayBlock root) {
		this.root = root;
	}

	@Override
	public void reportRateApp(RateAppAction action) {

	}

	@Override
	public void reportAllowLocationDialog(AllowLocationAction action) {

	}

	/**
	 * Leaves the client, the logger and the root as they are.
	 */
	@Override
	public void reset() {

	}

}
