/*
 * Full-screen swipe viewer that shows either the media items of one content item or a list of
 * content items, one WebView page per entry. The static createIntent methods put the display block
 * and items into a shared content cache and pass only the cache key in the intent. onVCreate reads
 * them back, sets one block-type flag, builds swipeItems and attaches a ViewPager with
 * GalleryAdapter. The position field is shared state: page changes update it, and the header, save
 * and remove buttons, captions, video playback and paywall authorization all read swipeItems at
 * that index. For photo or video gallery blocks with the paywall switched on, each page selection
 * and each resume schedules a delayed authorization; a failure starts a login, and a failed login
 * closes the viewer.
 */
package com.garrotor.droid.journalcourier.v2;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.capi.IsMediaSavedListener;
import com.garrotor.capi.MediaItem;
import com.garrotor.capi.MediaListener;
import com.garrotor.capi.UserPreferences;
import com.garrotor.capi.VerveError;
import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.common.Logger;
import com.garrotor.droid.journalcourier.common.TransparentPanel;
import com.garrotor.droid.journalcourier.managers.ContentApiManager;
import com.garrotor.droid.journalcourier.managers.ContentCacheHandler;
import com.garrotor.droid.journalcourier.managers.SettingsManager;
import com.garrotor.droid.journalcourier.v2.paywall.PaywallHandler;
import com.garrotor.droid.journalcourier.v2.paywall.PaywallListener;
import com.garrotor.droid.journalcourier.v2.paywall.PaywallUtils;
import com.garrotor.droid.journalcourier.v2.videoplayer.VideoPlayerParams;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Implements PaywallListener so the paywall handler can report authorization and login results
 * back to this activity.
 */
public class MixedMediaActivity extends VerveFragmentActivity
		implements PaywallListener {

	/**
	 * Intent extra that asks for the current page's video to start once, on the first resume.
	 */
	private static final String START_VIDEO_PLAY = "MixedMediaActivity.StartVideoPlay";
	/**
	 * Bundle keys for the fields below, written in onVSaveInstanceState and read in
	 * onVRestoreInstanceState so a recreated activity does not replay the startup video.
	 */
	private static final String STARTUP_VIDEO_ALREADY_PLAYED = "MixedMediaActivity.StartupVideoAlreadyPlayed";
	private static final String VIDEO_TITLE = "MixedMediaActivity.VideoTitle";
	private static final String VIDEO_URL = "MixedMediaActivity.VideoUrl";
	private static final String VIDEO_MIMETYPE = "MixedMediaActivity.VideoMimeType";
	private static final String VIDEO_CAPTION = "MixedMediaActivity.VideoCaption";
	/**
	 * Fast swipes cancel the pending call, so only the page where the user stops for this long
	 * gets authorized.
	 */
	private static final int PAYWALL_DELAY_CALL_MILLIS = 500;

	/**
	 * Resolves the cache entry through the key stored in the intent; created in onVCreate before
	 * any cache access.
	 */
	private ContentCacheHandler contentCacheHandler;
	private DisplayBlock displayBlock;
	private ViewPager galleryPager;
	/**
	 * At most one of these four flags is set, by the else-if chain in onVCreate; all stay false if
	 * the block type matches none.
	 */
	private boolean isPhotoGalleryBlock = false;
	private boolean isVideoGalleryBlock = false;
	private boolean isSavedPhotosBlock = false;
	private boolean isSavedVideosBlock = false;
	/**
	 * Holds MediaItem or ContentItem objects depending on the mode, so every reader checks
	 * instanceof before casting.
	 */
	private List<Object> swipeItems;
	/**
	 * Zero-based index of the shown page in swipeItems.
	 */
	private int position;
	// parent ContentItem when its media items are swiped; null when whole content items are swiped
	private ContentItem contentItem;
	/**
	 * Pixel size of the screen; the height excludes the status bar.
	 */
	private int screenWidth, screenHeight;
	private double screenRatio;// used to decide which side of an image fits the screen
	/**
	 * True until the page at the starting position is built for the first time, so only that first
	 * page keeps its caption panel as laid out.
	 */
	private boolean isSelectedItemFromThumbsScreen = true;
	/**
	 * The user's last caption toggle; a SHOW request only makes the panel visible while this is
	 * true.
	 */
	private boolean showCaptions = true;
	/**
	 * While paused, onRequiresLogin does nothing; the next resume authorizes again.
	 */
	private boolean isPaused = false;
	private TextView textCenter;
	private Button buttonImageSave, buttonImageRemove;
	/**
	 * Details of the last video picked by handleVideoPlay, read by startPlayingVideo and kept
	 * across recreation.
	 */
	private String videoTitle;
	private String videoUrl;
	private String mimeType;
	private String videoCaption;
	private boolean startVideoPlay;
	private boolean startupVideoAlreadyPlayed;
	/**
	 * Decided once in onVCreate; while false, paywallHandler and paywallDelayedCallHandler stay
	 * null.
	 */
	private boolean paywallHandlerEnabled;
	private PaywallHandler paywallHandler;
	private Handler paywallDelayedCallHandler;

	/**
	 * Single-item mode: the item is wrapped in a one-element list, and the "mediaPosition" extra
	 * both marks this mode and indexes the item's media items.
	 */
	public static Intent createIntent(DisplayBlock block, ContentItem item,
			int position, boolean startVideoPlay, Context context) {
		List<ContentItem> items = new ArrayList<ContentItem>(1);
		items.add(item);
		Intent intent = new Intent(context, MixedMediaActivity.class);
		intent.putExtra("mediaPosition", position);
		intent.putExtra(
				"ContentApiManager.VerveActivityCacheId",
				addContentToCache(block, items));
		intent.putExtra(START_VIDEO_PLAY, startVideoPlay);
		return intent;
	}

	/**
	 * List mode: each content item becomes one page, and the "position" extra indexes the list.
	 */
	public static Intent createIntent(DisplayBlock block,
			List<ContentItem> items, int position, Context context) {
		// A null list is passed to the cache unchanged.
		if (items != null) {
			// copy items list to prevent any modifications of original list
			List<ContentItem> tempList = new ArrayList<ContentItem>();
			tempList.addAll(items);
			items = tempList;

			// Only the last entry is checked; for example, three items ending in a "loadMore" row
			// leave two pages.
			if (items.size() > 0) {
				final String lastItemExternalId = items.get(items.size() - 1).getExternalId();
				if ("loadMore".equals(lastItemExternalId) ||
						"noMoreItems".equals(lastItemExternalId))
				{
					items.remove(items.size() - 1);
				}
			}
		}

		Intent intent = new Intent(context, MixedMediaActivity.class);
		intent.putExtra("position", position);
		intent.putExtra(
				"ContentApiManager.VerveActivityCacheId",
				addContentToCache(block, items));

		return intent;
	}

	/**
	 * Returns the key under which the block and items were stored; the activity reads the entry
	 * back with it and removes it when finishing.
	 */
	private static String addContentToCache(DisplayBlock block,
			List<ContentItem> items) {
		ContentApiManager.ContentCache data = VerveApplication.getInstance().getCAPI().new ContentCache(block, items);
		return VerveApplication.getInstance().getCAPI().addToCache(data);
	}

	@Override
	protected void onVCreate(Bundle savedInstanceState) {
		super.onVCreate(savedInstanceState);

		setContentView(R.layout.mixed_media_activity);

		startVideoPlay = getIntent().getBooleanExtra(START_VIDEO_PLAY, false);

		// The key is read from the intent on every access, so the handler always follows
		// getIntent().
		contentCacheHandler = new ContentCacheHandler() {
			@Override
			public String getContentCacheKey() {
				return MixedMediaActivity.this.getIntent().getStringExtra(
						"ContentApiManager.VerveActivityCacheId");
			}
		};

		// Must run before any page is built, because getImageSize uses these values.
		initScreenDimensions();

		displayBlock = contentCacheHandler.getContentCache().getDisplayBlock();

		// check what we're having - saved images/videos or gallery branches
		if (displayBlock.getType().contains("savedPhotos")) {
			isSavedPhotosBlock = true;
		} else if (displayBlock.getType().contains("savedVideos")) {
			isSavedVideosBlock = true;
		} else if (displayBlock.getType().contains("photo")) {
			isPhotoGalleryBlock = true;
		} else if (displayBlock.getType().contains("video")) {
			isVideoGalleryBlock = true;
		}

		// The presence of "mediaPosition" selects single-item mode; otherwise whole content items
		// are the pages.
		if (getIntent().hasExtra("mediaPosition")) {
			//
			// a single content item whose media items are swiped
			//
			position = getIntent().getIntExtra("mediaPosition", 0);
			List<ContentItem> list = contentCacheHandler.getContentCache()
					.getContentItems();
			// Filtering also shifts position by the number of removed entries placed before it.
			list = filterHighlightAndFixPosition(list);

			// The first remaining content item is the parent whose media items become the pages;
			// at least one must remain.
			contentItem = list.get(0);
			swipeItems = new ArrayList<Object>();
			swipeItems.addAll(contentItem.getMediaItems());

			// saved photos have no parent content item
			if (isSavedPhotosBlock) {
				// With no parent, reportMediaView and the MediaItem branch of startPlayingVideo
				// skip these pages.
				contentItem = null;
			}
		} else {
			//
			// a list of content items, each one is a page
			//
			contentItem = null;
			swipeItems = new ArrayList<Object>();

			position = getIntent().getIntExtra("position", 0);
			List<ContentItem> items = contentCacheHandler.getContentCache()
					.getContentItems();
			items = filterHighlightAndFixPosition(items);
			swipeItems.addAll(items);
		}

		// back button
		ImageButton buttonBack = (ImageButton) findViewById(R.id.button_back);
		if (buttonBack != null) {
			buttonBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}

		textCenter = (TextView) findViewById(R.id.textCenter);
		// Shows a one-based page number; position 0 of 5 pages passes 1 and 5 to the format.
		textCenter.setText(String.format(getString(R.string.page_of_total),
				position + 1, swipeItems.size()));

		buttonImageSave = (Button) findViewById(R.id.button_image_save);
		buttonImageSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSaveItem();
			}
		});
		buttonImageRemove = (Button) findViewById(R.id.button_image_remove);
		buttonImageRemove.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onRemoveItem();
			}
		});

		// Gallery Pager
		galleryPager = (ViewPager) findViewById(R.id.gallery_pager);
		galleryPager.setAdapter(new GalleryAdapter());
		// The current item is set before the listener is attached, so the first page fires no
		// onPageSelected; its report and authorization happen in onVResume instead.
		galleryPager.setCurrentItem(position);

		galleryPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
				// Captions are hidden while the pager is dragging or settling and shown again once
				// it comes to rest.
				if (state == ViewPager.SCROLL_STATE_IDLE) {
					showCurrentCaption(captionState.SHOW);
				} else {
					showCurrentCaption(captionState.HIDE);
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// update 'position' so we have proper header
				MixedMediaActivity.this.position = position;
				refreshHeader(MixedMediaActivity.this.position);

				authorizeContent(swipeItems.get(MixedMediaActivity.this.position));

				// The page number is reported one-based.
				reportMediaView(swipeItems.get(position), position + 1, true);
				VerveApplication.getInstance().getCAPI().reportMediaChanged(displayBlock, MixedMediaActivity.this);
				Logger.logDebug("galleryPager - onPageSelected - position:"
						+ position);
			}
		});

		// Must follow the block-type checks, because canEnablePaywallHandler reads the flags.
		paywallHandlerEnabled = canEnablePaywallHandler();

		if (paywallHandlerEnabled) {
			UserPreferences userPreferences = VerveApplication.getInstance().getCAPI().getUserPreferences();
			initPaywallHandler(userPreferences);
		}
	}

	/**
	 * Drops, from the list passed in and through its iterator, every item whose highlight position
	 * is 1 or more, and returns that same list. For each dropped item whose zero-based highlight
	 * position lies below the starting position, the position moves back by one. Example: position
	 * 3 with items highlighted at 1 and 5 gives 0 and 4; only 3 > 0 holds, so position becomes 2.
	 */
	private List<ContentItem> filterHighlightAndFixPosition(List<ContentItem> items) {
		int tmpPosition = position;
		Iterator<ContentItem> it = items.iterator();
		while (it.hasNext()) {
			ContentItem item = it.next();

			int highlightPos = item.getHighlightPosition() - 1; // decrease count because it starts from 1
			if (highlightPos > -1) {
				it.remove();
				if (position > highlightPos) {
					tmpPosition--;
				}
			}
		}

		position = tmpPosition;

		return items;
	}

	/**
	 * Only the photo and video gallery types can enable the paywall; saved blocks never do.
	 */
	private boolean canEnablePaywallHandler() {
		return (isPhotoGalleryBlock && PaywallUtils.getShowOnPhotoGallery()) ||
				(isVideoGalleryBlock && PaywallUtils.getShowOnVideoGallery());
	}

	@Override
	protected void onVResume(boolean resumedAfterFullscreenAd) {
		super.onVResume(resumedAfterFullscreenAd);
		isPaused = false;
		authorizeContent(swipeItems.get(position));
		if (!resumedAfterFullscreenAd) {
			reportMediaView(swipeItems.get(position), position + 1, false);
			VerveApplication.getInstance().getCAPI().reportMediaChanged(displayBlock, MixedMediaActivity.this);
		}

		// The restored flag keeps a recreated activity from starting the video a second time.
		if (startVideoPlay && !startupVideoAlreadyPlayed) {
			startupVideoAlreadyPlayed = true;
			handleVideoPlay();
		}
	}

	@Override
	protected void onVPause() {
		super.onVPause();
		isPaused = true;
	}

	@Override
	protected void onVDestroy() {
		super.onVDestroy();

		// The cache entry is removed only when finishing, so a recreated activity can still read
		// it through the same intent key.
		if (isFinishing()) {
			contentCacheHandler.removeContentCache();
		}

		// Also cancels any authorization still waiting on the delayed handler.
		deInitPaywallHandler();
	}

	@Override
	protected void onVSaveInstanceState(Bundle outState) {
		super.onVSaveInstanceState(outState);
		outState.putString(VIDEO_TITLE, videoTitle);
		outState.putString(VIDEO_URL, videoUrl);
		outState.putString(VIDEO_MIMETYPE, mimeType);
		outState.putString(VIDEO_CAPTION, videoCaption);
		outState.putBoolean(STARTUP_VIDEO_ALREADY_PLAYED, startupVideoAlreadyPlayed);
	}

	@Override
	protected void onVRestoreInstanceState(Bundle savedInstanceState) {
		super.onVRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			this.videoTitle = savedInstanceState.getString(VIDEO_TITLE);
			this.videoUrl = savedInstanceState.getString(VIDEO_URL);
			this.mimeType = savedInstanceState.getString(VIDEO_MIMETYPE);
			this.videoCaption = savedInstanceState.getString(VIDEO_CAPTION);
			this.startupVideoAlreadyPlayed = savedInstanceState.getBoolean(STARTUP_VIDEO_ALREADY_PLAYED);
		}
	}

	/**
	 * Reads the screen size used to scale the images.
	 */
	private void initScreenDimensions() {
		screenWidth = VerveUtils.getScreenWidth(this);
		screenHeight = VerveUtils.getScreenHeightWithoutStatusBar(this);
		// Example: 1080 by 1920 gives 0.5625, the ratio getImageSize compares against.
		screenRatio = (double) screenWidth / screenHeight;
	}

	/**
	 * A content-item page reports its first media item with the flag false. A media-item page
	 * reports with its parent and the flag true, and reports nothing when there is no parent, as
	 * in saved photos.
	 */
	private void reportMediaView(Object item, int position, boolean isSwipe) {
		if (item instanceof ContentItem) {
			VerveApplication.getInstance().getCAPI().reportMediaView(displayBlock,
					(ContentItem) item,
					((ContentItem) item).getMediaItems().get(0),
					false, position, isSwipe);
		} else {
			if (contentItem != null) {
				VerveApplication.getInstance().getCAPI().reportMediaView(displayBlock,
						contentItem, (MediaItem) item,
						true, position, isSwipe);
			}
		}
	}

	/**
	 * Sets the page counter and the save and remove buttons. Save shows for unsaved items and
	 * remove for saved ones; images are checked by their media item and videos by their content
	 * item, and any other case hides both.
	 */
	private void refreshHeader(int position) {
		Object item = swipeItems.get(position);

		textCenter.setText(String.format(getString(R.string.page_of_total),
				position + 1, swipeItems.size()));

		if (isPhotoGalleryBlock || isSavedPhotosBlock) {
			if (item instanceof ContentItem) {
				item = ((ContentItem) item).getMediaItems().get(0);
			} else {
				item = (MediaItem) item;
			}
			// Only images get the buttons in photo blocks; a non-image media item hides both. The
			// media type must not be null.
			if (((MediaItem) item).getMediaType().startsWith("image/")) {
				buttonImageSave
						.setVisibility(((MediaItem) item).isSaved() ? View.GONE
								: View.VISIBLE);
				buttonImageRemove
						.setVisibility(((MediaItem) item).isSaved() ? View.VISIBLE
								: View.GONE);
			} else {
				buttonImageSave.setVisibility(View.GONE);
				buttonImageRemove.setVisibility(View.GONE);
			}
		} else if ((isVideoGalleryBlock || isSavedVideosBlock)
				&& item instanceof ContentItem) {
			ContentItem contentItem = (ContentItem) item;
			buttonImageSave.setVisibility(contentItem.isSaved() ? View.GONE
					: View.VISIBLE);
			buttonImageRemove.setVisibility(contentItem.isSaved() ? View.VISIBLE
					: View.GONE);
		} else {
			buttonImageSave.setVisibility(View.GONE);
			buttonImageRemove.setVisibility(View.GONE);
		}
	}

	/**
	 * Computes the size the image is requested in: only the side that fits
	 * the screen is set, the other one is 0. Both are 0 if the image size is
	 * unknown.
	 */
	private ImageSize getImageSize(MediaItem item) {
		// Example with a 1080 by 1920 screen: an 800 by 1600 image has ratio 0.5, below 0.5625, so
		// it is requested at height 1920 with width 0; a 1600 by 900 image has ratio 1.78 and is
		// requested at width 1080.
		int width, height;
		int w = item.getWidth();
		int h = item.getHeight();
		if (w <= 0 || h <= 0) {
			width = 0;
			height = 0;
		} else {
			if (((double) w / h) < screenRatio) {
				width = 0;
				height = screenHeight;
			} else {
				width = screenWidth;
				height = 0;
			}
		}

		return new ImageSize(width, height);
	}

	/**
	 * Picks the thumbnail or full URL and adds the sizes from getImageSize as query parameters.
	 * Example: "img.jpg?id=3" with width 1080 becomes "img.jpg?id=3&width=1080"; without a "?" the
	 * first parameter starts one.
	 */
	private String getImageUrl(MediaItem item, boolean thumbnail) {
		String url;

		if (thumbnail) {
			url = item.getThumbUrl();
		} else {
			url = item.getUrl();
		}

		if(url == null) {
			return null;
		}

		ImageSize imgSize = getImageSize(item);
		StringBuilder ret = new StringBuilder(url);
		if (imgSize.getWidth() > 0) {
			ret.append(ret.toString().contains("?") ? "&" : "?");
			ret.append("width=");
			ret.append(imgSize.getWidth());
		}
		if (imgSize.getHeight() > 0) {
			ret.append(ret.toString().contains("?") ? "&" : "?");
			ret.append("height=");
			ret.append(imgSize.getHeight());
		}

		return ret.toString();
	}

	private void handleVideoPlay() {
		Object item = swipeItems.get(position);

		MediaItem videoMediaItem;
		if (item instanceof ContentItem) {
			videoMediaItem = VerveUtils.getVideoMediaItem(this, item);
		} else {
			videoMediaItem = VerveUtils.getVideoMediaItem(this, item);
		}

		// No playable media item was found, so an error dialog lists the URL of every media item
		// and of its group items.
		if (videoMediaItem == null) {
			// Build error
			StringBuilder message = new StringBuilder(getString(R.string.error_no_supported_media_formats_available));
			// list the available media urls
			if (item instanceof ContentItem) {
				ContentItem contentItem = (ContentItem) item;
				for (MediaItem mItem : contentItem.getMediaItems()) {
					message.append("\n\n");
					message.append(mItem.getUrl());
					List<MediaItem> groupItems = mItem.getGroupItems();
					for (MediaItem groupItem : groupItems) {
						message.append("\n\n");
						message.append(groupItem.getUrl());
					}
				}
			} else {
				MediaItem mediaItemWithGroupItems = (MediaItem) item;
				message.append("\n\n");
				message.append(mediaItemWithGroupItems.getUrl());
				List<MediaItem> groupItems = mediaItemWithGroupItems.getGroupItems();
				for (MediaItem groupItem : groupItems) {
					message.append("\n\n");
					message.append(groupItem.getUrl());
				}
			}

			VerveUtils.showDialogOK(getResources().getString(
					R.string.error_unable_to_play), message.toString(), this);
		} else {
			videoUrl  = videoMediaItem.getUrl();
			// Takes the title from the page's own content item, else from the parent, else null.
			videoTitle = (item instanceof ContentItem) ?
					((ContentItem) item).getTitle() :
					contentItem != null ?
							contentItem.getTitle() :
							null;
			mimeType = videoMediaItem.getMediaType();
			videoCaption = videoMediaItem.getCaption();
			startPlayingVideo();
		}
	}

	/**
	 * Getting the caption from the item that should display it.
	 */
	private String getCaption(int position) {
		Object item = swipeItems.get(position);

		String caption;
		if (item instanceof ContentItem) {
			caption = ((ContentItem) item).getPlainBody();
		} else {
			caption = ((MediaItem) item).getCaption();
		}
		// fix caption if no text
		if (caption == null || caption.length() < 2) {
			caption = getString(R.string.no_caption_available);
		}

		return caption;
	}

	/**
	 * Depending on the state, we will: hide the current caption, show the
	 * current caption or hide/show the current caption.
	 */
	private void showCurrentCaption(captionState captionState) {
		View item = null;

		// find the right item that should show/hide the caption
		for (int i = 0; i < galleryPager.getChildCount(); i++) {
			View v = galleryPager.getChildAt(i);
			if (("image_" + position).equals(v.getTag())) {
				item = v;
				break;
			}
		}
		if (item == null) {
			return;
		}

		// Depending on the state we show/hide current caption
		TransparentPanel popupWindow = (TransparentPanel) item
				.findViewById(R.id.popup_window);
		if (popupWindow != null) {
			switch (captionState) {
			case SHOW:
				if (showCaptions) {
					popupWindow.setVisibility(View.VISIBLE);
				}
				break;
			case HIDE:
				popupWindow.setVisibility(View.GONE);
				break;
			case SHOW_OR_HIDE:
				if (popupWindow.getVisibility() != View.VISIBLE) {
					popupWindow.setVisibility(View.VISIBLE);

					showCaptions = true;
				} else {
					popupWindow.setVisibility(View.GONE);

					showCaptions = false;
				}
				break;
			}
		}
	}

	/**
	 * Photo galleries save the image, which for a content-item page is its first media item, at
	 * the screen-fitted size along with thumbnail defaults. Video galleries save the whole content
	 * item. Saved blocks save nothing here. The saved flag is set locally at once, so the header
	 * updates without waiting for another query.
	 */
	private void onSaveItem() {
		int pos = position;
		Object item = swipeItems.get(pos);
		if (isPhotoGalleryBlock) {
			ContentItem parentItem = (item instanceof ContentItem) ? (ContentItem) item : contentItem;
			MediaItem imageToSave = (item instanceof ContentItem) ? parentItem.getMediaItems().get(0) : (MediaItem) item;
			if (item instanceof ContentItem) {
				// Copies the content item's body into the image caption so the saved image keeps
				// its text.
				imageToSave.setCaption(parentItem.getPlainBody());
			}
			if (!imageToSave.isSaved()) {
				Logger.logDebug("save image - position:" + pos);

				ImageSize imgSize = getImageSize(imageToSave);

				VerveApplication.getInstance().getCAPI().saveMedia(imageToSave,
						VerveUtils.getThumbDefWidth(),
						VerveUtils.getThumbDefHeight(), imgSize.getWidth(),
						imgSize.getHeight());
				imageToSave.setSaved(true);
				VerveApplication.getInstance().getCAPI().reportSavingPhoto(displayBlock,
						parentItem, imageToSave, pos + 1);
			}
		} else if (isVideoGalleryBlock) {
			ContentItem videoItemToSave = (ContentItem) item;
			if (!videoItemToSave.isSaved()) {
				Logger.logDebug("save video - position:" + pos);

				VerveApplication.getInstance().getCAPI().saveContent(videoItemToSave, true);
				videoItemToSave.setSaved(true);
				VerveApplication.getInstance().getCAPI().reportSavingVideo(displayBlock,
						videoItemToSave, pos + 1);
			}
		}
		refreshHeader(position);
	}

	/**
	 * Unsaves the current image or video. In saved blocks the page is also removed, and the viewer
	 * closes when none remain.
	 */
	private void onRemoveItem() {
		int pos = position;
		Object item = swipeItems.get(pos);

		if (isPhotoGalleryBlock || isSavedPhotosBlock) {
			if (item instanceof ContentItem) {
				item = ((ContentItem) item).getMediaItems().get(0);
			} else {
				item = (MediaItem) item;
			}
			if (((MediaItem) item).isSaved()) {
				Logger.logDebug("remove image - position:" + pos);
				VerveApplication.getInstance().getCAPI().unsaveMedia((MediaItem) item);
				((MediaItem) item).setSaved(false);
			}
		} else if (isVideoGalleryBlock || isSavedVideosBlock) {
			ContentItem videoItemToUnsave = (ContentItem) item;
			if (videoItemToUnsave.isSaved()) {
				Logger.logDebug("remove video - position:" + pos);
				VerveApplication.getInstance().getCAPI().unsaveContent(videoItemToUnsave,
						true);
				videoItemToUnsave.setSaved(false);
			}
		}

		if (isSavedPhotosBlock || isSavedVideosBlock) {
			// Removed before notifying, so getCount already reports the new size when the pager
			// rebuilds.
			swipeItems.remove(pos);
			galleryPager.getAdapter().notifyDataSetChanged();
			if (swipeItems.size() == 0) { // no more items in list
				finish();
				return;
			}
			// When pos equals the new size, the removed page was the last one.
			if (pos == swipeItems.size()) {
				Logger.logDebug("galleryPager - after remove - moved to previous position:"
						+ position);
			} else {
				Logger.logDebug("galleryPager - after remove - stayed at current position:" + position);
			}
			// Shows the caption of the page that now sits at the current position.
			showCurrentCaption(captionState.SHOW);
		}

		// Perform refreshHeader in order to update buttonImageSave and buttonImageRemove.
		refreshHeader(position);
	}

	/**
	 * Plays the current video.
	 */
	private void startPlayingVideo() {
		// Media-item pages with no parent play nothing. Any exception from the player goes to
		// handleVideoPlayerError.
		if (videoUrl == null) {
			Logger.logWarning("Cannot play video - url:" + videoUrl);
		} else {
			Logger.logDebug("Video trying to play: " + videoUrl);

			try {
				Object item = swipeItems.get(position);

				if (item instanceof ContentItem) {
					VerveUtils.playVideo(
							new VideoPlayerParams(videoTitle, videoUrl, videoCaption, mimeType),
							this,
							displayBlock,
							(ContentItem) item,
							((ContentItem) item).getMediaItems().get(0),
							position + 1,
							false);
				} else if (contentItem != null){
					VerveUtils.playVideo(
							new VideoPlayerParams(videoTitle, videoUrl, videoCaption, mimeType),
							this,
							displayBlock,
							contentItem,
							(MediaItem) item,
							position + 1,
							true);
				}
			} catch (Exception ex) {
				// Video Play error
				handleVideoPlayerError(ex, videoUrl);
			}
		}
	}

	private void handleVideoPlayerError(Exception e, String videoUrl) {
		Logger.logWarning("Video player error", e);
		// A valid URL gets the failure options dialog, and anything else a plain error dialog.
		if (URLUtil.isValidUrl(videoUrl)) {
			VerveUtils.showDialogVideoFailedOptions(videoUrl, this);
		} else {
			VerveUtils.showDialogOK(getString(R.string.video_error),
					getString(R.string.video_error_not_valid_url), this);
		}
	}

	@Override
	public void onVActivityResult(int requestCode, int resultCode, Intent data) {
		// Maps the login activity's result to the listener callbacks; other result codes are
		// ignored.
		if (requestCode == PaywallUtils.CODE_SHOW_PAYWALL_LOGIN) {
			if (resultCode == RESULT_OK) {
				onLoginSuccess();
			} else if (resultCode == RESULT_CANCELED) {
				onLoginFailed(new IllegalStateException("login failed"));
			}
		}
	}

	private void initPaywallHandler(UserPreferences prefs) {
		// The no-argument Handler binds to the calling thread's looper, the main thread here, so
		// delayed authorizations run on the UI thread.
		paywallDelayedCallHandler = new Handler();
		paywallHandler = PaywallUtils.createPaywallHandler();
		paywallHandler.init(this);
	}

	/**
	 * Guarded by the flag because both paywall fields stay null when it is off.
	 */
	private void deInitPaywallHandler() {
		if (paywallHandlerEnabled) {
			paywallDelayedCallHandler.removeCallbacksAndMessages(null);
			paywallHandler.deInit();
		}
	}

	/**
	 * Only content-item pages go through the paywall; media-item pages, or a disabled paywall,
	 * count as success at once. Each call cancels the previous pending one, so if three pages are
	 * selected within 500 ms, only the last is authorized.
	 */
	private void authorizeContent(Object item) {
		ContentItem content;
		if(item instanceof ContentItem) {
			content = (ContentItem) item;
		} else {
			content = null;
		}

		if (paywallHandlerEnabled && content != null) {
			paywallDelayedCallHandler.removeCallbacksAndMessages(null);
			final ContentItem paywallItem = content;
			paywallDelayedCallHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					paywallHandler
							.authorizeContent(displayBlock,
									paywallItem, MixedMediaActivity.this);
				}
			}, PAYWALL_DELAY_CALL_MILLIS);
		} else {
			onAuthorizeContentSuccess();
		}
	}

	@Override
	public void onAuthorizeContentSuccess() {
	}

	/**
	 * Any authorization failure is treated as a request to log in.
	 */
	@Override
	public void onAuthorizeContentFailed(Exception exception) {
		onRequiresLogin();
	}

	@Override
	public void onRequiresLogin() {
		// USE_LOGIN lets the handler log in directly; USE_LOGIN_INTENT opens its login screen,
		// whose result comes back through onVActivityResult.
		if (!isPaused) {
			PaywallHandler.LoginApproach loginApproach = paywallHandler
					.getLoginApproach();
			switch (loginApproach) {
			case USE_LOGIN:
				paywallHandler.login(this);
				break;
			case USE_LOGIN_INTENT:
				Intent intent = paywallHandler.getLoginIntent();
				startActivityForResult(intent,
						PaywallUtils.CODE_SHOW_PAYWALL_LOGIN);
				break;
			}
		}
	}

	@Override
	public void onLoginSuccess() {
		authorizeContent(swipeItems.get(position));
	}

	@Override
	public void onLoginFailed(Exception exception) {
		finish();
	}

	public class GalleryWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView webView, String url, Bitmap bmp) {
			super.onPageStarted(webView, url, bmp);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView webView, String url) {
			if (url.contains("http://playvideo")) {
				handleVideoPlay();
			}

			return true;
		}

		@Override
		public void onPageFinished(WebView webView, String url) {
			// hide the progress bar once the page is loaded
			ViewParent parent = webView.getParent();
			if (parent != null) {
				View progress = ((View) parent)
						.findViewById(R.id.progressContainer);
				if (progress != null) {
					progress.setVisibility(View.GONE);
				}
			}
		}

	}

	/**
	 * Requests for showCurrentCaption: force visible, force hidden, or toggle.
	 */
	private enum captionState {
		SHOW, HIDE, SHOW_OR_HIDE;
	}

	/**
	 * Store image's dimensions.
	 */
	private static class ImageSize {

		private int width, height;

		public ImageSize(int width, int height) {
			this.width = width;
			this.height = height;
		}

		public int getWidth() {
			return width;
		}

		public int getHeight() {
			return height;
		}
	}

	/**
	 * The adapter that creates one WebView page per item of the swipeItems
	 * list.
	 */
	private class GalleryAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return swipeItems.size();
		}

		@Override
		public int getItemPosition(Object object) {
			// Returning POSITION_NONE makes the pager drop and rebuild every page on
			// notifyDataSetChanged, so after a removal the pages rebind to their shifted
			// positions.
			return POSITION_NONE;
		}

		@Override
		public void startUpdate(ViewGroup container) {
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Logger.logDebug("galleryPager - instantiateItem - position:"
					+ position);

			View item = getLayoutInflater().inflate(R.layout.mixed_media_item,
					null);

			// Layout for the WebView
			final WebView webView = (WebView) item.findViewById(R.id.webView);
			VerveUtils.handleLollipopWebViewChanges(webView);
			webView.getSettings().setUseWideViewPort(false);
			webView.getSettings().setBuiltInZoomControls(false);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setAllowFileAccess(true);
			webView.setBackgroundColor(getResources().getColor(
					R.color.appv2_gallery_background));
			webView.setVerticalScrollBarEnabled(false);
			webView.setHorizontalScrollBarEnabled(false);
			webView.setWebViewClient(new GalleryWebViewClient());

			// Layout for the Caption
			TransparentPanel popupWindow = (TransparentPanel) item
					.findViewById(R.id.popup_window);

			// Only the page built first at the starting position keeps its panel, and only while
			// captions are on; every other page starts hidden and is shown by a SHOW when
			// scrolling stops.
			if (MixedMediaActivity.this.position == position
					&& isSelectedItemFromThumbsScreen) {
				isSelectedItemFromThumbsScreen = false;
				if (!showCaptions) {
					popupWindow.setVisibility(View.GONE);
				}
			} else {
				popupWindow.setVisibility(View.GONE);
			}

			TextView txtCaption = (TextView) item.findViewById(R.id.txtcaption);
			int savedSize = SettingsManager.getInstance().getFontSize()
					.getWebSize();
			// The second font-size entry is replaced by 18 dip for captions; other sizes are used
			// as they are.
			if (savedSize == SettingsManager.FontSize.FONT_SIZES[1].getWebSize()) {
				savedSize = 18;
			}
			txtCaption.setTextSize(TypedValue.COMPLEX_UNIT_DIP, savedSize);
			final String caption = getCaption(position);
			txtCaption.setText(caption);

			if (!TextUtils.isEmpty(caption)) {
				webView.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Toggles on finger lift only, so a drag does not flip the caption.
						if (event.getAction() == MotionEvent.ACTION_UP) {
							showCurrentCaption(captionState.SHOW_OR_HIDE);
						}
						return false;// make sure we should still trigger the
										// onclick on the imageview
					}
				});

				txtCaption.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						showCurrentCaption(captionState.SHOW_OR_HIDE);
					}
				});
			} else {
				// Hide the caption if no text
				showCurrentCaption(captionState.HIDE);
			}

			prepareShowImage(webView, popupWindow, position);

			// The tag lets showCurrentCaption find this page among the pager's children.
			item.setTag("image_" + position);
			container.addView(item);
			return item;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object view) {
			Logger.logDebug("galleryPager - destroyItem - position:" + position);
			container.removeView((View) view);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The page view itself serves as the key object returned by instantiateItem.
			return view == object;
		}

		@Override
		public void finishUpdate(ViewGroup container) {
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			// No pager state is saved, so restoreState has nothing to apply.
			return null;
		}

		/**
		 * For saved photos, the path of a locally resized file at the screen-fitted size is
		 * requested asynchronously. If that request fails, a null path makes showImage use the
		 * item's URL instead. Other blocks load directly.
		 */
		private void prepareShowImage(final WebView webView,
				final View captionPanel, final int position) {
			// first we need to get the resized image if it's about saved photo
			if (isSavedPhotosBlock) {
				final MediaItem item = (MediaItem) swipeItems.get(position);
				ImageSize imgSize = getImageSize(item);
				final MediaListener listener = new MediaListener() {

					@Override
					public void onMediaRecieved(List<MediaItem> items) {
						// no additional info for image
					}

					@Override
					public void onMediaFailed(VerveError error) {
						// no additional info for image
					}

					@Override
					public void onFullImagePathRecieved(String path) {
						showImage(webView, captionPanel, position, path);
					}

					@Override
					public void onFullImagePathFailed(Exception exception) {
						// fallback to full image (not the resized one)
						showImage(webView, captionPanel, position, null);
					}
				};
				VerveApplication.getInstance().getCAPI().getFullImagePath(listener, item.getUrl(),
						imgSize.getWidth(), imgSize.getHeight());
			} else {
				showImage(webView, captionPanel, position, null);
			}
		}

		private void showImage(final WebView webView,
				final View captionPanel, final int position,
				String savedImagePath) {
			Object item = swipeItems.get(position);
			if (item instanceof ContentItem) {
				item = ((ContentItem) item).getMediaItems().get(0);
			} else {
				item = (MediaItem) item;
			}

			String template = VerveUtils.readAsset("v2_image_preview.html");
			if (((MediaItem) item).getMediaType().startsWith("image/")) {
				// Image
				template = template.replace("###ISVIDEO###", "none");

				if (isSavedPhotosBlock && savedImagePath != null) {
					template = template.replace("###PHOTOURL###",
							TextUtils.htmlEncode("file://" + savedImagePath));
				} else {
					// full-size image url
					String url = getImageUrl(((MediaItem) item), false);
					if (url != null) {
						template = template.replace("###PHOTOURL###",
								TextUtils.htmlEncode(url));
					}
				}
			} else {
				// Video
				template = template.replace("###ISVIDEO###", "block");

				if (isSavedPhotosBlock && savedImagePath != null) {
					template = template.replace("###PHOTOURL###",
							TextUtils.htmlEncode("file://" + savedImagePath));
				} else {
					// thumbnail url
					String url = getImageUrl((MediaItem) item,
							true);
					if (url != null) {
						template = template.replace("###PHOTOURL###",
								TextUtils.htmlEncode(url));
					}
				}
			}

			// The base URL from resources is what relative references in the template resolve
			// against.
			webView.loadDataWithBaseURL(getString(R.string.template_base_url),
					template, "text/html", "utf-8", null);

			final Object mediaItem = item;
			// Updates the item's saved flag from the query; the header is refreshed only if this
			// page is still current, so late answers for off-screen pages leave the buttons alone.
			IsMediaSavedListener listener = new IsMediaSavedListener() {

				@Override
				public void isMediaSaved(boolean saved) {
					((MediaItem) mediaItem).setSaved(saved);
					if (MixedMediaActivity.this.position == position) {
						refreshHeader(MixedMediaActivity.this.position);
					}
				}
			};
			VerveApplication.getInstance().getCAPI().isMediaSaved(listener,
					((MediaItem) item).getUrl());
		}
	}

}
