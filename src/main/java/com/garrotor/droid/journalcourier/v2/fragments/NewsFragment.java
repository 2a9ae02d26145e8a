/*
 * Loads one display block's content list, pages it, mixes highlighted items into it, and keeps it
 * fresh across pause, resume and orientation changes, leaving views and rendering to subclasses.
 * onVCreateView picks the block, either from DetailsActivity arguments or from the
 * NavigationActivity's current selection, and sets the type flags. onVResume chooses between the
 * response cached by onVSaveInstanceState, the list already held, or a new request. refreshData
 * and loadMoreData ask the CAPI for pages with this fragment as listener. onContentRecieved and
 * onContentFailed rebuild contentItems, add a trailing marker row and call the abstract hooks.
 * isLoading blocks overlapping requests and is cleared only in those two callbacks.
 */
package com.garrotor.droid.journalcourier.v2.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.ContentListener;
import com.garrotor.capi.ContentRequest;
import com.garrotor.capi.ContentResponse;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.capi.MediaItem;
import com.garrotor.capi.MediaListener;
import com.garrotor.capi.VerveError;
import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.common.CornerBadgeView;
import com.garrotor.droid.journalcourier.common.Logger;
import com.garrotor.droid.journalcourier.managers.SettingsManager;
import com.garrotor.droid.journalcourier.v2.DetailsActivity;
import com.garrotor.droid.journalcourier.v2.MixedMediaActivity;
import com.garrotor.droid.journalcourier.v2.NavigationActivity;
import com.garrotor.droid.journalcourier.v2.VerveApplication;
import com.garrotor.droid.journalcourier.v2.VerveUtils;
import com.garrotor.droid.journalcourier.v2.flexibleui.FlexibleUiHandler;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class NewsFragment extends VerveFragment implements ContentListener {

	/**
	 * Five minutes in milliseconds; the default refresh timeout until onVCreateView replaces it
	 * with a block-specific value.
	 */
	public static final long UPDATE_DATA_PERIOD = 5 * 60 * 1000;

	/**
	 * Argument key under which DetailsActivity passes the parcelable DisplayBlock shown in
	 * highlight mode.
	 */
	public static final String HIGHLIGHT_CATEGORY_BLOCK = "NewsFragment.HighlightCategoryBlock";

	/**
	 * Saved-state key for the portrait flag, so the next creation can compare the previous
	 * orientation with the current one.
	 */
	private static final String SAVED_ORIENTATION_PORTRAIT = "orientation_portrait";

	/**
	 * External id of the trailing row that offers the next page.
	 */
	public static final String LOAD_MORE_ITEM_EXTERNAL_ID = "loadMore";

	/**
	 * External id of the trailing row marking the end of the list.
	 */
	public static final String NO_MORE_ITEM_EXTERNAL_ID = "noMoreItems";

	/**
	 * External id of the row that starts an online search when tapped.
	 */
	public static final String SEARCH_MORE_ITEM_EXTERNAL_ID = "searchMore";

	/**
	 * Page size for requests; also decides whether a response was a full page and which page to
	 * ask for next.
	 */
	protected static final int ITEMS_PER_PAGE = 21;

	protected DisplayBlock displayBlock;

	/**
	 * Rendered list: received items, merged highlighted items and at most one trailing marker row.
	 */
	protected List<ContentItem> contentItems;

	/**
	 * Highlighted items from the last response that carried any; kept for later pages so
	 * mergeWithHighlightedItems can apply them again.
	 */
	protected List<ContentItem> highlightedItems;

	/**
	 * Age of the shown data; compared with refreshTimeout and with the saved-list change times on
	 * resume.
	 */
	protected Date lastUpdate;

	protected boolean isLoading = false;

	/**
	 * True when hosted by DetailsActivity; this turns off highlight merging, corner badges and the
	 * NavigationActivity casts.
	 */
	protected boolean isHighlightedContent;

	protected boolean isPhotoGalleryBlock = false;

	protected boolean isVideoGalleryBlock = false;

	protected boolean isSavedNews = false;

	protected boolean isSavedVideos = false;

	protected boolean isSearchBlock = false;

	protected boolean isSavedPhotos = false;

	protected int scrollableOffset = 0;

	protected boolean isTablet = false;

	protected boolean isLandscape = false;

	/**
	 * Set in onVPause; on resume it means this instance still holds its list, so staleness is
	 * judged from lastUpdate instead of the orientation cache.
	 */
	protected boolean isPaused = false;

	/**
	 * Set when a tap opens another screen and cleared on resume, so a second tap before then is
	 * ignored.
	 */
	protected boolean isPausedForDetailsScreen = false;

	protected boolean showNewsPubDate = true;

	/**
	 * Tracks progress/content visibility so setContentShown animates only on a real change; starts
	 * as shown.
	 */
	protected boolean contentShown = true;

	protected View contentContainer;

	protected View progressContainer;

	private boolean isHomepageBlock;

	/**
	 * Aggregate item with every saved photo, handed to MixedMediaActivity when a saved photo is
	 * tapped.
	 */
	private ContentItem savedPhotosItem;

	/**
	 * Maximum data age before a resume reloads; also passed to the CAPI with first-page requests.
	 */
	private long refreshTimeout = UPDATE_DATA_PERIOD;

	private boolean wasConfigurationChange;

	protected boolean isOrientationNowPortrait;

	protected boolean isOrientationPreviousPortrait;

	/**
	 * Number of highlighted items inserted into contentItems; subtracted from the size when
	 * working out page numbers, and reset when page 0 arrives.
	 */
	protected int highlightedItemsInserted;

	@Override
	public View onVCreateView(final LayoutInflater vInflater, final ViewGroup vContainer, final Bundle vSavedInstanceState) {
		// The casts in this class rely on one of these two hosts.
		if (!(getActivity() instanceof NavigationActivity) && !(getActivity() instanceof DetailsActivity)) {
			throw new IllegalStateException("This fragment is made for NavigationActivity and DetailsActivity only (highlight category option)");
		}
		isHighlightedContent = getActivity() instanceof DetailsActivity;
		lastUpdate = new Date();
		if (isHighlightedContent) {
			displayBlock = getArguments().getParcelable(HIGHLIGHT_CATEGORY_BLOCK);
		} else {
			displayBlock = ((NavigationActivity) getActivity()).getContentFragmentDisplayBlock();
		}
		contentItems = new ArrayList<ContentItem>();
		// Homepage status is needed first because the refresh time depends on it.
		isHomepageBlock = isHomepageBlock(displayBlock.getName());
		refreshTimeout = VerveUtils.getContentRefreshTimeMs(displayBlock.getName(), isHomepageBlock);
		final String type = displayBlock.getType();
		// Only the first matching substring sets a flag, so at most one is true; matching is
		// case-sensitive, so "savedPhotos" does not match "photo".
		if (type.contains("photo")) {
			isPhotoGalleryBlock = true;
		} else if (type.contains("video")) {
			isVideoGalleryBlock = true;
		} else if (type.contains("savedNews")) {
			isSavedNews = true;
		} else if (type.contains("savedVideos")) {
			isSavedVideos = true;
		} else if (type.contains("savedPhotos")) {
			isSavedPhotos = true;
		} else if (type.contains("search")) {
			isSearchBlock = true;
		}
		isTablet = VerveUtils.isTablet();
		isLandscape = getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

		// The first menu block hides publication dates unless show_timestamp_for_first_category is
		// set; the size check avoids get(0) on an empty menu.
		if (!isHighlightedContent && !getResources().getBoolean(R.bool.show_timestamp_for_first_category)) {
			if (((NavigationActivity) getActivity()).getMenuList().size() > 0) {
				if (((NavigationActivity) getActivity()).getMenuList().get(0).equals(displayBlock)) {
					showNewsPubDate = false;
				}
			}
		}

		isOrientationNowPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		// On first creation there is no saved flag, so both flags are equal and no rotation is
		// seen.
		if (vSavedInstanceState != null && vSavedInstanceState.containsKey(SAVED_ORIENTATION_PORTRAIT)) {
			isOrientationPreviousPortrait = vSavedInstanceState.getBoolean(SAVED_ORIENTATION_PORTRAIT);
		} else {
			isOrientationPreviousPortrait = isOrientationNowPortrait;
		}

		// No view is built here; contentContainer and progressContainer, used by setContentShown,
		// are not assigned in this class.
		return null;
	}

	/**
	 * Cross-fades between the progress and content containers; both must be set before the state
	 * changes.
	 */
	protected void setContentShown(boolean show) {
		if (contentShown != show) {
			contentShown = show;
			if (show) {
				progressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fast_fade_out));
				progressContainer.setVisibility(View.GONE);
				contentContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fast_fade_in));
				contentContainer.setVisibility(View.VISIBLE);
			} else {
				progressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fast_fade_in));
				progressContainer.setVisibility(View.VISIBLE);
				contentContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fast_fade_out));
				contentContainer.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onVSaveInstanceState(Bundle outState) {
		super.onVSaveInstanceState(outState);
		outState.putBoolean(SAVED_ORIENTATION_PORTRAIT, isOrientationNowPortrait);
		// Only a non-empty list is cached, paired with lastUpdate so onVResume can judge its age
		// and check it belongs to the same block.
		if (contentItems != null && !contentItems.isEmpty()) {ContentResponse cr = new ContentResponse(displayBlock, contentItems, lastUpdate);
			VerveApplication.getInstance().getCAPI().setCachedListContentOnOrientation(cr);
			Logger.logDebug("cache content for block: " + displayBlock.getName());
		}
	}

	@Override
	public void onVResume() {
		super.onVResume();
		// Saved photos are reloaded through getMedia on every resume and never use either cache.
		if (isSavedPhotos) {
			handleSavedPhotosItems(); // handle changes of saved photos list
		} else {
			ContentResponse cachedListContent = VerveApplication.getInstance().getCAPI().getCachedListContentOnOrientation();
			// The cache is cleared as soon as it is read, so it serves only this one resume.
			VerveApplication.getInstance().getCAPI().setCachedListContentOnOrientation(null);
			if (cachedListContent != null) {
				Logger.logDebug("clear cached content for block: " + cachedListContent.getDisplayBlock().getName());
			}
			// Never paused means a new instance with no data, so it needs the orientation cache or
			// a request.
			if (!isPaused) {
				if (isSavedPhotos) {
					Logger.logDebug("no cached content for block: " + displayBlock.getName());
					refreshData(false);
				} else if (cachedListContent != null && cachedListContent.getDisplayBlock() != null && cachedListContent.getDisplayBlock().equals(displayBlock)) {
					// A saved-list change newer than the cache means items were added or removed
					// since caching, so even fresh data is reloaded.
					if ((isSavedNews && cachedListContent.getLastUpdate().getTime() < SettingsManager.getInstance().getSavedNewsLastChange())
							|| (isSavedVideos && cachedListContent.getLastUpdate().getTime() < SettingsManager.getInstance().getSavedVideosLastChange())) { // saved list changed since caching, reload it
						Logger.logDebug("cannot use cached content for block: " +
								displayBlock.getName() + " [cached: " + cachedListContent.getLastUpdate() + "]" +
								" [last change: " + new Date(isSavedNews ? SettingsManager.getInstance().getSavedNewsLastChange() : SettingsManager.getInstance().getSavedVideosLastChange()) + "]");
						refreshData(false);
					} else if (new Date().getTime() - cachedListContent.getLastUpdate().getTime() >= refreshTimeout) {
						Logger.logDebug("cannot use cached content for block: " + displayBlock.getName() + " [cached: " + cachedListContent.getLastUpdate() + "]");
						refreshData(false);
					} else {
						// Cached data goes through the same path as a network response, so marker
						// rows and highlights are rebuilt.
						onContentRecieved(cachedListContent);
						Logger.logDebug("use cached content for block: " + displayBlock.getName());
					}
				} else {
					Logger.logDebug("no cached content for block: " + displayBlock.getName());
					refreshData(false);
				}
			} else {
				// The paused instance kept its list; only the saved-list change time and
				// lastUpdate's age decide whether to reload.
				if (isSavedPhotos) {
					Logger.logDebug("use cached content for block: " + displayBlock.getName());
					reportPageView();
				} else if ((isSavedNews && lastUpdate.getTime() < SettingsManager.getInstance().getSavedNewsLastChange())
						|| (isSavedVideos && lastUpdate.getTime() < SettingsManager.getInstance().getSavedVideosLastChange())) { // saved list changed since last refresh, reload it
					Logger.logDebug("refresh content for block: " +
							displayBlock.getName() + " [last refresh: " + lastUpdate + "]" +
							" [last change: " + new Date(isSavedNews ? SettingsManager.getInstance().getSavedNewsLastChange() : SettingsManager.getInstance().getSavedVideosLastChange()) + "]");
					refreshData(false);
				} else if (new Date().getTime() - lastUpdate.getTime() >= refreshTimeout) {
					Logger.logDebug("refresh content for block: " + displayBlock.getName() + " [last refresh: " + lastUpdate + "]");
					refreshData(false);
				} else {
					Logger.logDebug("use cached content for block: " + displayBlock.getName());
					reportPageView();
				}
			}
		}

		// Reset only after the branches above, which depend on isPaused.
		isPaused = false;
		isPausedForDetailsScreen = false;
		final FlexibleUiHandler flexibleUiHandler = VerveApplication.getInstance().getFlexibleUiHandler();
		flexibleUiHandler.applyStatusBarColor(getActivity(), displayBlock);
	}

	@Override
	public void onVPause() {
		super.onVPause();
		isPaused = true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Only recorded here; the accessors below let other code read and reset it.
		wasConfigurationChange = true;
	}

	public boolean wasConfigurationChange() {
		return wasConfigurationChange;
	}

	public void setWasConfigurationChange(boolean wasConfigurationChange) {
		this.wasConfigurationChange = wasConfigurationChange;
	}

	/**
	 * Wraps each saved MediaItem in its own ContentItem with the caption as body and delivers them
	 * as a synthetic response through onContentRecieved; the result is dropped if the fragment is
	 * detached when the callback arrives.
	 */
	private void handleSavedPhotosItems() {
		if (isSavedPhotos) {
			VerveApplication.getInstance().getCAPI().getMedia(new MediaListener() {
				@Override
				public void onMediaRecieved(List<MediaItem> vMedia) {
					if (getActivity() == null) {
						return;
					}
					if (savedPhotosItem == null) {
						savedPhotosItem = new ContentItem();
						savedPhotosItem.setTitle(getString(R.string.saved_photos));
						savedPhotosItem.setBody("");
					}
					savedPhotosItem.setMediaItems(vMedia);
					List<ContentItem> tmpItems = new ArrayList<ContentItem>();
					for (MediaItem mi : vMedia) {
						ContentItem ci = new ContentItem();
						ci.setBody(mi.getCaption());
						List<MediaItem> list = new ArrayList<MediaItem>();
						list.add(mi);
						ci.setMediaItems(list);
						tmpItems.add(ci);
					}
					ContentResponse response = new ContentResponse(displayBlock, tmpItems, new Date());
					onContentRecieved(response);
				}

				@Override
				public void onMediaFailed(VerveError vVerveError) {
					onContentFailed(vVerveError);
				}

				@Override
				public void onFullImagePathRecieved(String vFullImagePath) {
				}

				@Override
				public void onFullImagePathFailed(Exception vE) {
				}
			}, true);
		}
	}

	/**
	 * Always asks for page 0; a pull-to-refresh keeps the list on screen instead of showing the
	 * progress view, and a call made while loading is ignored.
	 */
	public void refreshData(boolean pullToRefresh) {
		if (!isLoading) {
			isLoading = true;

			if (!pullToRefresh) {
				setContentShown(false);
			}

			if (isSearchBlock) {
				// Search results come straight from the CAPI; the null date makes
				// onContentRecieved stamp the current time.
				ContentResponse cr = new ContentResponse(displayBlock,
						VerveApplication.getInstance().getCAPI().getSearchContentItems(), null);
				onContentRecieved(cr);
			} else if (isHomepageBlock) {
				// Homepage requests also return the highlighted items to merge.
				VerveApplication.getInstance().getCAPI().getContentWithHighlight(new ContentRequest(displayBlock, ITEMS_PER_PAGE, 0), refreshTimeout, this);
			} else {
				VerveApplication.getInstance().getCAPI().getContent(new ContentRequest(displayBlock, ITEMS_PER_PAGE, 0), refreshTimeout, this);
			}
		}
	}

	public void loadMoreData() {
		if (!isLoading) {
			isLoading = true;

			// Highlights are excluded from the count; e.g. 21 items plus 1 highlight plus the
			// load-more row gives (23 - 1) / 21 = 1, so page 1 is requested, and integer division
			// absorbs the marker row.
			int page = (contentItems.size() - highlightedItemsInserted) / ITEMS_PER_PAGE;
			// Nothing is requested while less than one full page is held.
			if (page > 0) {
				VerveApplication.getInstance().getCAPI().getContent(new ContentRequest(displayBlock, ITEMS_PER_PAGE, page), this);
			}
		}
	}

	@Override
	public void onContentFailed(VerveError vVerveError) {
		if (getActivity() != null) {
			// A failed next-page load only removes the load-more row; any other failure shows an
			// error dialog.
			if (contentItems.size() > 0 && isLoadMoreItem(contentItems.size() - 1)) { // remove load more item
				contentItems.remove(contentItems.size() - 1);
			} else {
				VerveUtils.showDialogOK(getActivity().getString(R.string.error_title), VerveUtils.getErrorString(vVerveError, getActivity()), getActivity());
			}
			onDataFailed();

			setContentShown(true);
			refreshView();

			isLoading = false;
		}
	}

	@Override
	public void onContentRecieved(final ContentResponse vContentResponse) {
		if (getActivity() != null) {
			// Counted before filtering, so the full-page checks below use what the server sent.
			int responseCount = vContentResponse.getItems().size();

			// Highlights are replaced only when the response carries them, so later pages keep the
			// earlier set.
			if (vContentResponse.getHighlightedItems() != null) {
				highlightedItems = vContentResponse.getHighlightedItems();
			}

			// remove simple load more item
			if (contentItems.size() > 0 && isLoadMoreItem(contentItems.size() - 1)) {
				contentItems.remove(contentItems.size() - 1);
			}

			// remove no more item
			if (contentItems.size() > 0 && isNoMoreItem(contentItems.size() - 1)) {
				contentItems.remove(contentItems.size() - 1);
			}

			List<ContentItem> items = filterReceivedContent(vContentResponse);
			// Page 0 replaces the list and the highlight count; when unfiltered, the list becomes
			// the one returned by getItems() itself. Later pages append.
			if (vContentResponse.getPageNum() == 0) {
				contentItems = items;
				highlightedItemsInserted = 0;
			} else {
				contentItems.addAll(items);
			}

			mergeWithHighlightedItems();

			lastUpdate = vContentResponse.getLastUpdate() == null ? new Date() : vContentResponse.getLastUpdate();

			// add sign for loading
			if (isSavedPhotos || isSavedNews || isSavedVideos || isSearchBlock || responseCount % ITEMS_PER_PAGE != 0) {
				if (canAddNoMoreItem(responseCount)) {
					addNoMoreItem();
				}
			} else {
				// remove no more item
				if (contentItems.size() > 0 && isNoMoreItem(contentItems.size() - 1)) {
					contentItems.remove(contentItems.size() - 1);
				}

				// Filtering can shorten a page, so filtered blocks never offer a next page.
				if (responseCount > 0 && !isFiltered()) { // don't add loadMore item if filtered
					ContentItem loadMore = new ContentItem();
					loadMore.setExternalId(LOAD_MORE_ITEM_EXTERNAL_ID);
					contentItems.add(loadMore);
				}
			}

			onDataReceived();

			setContentShown(true);
			refreshView();

			isLoading = false;
			// Only the first page counts as a page view; later pages just refresh the host's ad.
			if (vContentResponse.getPageNum() == 0) {
				reportPageView();
			} else {
				if (isHighlightedContent) {
					((DetailsActivity) getActivity()).refreshAdOnCurrentPage();
				} else {
					((NavigationActivity) getActivity()).refreshAd(true);
				}
			}
		}
	}

	/**
	 * Positions are 1-based: a highlight at 3 goes to index 2 unless that slot already holds a
	 * highlight, one at size + 1 is appended, and larger ones go to the end. On an empty homepage
	 * list, highlights from the homepage block itself are skipped.
	 */
	protected void mergeWithHighlightedItems() {
		if (!isHighlightedContent && highlightedItems != null) {
			for (ContentItem item : highlightedItems) {
				if (isHomepageBlock && contentItems.size() == 0) {
					// skip current highlighted block when it's homepages
					if (item.getDisplayBlockId() == displayBlock.getId()) {
						continue;
					}
				}
				int pos = item.getHighlightPosition() - 1;
				if (pos <= contentItems.size()) {
					if (pos != contentItems.size()) {
						if (contentItems.get(pos).getHighlightPosition() - 1 >= 0) {
							continue;
						}
						contentItems.add(pos, item);
					} else {
						contentItems.add(pos, item);
					}
					highlightedItemsInserted++;
				} else {
					contentItems.add(item);
					highlightedItemsInserted++;
				}
			}
		}
	}

	/**
	 * Gallery and saved-video blocks keep only items with media; other blocks get the received
	 * list unchanged.
	 */
	protected List<ContentItem> filterReceivedContent(final ContentResponse vContentResponse) {
		List<ContentItem> list;
		List<ContentItem> receivedItems = vContentResponse.getItems();
		if (isFiltered() && receivedItems != null) {
			list = new ArrayList<ContentItem>(receivedItems.size());
			for (ContentItem item : receivedItems) {
				if (item.getMediaItems().size() > 0) {
					list.add(item);
				}
			}
		} else {
			list = receivedItems;
		}
		return list;
	}

	/**
	 * Routes a tap to online search, the media viewer, a static-link screen or the details screen.
	 */
	protected void onNewsItemClick(int position) {
		ContentItem item = contentItems.get(position);

		if (SEARCH_MORE_ITEM_EXTERNAL_ID.equals(item.getExternalId())) {
			if (!isHighlightedContent) {
				((NavigationActivity) getActivity()).doOnlineSearch();
			}
		} else {
			if (isPausedForDetailsScreen) {
				Logger.logDebug("Ignored double click on item");
				return;
			}
			isPausedForDetailsScreen = true;

			// Non-highlighted items in media blocks open the media viewer over the whole list at
			// the tapped position.
			if (item.getHighlightPosition() - 1 < 0 && (isPhotoGalleryBlock || isVideoGalleryBlock || isSavedVideos)) {
				Intent intent = MixedMediaActivity.createIntent(displayBlock, contentItems, position, getActivity());
				getActivity().startActivity(intent);
			} else if (isSavedPhotos) {
				Intent intent = MixedMediaActivity.createIntent(displayBlock, savedPhotosItem, position, false, getActivity());
				startActivity(intent);
			} else {
				Activity activity = getActivity();
				boolean showOnlyHighlightedCategory = false;
				// The only-highlighted-category flag is set only for highlighted items in
				// navigation mode when highlights are not shown between stories.
				if (item.getHighlightPosition() - 1 <= -1 && !isHighlightedContent) {
					((NavigationActivity)activity).getMenuSelectedBlock();
				} else if (!VerveUtils.isShowHighlightBetweenStories() && !isHighlightedContent) {
					showOnlyHighlightedCategory = true;
				}

				// A highlight whose source block is a static link is shown by the navigation
				// activity instead of the details screen.
				DisplayBlock highlightBlock = VerveApplication.getInstance().getCAPI().findBlockById(item.getDisplayBlockId());

				if ((activity instanceof NavigationActivity) && (highlightBlock != null) &&
						highlightBlock.getType().contains("staticLink")) {
					((NavigationActivity)activity).showHighlightedStaticLink(highlightBlock);
				} else {
					Intent intent = DetailsActivity.createIntent(displayBlock, contentItems, position, activity);
					intent.putExtra("DetailsActivity.showOnlyHighlightedCategory", showOnlyHighlightedCategory);
					activity.startActivity(intent);
				}
			}
		}
	}

	/**
	 * Example: first media "video/mp4" shows the overlay, "image/jpeg" does not, and no media
	 * shows it only in video blocks.
	 */
	protected boolean showVideoOverlay(ContentItem item) {
		return isVideoGalleryBlock || isSavedVideos ||
				(item.getMediaItems().size() > 0 && !item.getMediaItems().get(0).getMediaType().startsWith("image/"));
	}

	protected boolean showGalleryOverlay(ContentItem item) {
		return item.isGallery() && !isVideoGalleryBlock && !isSavedVideos;
	}

	/**
	 * These position checks throw on an out-of-range index; callers check the size first.
	 */
	protected boolean isLoadMoreItem(int position) {
		ContentItem item = contentItems.get(position);
		return item != null && LOAD_MORE_ITEM_EXTERNAL_ID.equals(item.getExternalId());
	}

	protected boolean isNoMoreItem(int position) {
		ContentItem item = contentItems.get(position);
		return item != null && NO_MORE_ITEM_EXTERNAL_ID.equals(item.getExternalId());
	}

	protected boolean isSearchOnlineItem(int position) {
		ContentItem item = contentItems.get(position);
		return item != null && SEARCH_MORE_ITEM_EXTERNAL_ID.equals(item.getExternalId());
	}

	/**
	 * Example: a second page of 15 items gives currentPage 15 / 21 = 0, divisor 1, and 36 server
	 * items > 21, so the marker is added; a first page of 15 gives 15 ≤ 21, so none. Saved and
	 * search blocks always get false.
	 */
	protected boolean canAddNoMoreItem(int responseCount) {
		boolean result = false;

		int size = contentItems.size();
		if (size != 0) {
			int lastIndex = size - 1;
			int currentPage = responseCount / ITEMS_PER_PAGE;

			if (!isSavedNews && !isSavedPhotos && !isSavedVideos && !isSearchBlock && responseCount % ITEMS_PER_PAGE != 0) {
				result = !((size - highlightedItemsInserted) / (currentPage > 0 ? currentPage : 1) <= ITEMS_PER_PAGE ||
						isNoMoreItem(lastIndex) || isLoadMoreItem(lastIndex));
			}
		}

		return result;
	}

	/**
	 * Adds the marker unconditionally; callers guard it with canAddNoMoreItem.
	 */
	protected void addNoMoreItem() {
		// add 'no more' item
		ContentItem noMore = new ContentItem();
		noMore.setExternalId(NO_MORE_ITEM_EXTERNAL_ID);
		contentItems.add(noMore);
	}

	public abstract View getViewForTouchInteraction();

	/**
	 * Hooks called from the content callbacks before the containers are switched and refreshView
	 * runs.
	 */
	protected abstract void onDataFailed();

	protected abstract void onDataReceived();

	public abstract void refreshView();

	protected abstract void reportPageView();

	/**
	 * Called by setScrollableOffset only when the offset changes.
	 */
	protected abstract void setOffsets(int newOffset);

	/**
	 * Follows the first child at each level down to a leaf; e.g. root → [News → [Top, Local],
	 * Sports] yields Top.
	 */
	private DisplayBlock getHomepageBlock(DisplayBlock vDisplayBlock) {
		if (vDisplayBlock.getDisplayBlocks().size() != 0) {
			for (DisplayBlock block : vDisplayBlock.getDisplayBlocks()) {
				vDisplayBlock = getHomepageBlock(block);
				if (vDisplayBlock != null) {
					return vDisplayBlock;
				}
			}
			return null;
		} else {
			return vDisplayBlock;
		}
	}

	/**
	 * Compared by name; with no menu hierarchy the block is never a homepage.
	 */
	private boolean isHomepageBlock(String name) {
		DisplayBlock hp = null;
		DisplayBlock menuHierarchy = VerveApplication.getInstance().getCAPI().getMenuHierarchy();
		if (menuHierarchy != null) {
			hp = getHomepageBlock(menuHierarchy);
			if (hp != null) {
				if (name.equals(hp.getName())) {
					return true;
				}
			}
		}
		return false;
	}

	public void setScrollableOffset(int offsetY) {
		if (offsetY != scrollableOffset) {
			scrollableOffset = offsetY;
			setOffsets(offsetY);
		}
	}

	/**
	 * Highlighted items get a badge with the source block's badge text or else the partner module
	 * name, uppercased; an existing tagged badge is reused, and non-highlighted items hide it. A
	 * new badge needs parentView to be a ViewGroup.
	 */
	protected void applyCornerBadge(ContentItem item, View parentView) {
		if (!isHighlightedContent && parentView != null) {
			if (item.getHighlightPosition() - 1 > -1) {
				boolean isViewCreated = false;

				DisplayBlock parentBlock = VerveApplication.getInstance().getCAPI().findBlockById(item.getDisplayBlockId());
				final String text;
				if ((parentBlock != null) && !TextUtils.isEmpty(parentBlock.getBadgeText())) {
					text = parentBlock.getBadgeText();
				} else {
					text = item.getPartnerModuleName();
				}

				if (!TextUtils.isEmpty(text)) {
					CornerBadgeView cornerBadge = (CornerBadgeView) getCornerBadge(parentView);
					if (cornerBadge == null) {
						cornerBadge = new CornerBadgeView(getContext());
						isViewCreated = true;
					}
					cornerBadge.setTag("CornerBadgeView");
					cornerBadge.setText(text.toUpperCase());
					if (isViewCreated) {
						((ViewGroup) parentView).addView(cornerBadge, new ViewGroup.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
					} else {
						cornerBadge.setVisibility(View.VISIBLE);
					}
					final CornerBadgeView finalCornerBadge = cornerBadge;
					// stretch the badge to the parent's height once it is laid out
					parentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							final int parentImageHeight = parentView.getHeight();
							if (parentImageHeight > 0) {
								finalCornerBadge.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
								finalCornerBadge.getLayoutParams().height = parentImageHeight;
								finalCornerBadge.requestLayout();
							}
							// The listener removes itself after its first call, whether or not a
							// height was ready; the method was renamed in Jelly Bean, so older
							// versions use the old name.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
								parentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
							} else {
								parentView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
							}
						}
					});
				}
			} else {
				View cornerBadge = getCornerBadge(parentView);
				if (cornerBadge != null) {
					cornerBadge.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Finds the badge by the tag set in applyCornerBadge.
	 */
	private View getCornerBadge(View vView) {
		return vView.findViewWithTag("CornerBadgeView");
	}

	/**
	 * Media-only blocks: drives filterReceivedContent and suppresses the load-more row.
	 */
	protected boolean isFiltered() {
		return isSavedPhotos || isVideoGalleryBlock || isSavedVideos;
	}
}
