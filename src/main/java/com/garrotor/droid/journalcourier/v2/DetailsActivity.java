package com.garrotor.droid.journalcourier.v2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.capi.MediaItem;
import com.garrotor.capi.UserPreferences;
import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.ads.MediationAdView;
import com.garrotor.droid.journalcourier.ads.MiddleMediationAdView;
import com.garrotor.droid.journalcourier.ads.VerveAdUtils;
import com.garrotor.droid.journalcourier.common.DetailsScrollView;
import com.garrotor.droid.journalcourier.common.DetailsWebView;
import com.garrotor.droid.journalcourier.common.EventLogger;
import com.garrotor.droid.journalcourier.common.Logger;
import com.garrotor.droid.journalcourier.common.StaticTextView;
import com.garrotor.droid.journalcourier.common.ViewPagerIndicatorView;
import com.garrotor.droid.journalcourier.data.ImageLoader;
import com.garrotor.droid.journalcourier.managers.ContentApiManager;
import com.garrotor.droid.journalcourier.managers.ContentCacheHandler;
import com.garrotor.droid.journalcourier.managers.PageviewHandler;
import com.garrotor.droid.journalcourier.managers.SettingsManager;
import com.garrotor.droid.journalcourier.managers.ShareManager;
import com.garrotor.droid.journalcourier.v2.detailshandling.MiddleAdDetailsHandler;
import com.garrotor.droid.journalcourier.v2.flexibleui.PatternNewsFragment;
import com.garrotor.droid.journalcourier.v2.flexibleui.cssviews.CssImageView;
import com.garrotor.droid.journalcourier.v2.fragments.GalleryThumbsFragment;
import com.garrotor.droid.journalcourier.v2.fragments.NewsFragment;
import com.garrotor.droid.journalcourier.v2.fragments.NewsListFragment;
import com.garrotor.droid.journalcourier.v2.fragments.NewsPhotoCentricFragment;
import com.garrotor.droid.journalcourier.v2.fragments.NewsSummariesFragment;
import com.garrotor.droid.journalcourier.v2.paywall.PaywallHandler;
import com.garrotor.droid.journalcourier.v2.paywall.PaywallListener;
import com.garrotor.droid.journalcourier.v2.paywall.PaywallUtils;
import com.garrotor.droid.journalcourier.v2.videoplayer.VideoPlayerFragment;
import com.garrotor.droid.journalcourier.v2.videoplayer.VideoPlayerFragmentHandler;
import com.garrotor.droid.journalcourier.v2.videoplayer.VideoPlayerParams;
import com.garrotor.droid.journalcourier.v2.weather.WeatherActivity;
import com.garrotor.droid.journalcourier.v2.weather.WeatherIconView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import si.garratia.inuit.android.ui.webvideo.VideoWebChromeClient;
import si.garratia.inuit.android.ui.webvideo.VideoWebView;
import si.garratia.inuit.android.ui.webvideo.VideoWebViewClient;

/**
 * Implements the paywall callbacks, the video player's close and full-screen callbacks, and the
 * middle ad's visibility callback, so those components report back into the page state kept here.
 */
public class DetailsActivity extends VideoPlayerReportingActivity implements PaywallListener,
        VideoPlayerFragment.VideoCloseAndFullScreenCallback, MiddleAdDetailsHandler.WebObjectVisibilityChangeCallback {

    /**
     * Keys for the saved-instance-state bundle; onVSaveInstanceState writes all of them, and they
     * are read back partly in onVCreate (media positions) and partly in onVRestoreInstanceState
     * (video fields).
     */
    private static final String MEDIA_ITEMS_POSITIONS = "DetailsActivity.MediaItemsPositions";
    private static final String LAST_CLICKED_VIDEO_ITEM = "DetailsActivity.lastVideoClickedItem";
    private static final String LAST_CLICKED_VIDEO_POSITION = "DetailsActivity.lastVideoClickedPosition";
    private static final String VIDEO_TITLE = "DetailsActivity.VideoTitle";
    private static final String VIDEO_URL = "DetailsActivity.VideoUrl";
    private static final String VIDEO_CAPTION = "DetailsActivity.VideoCaption";
    /**
     * Paywall authorization is posted after this delay, and authorizeContent removes any pending
     * post first, so swiping quickly past several pages authorizes only the page the user stops
     * on.
     */
    private static final int PAYWALL_DELAY_CALL_MILLIS = 500;
    /**
     * Banner ad requests wait this long; refreshAd cancels the previous runnable before posting,
     * so only the last request within the window reaches the ad view.
     */
    private static final int BANNER_AD_DELAY_CALL_MILLIS = 500;
    /**
     * Ids generated once per class load for views created in code on every article page; being
     * static, the same id repeats on each page, so lookups must always start from a page view
     * found by findPage, never from the activity root.
     */
    @SuppressLint("NewApi")
    private static final int MEDIA_VIEWPAGER_RES_ID = VerveUtils.generateViewId();
    @SuppressLint("NewApi")
    private static final int MEDIA_INDICATOR_RES_ID = VerveUtils.generateViewId();
    @SuppressLint("NewApi")
    private static final int ARTICLE_HEADER_RES_ID = VerveUtils.generateViewId();
    @SuppressLint("NewApi")
    private static final int ARTICLE_WEBVIEW_RES_ID = VerveUtils.generateViewId();
    /**
     * Intent extra; when true onVCreate keeps only the tapped item, skips the highlight filtering
     * and leaves the page counter hidden.
     */
    public static final String SHOW_ONLY_HIGHLIGHTED_CATEGORY = "DetailsActivity.showOnlyHighlightedCategory";
    /**
     * Block and item list come from the content cache; contentItems may be replaced by a filtered
     * or single-item list and is shrunk by onRemoveItem in saved-news mode.
     */
    private DisplayBlock displayBlock;
    private List<ContentItem> contentItems;
    private MediationAdView adView;
    /**
     * Two forms of the same background: the int is applied to web views, the hex string is handed
     * to DetailsContentHandler when article HTML is built.
     */
    String detailsBackgroundColor;
    int backgroundColor;
    private WeatherIconView weatherIcon;
    private View linkButtonsContainer;
    private ImageButton buttonLinkBack;
    private ImageButton buttonLinkForward;
    private TextView titleText;
    private TextView textRight;
    private ViewPager galleryPager;
    /**
     * Maps a page index to the name of the highlighted category block shown on that page, so
     * updateTitle can show the category name instead of the block name; created lazily, so it may
     * be null.
     */
    private SparseArray<String> highlightedBlockNames;
    /**
     * Set when a non-image media item is tapped and saved across recreation; the player parameters
     * and the play report are built from them.
     */
    private String videoUrl = null;
    private String videoTitle = null;
    private String videoCaption = null;
    /**
     * Index of the current page in contentItems; shared with anonymous listeners and inner
     * classes, which read it at the time they run rather than when they were created.
     */
    private int position = 0;
    private boolean isTablet = false;
    private boolean isLandscape = false;
    private int imgHeight;
    private int imgContainerWidth;
    private int imgContainerHeight;
    private int imgMoreWidth;
    private int imgMoreHeight;
    /**
     * Set from outside through setMraidMiddleAd; when true, middle ads are refreshed, paused and
     * resumed per page and the banner is hidden only once the middle ad is both visible and
     * loaded.
     */
    private boolean isMraidMiddleAd;
    private boolean isSavedNews = false;
    private boolean isCommentsEnabled = false;
    private boolean showOnlyHighlightedCategory;
    /**
     * Time of the last ad refresh done on resume; BasicWebViewClientRefreshAd skips its own
     * refresh for five seconds after it.
     */
    private long lastOnResumeRefreshAdTime;
    private PaywallHandler paywallHandler;
    /**
     * Time of the last accepted link click in an article web view, used by DetailsWebViewClient to
     * drop clicks that follow within 600 ms.
     */
    private long lastOnClickEvent = 0;
    private Handler paywallDelayedCallHandler;
    private Handler bannedAdDelayedCallHandler;
    /**
     * The pending banner request, kept so it can be cancelled when a newer one is scheduled or the
     * activity is destroyed.
     */
    private BannerAdRequestRunnable bannerAdRunnable;
    private VideoPlayerFragmentHandler videoFragmentHandler;
    /**
     * Page index to selected media index, so an article's media pager reopens on the same image
     * after the page is rebuilt or the activity is recreated; replaced by the parcel from saved
     * state in onVCreate.
     */
    private MediaItemsSparseArray mediaItemsPosition = new MediaItemsSparseArray();
    private MediationAdView rectangleAd;
    private EventLogger eventLogger;
    /**
     * The media item and its 1-based index that started the last video, passed to the video play
     * report.
     */
    private MediaItem lastVideoClickedItem = null;
    private int lastVideoClickedPosition = 1;
    private ContentCacheHandler contentCacheHandler;
    /**
     * True between onVPause and onVResume; onRequiresLogin does nothing while it is set, so a
     * delayed authorization failure cannot launch login over another screen.
     */
    private boolean isPaused = false;
    /**
     * One bit per page index: whether that page's middle ad is on screen and whether it has
     * loaded; showBannerAdView combines them and destroyItem clears them when a page is dropped.
     */
    private BitSet middleAdVisibilityBitSet;
    private BitSet middleAdLoadedBitSet;

    /**
     * Builds the launch intent. Example: a list of 11 items whose last item has external id
     * "loadMore" yields a cached list of 10, and the intent carries only the position and the
     * cache id, so large lists never travel inside the intent.
     */
    public static Intent createIntent(DisplayBlock displaBlock, List<ContentItem> contentItems, int position, Context context) {
        // Works on a copy so removing the trailing marker item does not change the caller's list.
        List<ContentItem> itemsWhiteLabel = new ArrayList<ContentItem>();
        itemsWhiteLabel.addAll(contentItems);
        // On an empty list lastId stays null and nothing is removed.
        String lastId = itemsWhiteLabel.size() > 0
                ? itemsWhiteLabel.get(itemsWhiteLabel.size() - 1).getExternalId()
                : null;
        if (itemsWhiteLabel.size() > 0 &&
                ("searchMore".equals(lastId) ||
                        "loadMore".equals(lastId) ||
                        "noMoreItems".equals(lastId))) {
            itemsWhiteLabel.remove(itemsWhiteLabel.size() - 1);
        }

        // ContentCache is an inner class of the content API manager, so it is created on that
        // instance; addToCache returns the key stored in the intent.
        ContentApiManager.ContentCache data = VerveApplication.getInstance().getCAPI().new ContentCache(displaBlock, itemsWhiteLabel);
        String uniqueCacheId = VerveApplication.getInstance().getCAPI().addToCache(data);

        Intent intent = new Intent(context, DetailsActivity.class);
        intent.putExtra("position", position);
        // This extra name must match the one read by contentCacheHandler in onVCreate, or the
        // details screen cannot find its data.
        intent.putExtra("ContentApiManager.VerveActivityCacheId", uniqueCacheId);
        return intent;
    }

    /**
     * Builds the screen: loads data from the cache, works out the starting index, filters items,
     * sizes images, wires header buttons, installs the pager and its page-change listener, and
     * sets up ads, paywall and video handling. Reporting, authorization and ad loading for the
     * first page are left to onVResume.
     */
    @Override
    protected void onVCreate(Bundle savedInstanceState) {
        super.onVCreate(savedInstanceState);
        setContentView(R.layout.details_activity);

        // Hardware acceleration is requested on every API level except 16.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }

        eventLogger = VerveApplication.getInstance().getEventLogger();

        // The cache key is read from the launching intent each time, so the same key serves
        // getContentCache here, removeContentCache in onVDestroy and the key handed to comments
        // and gallery fragments.
        contentCacheHandler = new ContentCacheHandler() {
            @Override
            public String getContentCacheKey() {
                return getIntent().getStringExtra("ContentApiManager.VerveActivityCacheId");
            }
        };
        ContentApiManager.ContentCache contentCache = contentCacheHandler.getContentCache();
        displayBlock = contentCache.getDisplayBlock();
        contentItems = contentCache.getContentItems();

        // After recreation the saved index wins over the intent's, and the saved media positions
        // replace the empty map created with the field.
        if (savedInstanceState != null) {
            position = savedInstanceState.getInt("position", 0);
            mediaItemsPosition = savedInstanceState.getParcelable(MEDIA_ITEMS_POSITIONS);
        } else {
            position = getIntent().getIntExtra("position", 0);
        }

        // Saved-news mode changes two things later: authorization succeeds immediately, and
        // unsaving an item removes its page.
        if (displayBlock.getType().contains("savedNews")) {
            isSavedNews = true;
        }

        // Single-item mode keeps only the item at the incoming index and resets the index to 0, so
        // the pager has exactly one page.
        showOnlyHighlightedCategory = getIntent().getBooleanExtra(SHOW_ONLY_HIGHLIGHTED_CATEGORY, false);
        if (showOnlyHighlightedCategory) {
            ContentItem item = contentItems.get(position);
            contentItems = new ArrayList<ContentItem>();
            contentItems.add(item);
            position = 0;
        }

        // filter items if we should ignore highlighted positions
        if(!showOnlyHighlightedCategory && !VerveUtils.isShowHighlightBetweenStories()) {
            // Removes every item with a highlight position of 1 or more and moves the index down
            // once for each removed item whose highlight position minus one is below the original
            // index. Example: start index 5, items with highlight positions 3 and 8; both are
            // removed, only the first gives 5 > 2, so the index becomes 4. The comparison uses the
            // highlight position, not the item's place in the list.
            int tmpPos = position;
            Iterator<ContentItem> iterator = contentItems.iterator();
            while (iterator.hasNext()) {
                ContentItem item = iterator.next();
                final int highlightPos = item.getHighlightPosition() - 1;
                if(highlightPos > -1) {
                    iterator.remove();
                    if(position > highlightPos) {
                        tmpPos--;
                    }
                }
            }

            position = tmpPos;
        }

        // Sized to the filtered list; BitSet grows on demand, so this is only an initial capacity.
        middleAdVisibilityBitSet = new BitSet(contentItems.size());
        middleAdLoadedBitSet = new BitSet(contentItems.size());

        UserPreferences prefs = VerveApplication.getInstance().getCAPI().getUserPreferences();
        // Comments count as enabled when either a non-empty disqus id preference or a non-empty
        // Facebook app id resource exists; isCommentActionVisible also needs the item to have a
        // link.
        String disqus_id = prefs.getValue("disqus_comments", null);
        String facebook_id = getString(R.string.facebook_app_id);
        isCommentsEnabled = (disqus_id != null && disqus_id.length() > 0) ||
                (facebook_id != null && facebook_id.length() > 0);

        // Orientation and image sizes must be known before the adapter builds pages, because
        // instantiateDetailsItem and the page listener read them.
        isTablet = VerveUtils.isTablet();
        detectOrientation();
        calcImageSize();

        // Default background from resources, formatted as a hex string after a "#"; a story
        // background from the flexible UI handler overrides both forms when it returns non-null.
        backgroundColor = getResources().getColor(R.color.appv2_article_background);
        detailsBackgroundColor = String.format("#%06X", backgroundColor);

        Integer storyBackground = VerveApplication.getInstance().getFlexibleUiHandler()
                .getStoryBackgroundColor(getApplicationContext(), displayBlock);

        if(storyBackground != null) {
            backgroundColor = storyBackground;
            detailsBackgroundColor = String.format("#%06X", storyBackground);
        }

        // A tap reports the weather icon event first and then opens the weather screen.
        weatherIcon = (WeatherIconView) findViewById(R.id.weatherIcon);
        weatherIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VerveApplication.getInstance().getCAPI().reportWeatherIconTapped();
                weatherIcon.showWeatherScreen(DetailsActivity.this);
            }
        });

        // Back and forward drive the current page's web view history; their enabled state follows
        // refreshLinkButtons.
        linkButtonsContainer = findViewById(R.id.link_buttons_container);
        buttonLinkBack = (ImageButton) findViewById(R.id.button_link_back);
        buttonLinkBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onGoBack();
            }
        });
        buttonLinkForward = (ImageButton) findViewById(R.id.button_link_forward);
        buttonLinkForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onGoForward();
            }
        });

        titleText = (TextView) findViewById(R.id.textLeft);

        ImageButton buttonBack = (ImageButton) findViewById(R.id.button_back);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        textRight = (TextView) findViewById(R.id.textRight);
        // The counter is 1-based: index 0 of a 10-item list shows with 1 and 10 in the
        // page_of_total format.
        textRight.setText(String.format(getString(R.string.page_of_total), position + 1, contentItems.size()));
        // Tints the counter background with the secondary colour; SRC_ATOP keeps the drawable's
        // shape and transparency.
        textRight.getBackground().setColorFilter(getResources().getColor(R.color.appv2_secondary), PorterDuff.Mode.SRC_ATOP);

        // In single-item mode the counter is never made visible here.
        if(!showOnlyHighlightedCategory) {
            textRight.setVisibility(View.VISIBLE);
        }

        galleryPager = (ViewPager) findViewById(R.id.details_gallery_pager);
        galleryPager.setAdapter(new GalleryAdapter());
        // The start page is selected before the change listener is added, so this first selection
        // runs none of the page-change handling; onVResume reports and authorizes the first page
        // instead.
        galleryPager.setCurrentItem(position);

        // The first page's title needs the highlighted block name recorded up front, because
        // onPageSelected does not run for it; after normal filtering only single-item mode or the
        // show-between-stories setting can leave a highlighted item here.
        ContentItem item = contentItems.get(position);
        if (item.getHighlightPosition() - 1 > -1) {
            DisplayBlock highlightBlock = VerveApplication.getInstance().getCAPI().findBlockById(item.getDisplayBlockId());
            if (highlightedBlockNames == null) {
                highlightedBlockNames = new SparseArray<String>();
            }
            if (highlightBlock != null) {
                highlightedBlockNames.put(position, highlightBlock.getName());
            }
        }
        updateTitle(item);

        // Keeps everything tied to the current page in step when the user swipes: the inline video
        // follows the page during the drag, and on selection the web views, ads, title, counter,
        // paywall, reports and video state switch to the new page.
        galleryPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Screen size is read lazily on first need; the controls offset is 70dp plus the
            // landscape controls width on tablet landscape and 0 elsewhere.
            Point p;
            Display display = getWindowManager().getDefaultDisplay();
            int controlsOffset = isTablet && isLandscape
                    ? VerveUtils.pixFromDip(70, DetailsActivity.this) +
                      getResources().getDimensionPixelSize(R.dimen.tablet_details_item_landscape_controls_width)
                    : 0;

            @Override
            public void onPageScrolled(int positionLeft, float positionOffset, int positionOffsetPixels) {
                // Moves the inline video with its page during a drag. When the current page is the
                // left one, the video shifts left by the drag pixels; when the user drags back,
                // the current page is on the right, so its left edge is at screen width minus the
                // drag, e.g. 1080 - 300 = 780, plus the controls offset.
                if (videoFragmentHandler.isVideoViewCreated()) {
                    if (position != positionLeft) {
                        if (p == null) {
                            p = new Point();
                            display.getSize(p);
                        }

                        videoFragmentHandler.moveXOffset((p.x - positionOffsetPixels) + controlsOffset);
                    } else {
                        videoFragmentHandler.moveXOffset(-positionOffsetPixels);
                    }
                }
            }

            @Override
            public void onPageSelected(int positionNew) {
                // The old index is captured before position changes, because the lookups below
                // need both indices.
                final int posOld = position;
                final int posNew = positionNew;

                // Updated before anything else so updateTitle, showWeatherIconOrLinkButtons,
                // refreshAd and the video calls all act on the new page.
                position = positionNew;

                // Pauses the leaving page's header and body web views and resumes the arriving
                // page's, so only the visible page keeps running scripts and media.
                VideoWebView oldHeaderView = findVideoWebView(posOld, ARTICLE_HEADER_RES_ID);

                if (oldHeaderView != null) {
                    oldHeaderView.onActivityPause();
                }
                VideoWebView newHeaderView = findVideoWebView(posNew, ARTICLE_HEADER_RES_ID);
                if (newHeaderView != null) {
                    newHeaderView.onActivityResume();
                }

                VideoWebView oldView = findVideoWebView(posOld, ARTICLE_WEBVIEW_RES_ID);
                if (oldView != null) {
                    oldView.onActivityPause();
                }
                VideoWebView newView = findVideoWebView(posNew, ARTICLE_WEBVIEW_RES_ID);
                if (newView != null) {
                    newView.onActivityResume();
                }

                // For a plain web page the bottom banner is shown only if that item was set up
                // with an ad; for an article with a middle ad the banner visibility is recomputed
                // from the middle-ad flags, and an MRAID middle ad is asked to refresh.
                if (newView != null && newView instanceof DetailsWebView) {
                    if (((DetailsWebView) newView).isWebItem()) {
                        if (adView != null) {
                            if (((DetailsWebView) newView).isWebItemWitihAd()) {
                                adView.setVisibility(View.VISIBLE);
                            } else {
                                adView.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        if (((DetailsWebView) newView).getMiddleAdHandler() != null && adView != null) {
                            showBannerAdView();
                        }

                        if (isMraidMiddleAd) {
                            ((DetailsWebView) newView).shouldRefreshMiddleAd();
                        }
                    }
                }

                // Ads on the leaving page are paused and those on the arriving page resumed; the
                // rectangle ad is one shared view, so it is paused and resumed whichever page is
                // passed.
                View oldPage = findPage(posOld);
                if (oldPage != null) {
                    pauseAdOnPage(oldPage);
                }
                View newPage = findPage(posNew);
                if (newPage != null) {
                    resumeAdOnPage(newPage);
                }

                // Counter, title, delayed paywall check and analytics move to the new item; the
                // page view is reported with the flag set to true here and false from onVResume.
                textRight.setText(String.format(getString(R.string.page_of_total), positionNew + 1, contentItems.size()));
                ContentItem item = contentItems.get(positionNew);
                updateTitle(item);
                authorizeContent(item);
                VerveApplication.getInstance().getCAPI().reportPageView(displayBlock, contentItems.get(positionNew), true, null, null);
                VerveApplication.getInstance().getCAPI().reportContentChanged(displayBlock, DetailsActivity.this);

                // Web pages get back/forward buttons, other pages the weather icon.
                showWeatherIconOrLinkButtons();

                // Schedules a delayed banner request for the new page.
                refreshAd();

                // Clears any "video loading" marker and closes the player, since the player
                // belongs to the page just left.
                showVideoLoadingOnMediaViewPager(-1);
                onCloseVideo();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                //do nothing
            }
        });

        // On tablet landscape the bottom banner stays hidden; ads there go through the rectangle
        // placeholder inside each page.
        adView = (MediationAdView) findViewById(R.id.adview_bottom);
        if (isTablet && isLandscape) {
            adView.setVisibility(View.GONE);
        }

        // Must run before onVResume, which calls authorizeContent and needs both the paywall
        // handler and its delayed-call Handler.
        initPaywallHandler(prefs);

        // Created once here; the page listener, adapter page building and every video callback use
        // it, and none of them check it for null except refreshAd and the video getters.
        videoFragmentHandler = new VideoPlayerFragmentHandler();

        // display cookie consent banner
        if (CookieConsentHandler.showBanner()) {
            // Shows the cookie consent banner on the root view when CookieConsentHandler asks for
            // it; onVResume calls hideBanner on the same root.
            CookieConsentHandler consentHandler = new CookieConsentHandler();
            consentHandler.handleBanner(findViewById(R.id.detailsRootView));
        }

        // Flexible UI styling is applied last, after all header and details views exist.
        VerveApplication.getInstance().getFlexibleUiHandler().applyHeaders(this, displayBlock);
        VerveApplication.getInstance().getFlexibleUiHandler().applyDetailsScreen(this, displayBlock);
    }

    /**
     * Resumes the current page's web views and ads and re-runs the paywall check. When returning
     * from a full-screen ad, page-view reporting, the weather refresh and the ad refresh are
     * skipped, so closing an ad does not count as a new view.
     */
    @Override
    protected void onVResume(boolean resumedAfterFullscreenAd) {
        super.onVResume(resumedAfterFullscreenAd);
        // Cleared first so a login request raised by the authorization below is not suppressed.
        isPaused = false;

        VideoWebView currentHeaderWebView = findVideoWebView(position, ARTICLE_HEADER_RES_ID);
        if (currentHeaderWebView != null) {
            currentHeaderWebView.onActivityResume();
        }

        VideoWebView currentWebView = findVideoWebView(position, ARTICLE_WEBVIEW_RES_ID);
        if (currentWebView != null) {
            currentWebView.onActivityResume();
        }

        // findPage is null when the pager has not built the page yet, for example on first start;
        // the ad resume and middle-ad refresh are skipped then.
        View page = findPage(position);
        if (page != null) {
            resumeAdOnPage(page);
        }

        if (adView != null) {
            adView.onResume();
        }
        // Authorization runs on every resume, so returning from another screen checks access
        // again.
        authorizeContent(contentItems.get(position));

        if (!resumedAfterFullscreenAd) {
            VerveApplication.getInstance().getCAPI().reportPageView(displayBlock, contentItems.get(position), false, null, null);
            VerveApplication.getInstance().getCAPI().reportContentChanged(displayBlock, DetailsActivity.this);

            showWeatherIconOrLinkButtons();
            if (weatherIcon.getVisibility() == View.VISIBLE) {
                weatherIcon.refreshWeatherIcon();
            }

            // Marks this refresh so an in-page navigation in the next five seconds does not
            // trigger a second one.
            lastOnResumeRefreshAdTime = System.currentTimeMillis();

            refreshAd();
            if (page != null) {
                // Only MRAID middle ads need an explicit refresh on resume; the body view is cast
                // to DetailsWebView because both article and web pages create that type under this
                // id.
                if (isMraidMiddleAd) {
                    DetailsWebView detailsWebView = (DetailsWebView) page.findViewById(ARTICLE_WEBVIEW_RES_ID);
                    if (detailsWebView != null) {
                        detailsWebView.shouldRefreshMiddleAd();
                    }
                }
            }
        }

        CookieConsentHandler.hideBanner(findViewById(R.id.detailsRootView));
    }

    @Override
    protected void onVPause() {
        super.onVPause();
        // Marks the screen paused before anything else so a paywall failure arriving later does
        // not start login in the background.
        isPaused = true;

        // Clears the video loading marker so it is not left showing when the user returns.
        showVideoLoadingOnMediaViewPager(-1);

        VideoWebView currentHeaderWebView = findVideoWebView(position, ARTICLE_HEADER_RES_ID);
        if (currentHeaderWebView != null) {
            currentHeaderWebView.onActivityPause();
        }

        VideoWebView currentWebView = findVideoWebView(position, ARTICLE_WEBVIEW_RES_ID);
        if (currentWebView != null) {
            currentWebView.onActivityPause();
        }

        // The bottom banner and the current page's ads are paused along with the web views.
        if (adView != null) {
            adView.onPause();
        }

        View page = findPage(position);
        if (page != null) {
            pauseAdOnPage(page);
        }
    }

    /**
     * Tears down pages, pending requests, ads and the paywall handler; the cached content is
     * dropped only when the screen is finishing, so a recreated instance can still read it with
     * the same key.
     */
    @Override
    protected void onVDestroy() {
        super.onVDestroy();

        // Detaching the adapter lets the pager destroy its pages through destroyItem; a
        // NullPointerException from that is logged as a warning instead of crashing teardown.
        try {
            galleryPager.setAdapter(null);
        } catch (NullPointerException npe) {
            VerveApplication.getInstance().getEventLogger().logWarningOther("DetailsActivity-onVDestroy", npe.getMessage());
        }

        // Stops a pending banner request from running against destroyed views.
        cancelAdRequestDelay();

        if (adView != null) {
            adView.onDestroy();
        }

        if (rectangleAd != null) {
            rectangleAd.onDestroy();
        }

        // Removes pending authorization posts and releases the paywall handler.
        deInitPaywallHandler();

        if (isFinishing()) {
            // the cached content is no longer needed once the screen is finished
            contentCacheHandler.removeContentCache();
        }
    }

    @Override
    protected void onVSaveInstanceState(Bundle outState) {
        super.onVSaveInstanceState(outState);

        outState.putInt("position", position);
        outState.putString(VIDEO_TITLE, videoTitle);
        outState.putString(VIDEO_URL, videoUrl);
        outState.putString(VIDEO_CAPTION, videoCaption);
        // Position and media positions are restored in onVCreate, the video fields and last
        // clicked video in onVRestoreInstanceState.
        outState.putParcelable(MEDIA_ITEMS_POSITIONS, mediaItemsPosition);
        outState.putParcelable(LAST_CLICKED_VIDEO_ITEM, lastVideoClickedItem);
        outState.putInt(LAST_CLICKED_VIDEO_POSITION, lastVideoClickedPosition);
    }

    @Override
    protected void onVRestoreInstanceState(Bundle savedInstanceState) {
        super.onVRestoreInstanceState(savedInstanceState);

        // The default of 1 matches the field's initial value, since the clicked position is stored
        // 1-based.
        if (savedInstanceState != null) {
            videoTitle = savedInstanceState.getString(VIDEO_TITLE);
            videoUrl = savedInstanceState.getString(VIDEO_URL);
            videoCaption = savedInstanceState.getString(VIDEO_CAPTION);
            lastVideoClickedItem = savedInstanceState.getParcelable(LAST_CLICKED_VIDEO_ITEM);
            lastVideoClickedPosition = savedInstanceState.getInt(LAST_CLICKED_VIDEO_POSITION, 1);
        }
    }

    /**
     * Reads highlightedBlockNames at the field position, not at the item's place, so callers must
     * update position first; a highlighted item without a recorded name falls back to the display
     * block's name.
     */
    void updateTitle(ContentItem item) {
        if (item != null && item.getHighlightPosition() - 1 > -1 && highlightedBlockNames != null
                && highlightedBlockNames.get(position) != null) {
            titleText.setText(highlightedBlockNames.get(position));
        } else {
            titleText.setText(displayBlock.getName());
        }
    }

    /**
     * Detects the current orientation
     */
    private void detectOrientation() {
        isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * calculate different size that depend on the screen size and orientation. Should be run just before constructing and re-configuring layout to apply dynamic resolution changes.
     */
    private void calcImageSize() {
        // Every case keeps a 16:9 image. Example: tablet portrait, 1200 px wide, 20dp = 40 px
        // gives width 1160 and height 1160 / 16 * 9 = 652.5, stored as 652. On phones the height
        // comes from the screen height in landscape and the width in portrait, while the container
        // always spans the screen width.
        int screenWidth = VerveUtils.getScreenWidth(this);
        int screenHeight = VerveUtils.getScreenHeight(this);

        if (isTablet) {
            if (isLandscape) {
                // Tablet landscape leaves room for 120dp of margins and the side controls column.
                int imgWidth = screenWidth - VerveUtils.pixFromDip(120, this) -
                        getResources().getDimensionPixelSize(R.dimen.tablet_details_item_landscape_controls_width);
                imgHeight = (int) ((imgWidth / 16D) * 9D);
                imgContainerWidth = imgWidth;
                imgContainerHeight = imgHeight;
            } else {
                int imgWidth = screenWidth - VerveUtils.pixFromDip(20, this);
                imgHeight = (int) ((imgWidth / 16D) * 9D);
                imgContainerWidth = imgWidth;
                imgContainerHeight = imgHeight;
            }
        } else {
            final int base = isLandscape ? screenHeight : screenWidth;

            imgHeight = (int) ((base / 16D) * 9D);
            imgContainerWidth = screenWidth;
            imgContainerHeight = imgHeight;
        }

        // Thumbnail size for the "more articles" entries, used for every layout.
        imgMoreWidth = getResources().getDimensionPixelSize(R.dimen.tablet_details_item_more_article_img_width);
        imgMoreHeight = getResources().getDimensionPixelSize(R.dimen.tablet_details_item_more_article_img_height);
    }

    private void showWeatherIconOrLinkButtons() {
        ContentItem item = contentItems.get(position);

        // Web items show back/forward buttons instead of the weather icon.
        if (item.isWeb()) {
            weatherIcon.setVisibility(View.GONE);
            linkButtonsContainer.setVisibility(View.VISIBLE);
        } else {
            weatherIcon.setVisibility(View.VISIBLE);
            linkButtonsContainer.setVisibility(View.GONE);
        }

        refreshLinkButtons();
    }

    private void refreshLinkButtons() {
        VideoWebView webView = findVideoWebView(position, ARTICLE_WEBVIEW_RES_ID);
        // Buttons follow the current web view's history; pages without a matching web view, such
        // as fragment pages, get both disabled.
        if (webView != null) {
            buttonLinkBack.setEnabled(webView.canGoBack());
            buttonLinkForward.setEnabled(webView.canGoForward());
        } else {
            buttonLinkBack.setEnabled(false);
            buttonLinkForward.setEnabled(false);
        }
    }

    private void refreshAd() {
        // No request while a video plays full screen; a request already pending is also left alone
        // in that case, since cancelling happens only inside the branch.
        if (videoFragmentHandler == null || !videoFragmentHandler.isPlaying() || !videoFragmentHandler.isFullScreen()) {
            if (bannedAdDelayedCallHandler == null) {
                bannedAdDelayedCallHandler = new Handler();
            }

            // Replaces any pending request so rapid calls produce one ad load after the delay.
            cancelAdRequestDelay();
            bannerAdRunnable = new BannerAdRequestRunnable();
            bannedAdDelayedCallHandler.postDelayed(bannerAdRunnable, BANNER_AD_DELAY_CALL_MILLIS);
        }
    }

    private void cancelAdRequestDelay() {
        // The running flag also stops a runnable that removeCallbacks can no longer reach because
        // it is already executing.
        if (bannerAdRunnable != null) {
            bannerAdRunnable.cancel();
        }

        if (bannedAdDelayedCallHandler != null && bannerAdRunnable != null) {
            bannedAdDelayedCallHandler.removeCallbacks(bannerAdRunnable);
        }
    }

    /**
     * Matches the "page"+index tag set by instantiateWebItem and instantiateDetailsItem; returns
     * null while the pager is unset or when that page is not currently held by the pager, which
     * keeps only pages near the current one.
     */
    private View findPage(int page) {
        return galleryPager == null ? null : galleryPager.findViewWithTag("page" + page);
    }

    /**
     * Returns false when the current page is not built yet; BannerAdRequestRunnable then asks the
     * adapter to load the ad once that page becomes primary.
     */
    public boolean refreshAdOnCurrentPage() {
        boolean refreshed = false;
        View page = findPage(position);

        if (page != null) {
            refreshAdOnPage(page);
            refreshed = true;
        } else {
            Logger.logDebug("refreshAdOnCurrentPage - current page not ready!!!");
        }

        return refreshed;
    }

    /**
     * Pages with a rectangle placeholder get the single shared rectangle ad and the bottom banner
     * is cleared and hidden; other pages use the bottom banner.
     */
    private void refreshAdOnPage(View page) {
        MediationAdView mediationAd;
        ViewGroup rectangleAdParentLay = (ViewGroup) page.findViewById(R.id.rectAdViewPlaceholder);
        if (rectangleAdParentLay != null) {
            //the page has a place holder for the rectangle ad view
            if (rectangleAd == null) {
                //the rectangle ad view is not created - construct it
                LayoutInflater.from(this).inflate(R.layout.rectangle_mediation_adview, rectangleAdParentLay);
                // The first rectangle ad is inflated straight into this page's placeholder and
                // kept in the field for reuse on later pages.
                rectangleAd = (MediationAdView) rectangleAdParentLay.findViewById(R.id.adview_rectangle);
            } else {
                //the rectangle ad is already created so reuse it

                //detach the old parent of rectangle ad
                ViewGroup rectangleAdParent = (ViewGroup) rectangleAd.getParent();
                // A view can have only one parent, so the shared ad is removed from the previous
                // page's placeholder before it is added here.
                if (rectangleAdParent != null) {
                    rectangleAdParent.removeView(rectangleAd);
                }

                // Reattached invisible; the ad view is then reloaded below.
                rectangleAd.setVisibility(View.INVISIBLE);
                //add to the parent
                rectangleAdParentLay.addView(rectangleAd);
            }
            mediationAd = rectangleAd;
            //and hide the default ad view
            adView.clear(true);
            // Only one ad is shown per page: with the rectangle in the page the banner is cleared
            // and gone.
            adView.setVisibility(View.GONE);
        } else {
            //just reuse the default ad view
            showBannerAdView();
            // The banner's visibility still follows the middle-ad flags through showBannerAdView.
            mediationAd = adView;
        }

        // The page's scroll view is passed along with the current item.
        mediationAd.loadBannerAd(displayBlock, contentItems.get(position), page.findViewById(R.id.detailsScrollView));
    }

    private void resumeAdOnPage(View page) {
        if (rectangleAd != null) {
            rectangleAd.onResume();
        }

        // Only MRAID middle ads live inside the page's web view and need their own pause and
        // resume.
        if (isMraidMiddleAd) {
            DetailsWebView detailsWebView = (DetailsWebView) page.findViewById(ARTICLE_WEBVIEW_RES_ID);
            if (detailsWebView != null) {
                MediationAdView middleMraidAd = detailsWebView.getMiddleMraidAd();

                if (middleMraidAd != null) {
                    middleMraidAd.onResume();
                }
            }
        }
    }

    private void pauseAdOnPage(View page) {
        if (rectangleAd != null) {
            rectangleAd.onPause();
        }

        if (isMraidMiddleAd) {
            DetailsWebView detailsWebView = (DetailsWebView) page.findViewById(ARTICLE_WEBVIEW_RES_ID);
            if (detailsWebView != null) {
                MediationAdView middleMraidAd = detailsWebView.getMiddleMraidAd();

                if (middleMraidAd != null) {
                    middleMraidAd.onPause();
                }
            }
        }
    }

    /**
     * Detaches the shared rectangle ad from a page being destroyed so refreshAdOnPage can attach
     * it elsewhere; the ad itself is kept.
     */
    private void destroyAdOnPage(View page) {
        ViewGroup rectangleAdPlaceholder = (ViewGroup) page.findViewById(R.id.rectAdViewPlaceholder);
        if (rectangleAdPlaceholder != null) {
            if (rectangleAd != null) {
                rectangleAdPlaceholder.removeView(rectangleAd);
            }
        }
    }

    //paywall related methods
    private void initPaywallHandler(UserPreferences prefs) {
        // A Handler created on the UI thread, so delayed authorization runs there.
        paywallDelayedCallHandler = new Handler();
        paywallHandler = PaywallUtils.createPaywallHandler();
        paywallHandler.init(this);
    }

    private void deInitPaywallHandler() {
        // All pending authorization posts go before the handler is released.
        paywallDelayedCallHandler.removeCallbacksAndMessages(null);
        paywallHandler.deInit();
    }

    /**
     * Delays the check by 500 ms and drops any earlier pending check, so only the last page
     * settled on is authorized; saved news skip the paywall and succeed at once. The item is
     * captured now, so the check targets the item that was current when scheduled.
     */
    private void authorizeContent(final ContentItem item) {
        // authorization is delayed; saved news are authorized right away
        if (!isSavedNews) {
            paywallDelayedCallHandler.removeCallbacksAndMessages(null);
            paywallDelayedCallHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    paywallHandler.authorizeContent(displayBlock, item, DetailsActivity.this);
                }
            }, PAYWALL_DELAY_CALL_MILLIS);
        } else {
            this.onAuthorizeContentSuccess();
        }
    }

    /**
     * Success needs no action because the content is already displayed.
     */
    @Override
    public void onAuthorizeContentSuccess() {
        // do nothing we want to show the content
    }

    /**
     * Any authorization error is handled as needing login.
     */
    @Override
    public void onAuthorizeContentFailed(Exception ex) {
        onRequiresLogin();
    }

    @Override
    public void onRequiresLogin() {
        // The login approach decides between an in-place login and a separate login screen whose
        // result comes back through onVActivityResult; other approaches do nothing.
        if (!isPaused) {
            switch (paywallHandler.getLoginApproach()) {
                case USE_LOGIN: {
                    paywallHandler.login(DetailsActivity.this);
                    break;
                }
                case USE_LOGIN_INTENT: {
                    final Intent intent = paywallHandler.getLoginIntent();
                    startActivityForResult(intent, PaywallUtils.CODE_SHOW_PAYWALL_LOGIN);

                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * After a login the current item, which may differ from the one that failed, is authorized
     * again.
     */
    @Override
    public void onLoginSuccess() {
        authorizeContent(contentItems.get(position));
    }

    /**
     * A failed or cancelled login closes the details screen.
     */
    @Override
    public void onLoginFailed(Exception ex) {
        finish();
    }

    // end of paywall related methods

    // init controls for a gallery item (details share comment bar)
    private void initNewsDetailsControls(View dc, int position, boolean isDetailsGallery) {
        // Resolves the item at the given page index and binds the controls for it.
        ContentItem item = contentItems.get(position);
        initNewsDetailsControls(dc, item, isDetailsGallery);
    }

    /**
     * Binds share, comment, save and remove controls. Tablet landscape article pages use the side
     * column of four buttons; every other case binds only the save/unsave pair. Click handlers
     * pass the field position, so they act on the item of the page current at click time.
     */
    public void initNewsDetailsControls(View dc, final ContentItem item, boolean isDetailsGallery) {
        if (isTablet && isLandscape && !isDetailsGallery) {
            final View btn_share = dc.findViewById(R.id.button_share);
            final View btn_comment = dc.findViewById(R.id.button_comment);
            final View btn_save = dc.findViewById(R.id.button_save);
            final View btn_remove = dc.findViewById(R.id.button_remove);

            // Listeners are set on all four buttons even if some are hidden below.
            btn_share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onShareItem(position);
                }
            });

            btn_comment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCommentItem(position);
                }
            });
            btn_save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSaveItem(position, btn_save, btn_remove);
                }
            });
            btn_remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRemoveItem(position, btn_save, btn_remove);
                }
            });

            // Save and remove swap visibility on the saved flag, so exactly one of them is shown.
            btn_share.setVisibility(isShareActionVisible(item) ? View.VISIBLE : View.GONE);
            btn_comment.setVisibility(isCommentActionVisible(item) ? View.VISIBLE : View.GONE);
            btn_save.setVisibility(item.isSaved() ? View.GONE : View.VISIBLE);
            btn_remove.setVisibility(item.isSaved() ? View.VISIBLE : View.GONE);

            // Counts visible buttons: share, comment and one of save/remove, minus hidden ones.
            int num_of_buttons = 3;
            if (btn_share.getVisibility() == View.GONE)
                num_of_buttons--;
            if (btn_comment.getVisibility() == View.GONE)
                num_of_buttons--;

            // Spreads leftover width as equal margins. Example: controls width 300, button 60,
            // three buttons: space 120, margin 120 / (2 × 4) = 15; with only the save button:
            // space 240, margin 240 / 4 = 60.
            int space = getResources().getDimensionPixelSize(R.dimen.tablet_details_item_landscape_controls_width) -
                    getResources().getDimensionPixelSize(R.dimen.details_item_controls_button_size) * num_of_buttons;
            final int margin = space / (2 * (num_of_buttons + 1));

            ((LinearLayout.LayoutParams) btn_share.getLayoutParams()).setMargins(margin, 0, margin, 0);
            ((LinearLayout.LayoutParams) btn_comment.getLayoutParams()).setMargins(margin, 0, margin, 0);

            // Save and remove use a fixed 10dp left margin instead of the computed one.
            final int saveMarginLeft = VerveUtils.pixFromDip(10, this);
            ((LinearLayout.LayoutParams) btn_save.getLayoutParams()).setMargins(saveMarginLeft, 0, margin, 0);
            ((LinearLayout.LayoutParams) btn_remove.getLayoutParams()).setMargins(saveMarginLeft, 0, margin, 0);

            //apply css customizations on landscape share comment controls
            VerveApplication.getInstance().getFlexibleUiHandler().applyLandscapeStoryActions(dc);

        } else {
            // Outside tablet landscape the save view holds image buttons that get the save and
            // unsave icons first.
            final View btn_save = dc.findViewById(R.id.saveDetailsImage);
            setActionImage((ImageView) btn_save, ActionType.SAVE);
            final View btn_remove = dc.findViewById(R.id.unSaveDetailsImage);
            setActionImage((ImageView) btn_remove, ActionType.UNSAVE);

            btn_save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSaveItem(position, btn_save, btn_remove);
                }
            });
            btn_remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRemoveItem(position, btn_save, btn_remove);
                }
            });

            btn_save.setVisibility(item.isSaved() ? View.GONE : View.VISIBLE);
            btn_remove.setVisibility(item.isSaved() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Static so other screens can use it: sharing needs a non-empty link.
     */
    public static boolean isShareActionVisible(final ContentItem item) {
        return item.getLink() != null && item.getLink().length() > 0;
    }

    /**
     * Commenting needs both a comments provider and a non-empty link.
     */
    public boolean isCommentActionVisible(final ContentItem item) {
        return isCommentsEnabled && item.getLink() != null && item.getLink().length() > 0;
    }

    public void setMraidMiddleAd(boolean mraidMiddleAd) {
        this.isMraidMiddleAd = mraidMiddleAd;
    }

    public boolean isMraidMiddleAd() {
        return isMraidMiddleAd;
    }

    public MediationAdView getAdView() {
        return adView;
    }

    /**
     * Runs once a page's web views have loaded: updates the MRAID middle ad's position, tells the
     * middle ad whether the page scrolls, applies the CSS bridge and swaps the progress view for
     * the content.
     */
    private void handlePageVisibility(int page) {
        View containerPage = findPage(page);
        if (containerPage != null) {
            DetailsWebView headerWebView = (DetailsWebView) containerPage.findViewById(ARTICLE_HEADER_RES_ID);
            DetailsWebView detailsWebView = (DetailsWebView) containerPage.findViewById(ARTICLE_WEBVIEW_RES_ID);
            DetailsScrollView detailsScrollView = (DetailsScrollView) containerPage.findViewById(R.id.detailsScrollView);

            // Coordinate updates apply only outside tablet landscape, only for MRAID middle ads
            // and only when a header web view exists; the header's height, kept by the scroll view
            // as its additional margin, becomes the offset above the body.
            if (!isTablet || !isLandscape) {
                if (isMraidMiddleAd) {
                    if (headerWebView != null) {
                        if (detailsWebView != null) {
                            if (detailsWebView.getMiddleAdHandler() != null) {
                                // update mraid ad coordinates after the web content page is loaded
                                if (detailsScrollView != null) {
                                    detailsWebView.setAdditionalHeaderAboveOffset(detailsScrollView.getAdditionalMargin());
                                }

                                detailsWebView.getMiddleAdHandler().updateCoordinates();
                            }
                        }
                    }
                }
            }

            View placeHolder = containerPage.findViewById(R.id.webview_placeholder);
            // The page counts as scrollable when the content plus padding is taller than the
            // scroll view. Example: scroll view 1000 px, padding 0, placeholder 1200 px gives
            // true.
            if (isMraidMiddleAd && detailsScrollView != null && placeHolder != null) {
                if (detailsWebView != null) {
                    if (detailsWebView.getMiddleAdHandler() != null) {
                        // Inform the middle ad handler about scrollable property
                        int scrollViewChildHeight = placeHolder.getHeight();
                        boolean isScrollable = (detailsScrollView.getHeight() <
                                detailsScrollView.getPaddingTop() + scrollViewChildHeight + detailsScrollView.getPaddingBottom());
                        detailsWebView.getMiddleAdHandler().setIsScrollable(isScrollable);
                    }
                }
            }

            // Header and body web views are passed even if either is null.
            VerveApplication.getInstance().getFlexibleUiHandler().applyDetailsCssBridge(getApplicationContext(), displayBlock, detailsWebView, headerWebView);

            // when html is fully loaded lets show content and hide progress bar
            View contentContainer = containerPage.findViewById(R.id.contentContainer);
            // The content container is shown and the progress container hidden only at this point,
            // once loading has finished.
            contentContainer.setVisibility(View.VISIBLE);
            View progressContainer = containerPage.findViewById(R.id.progressContainer);
            progressContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Image taps open the media viewer; other media types start inline video. An index outside the
     * item's media list is logged instead.
     */
    private void onMediaItemClick(int mediaPosition) {
        final ContentItem item = contentItems.get(position);

        int size = item.getMediaItems().size();
        if (size > 0 && mediaPosition < size) {
            final MediaItem mediaItem = item.getMediaItems().get(mediaPosition);
            // Anything whose type does not start with "image/" is handled as video.
            if (!mediaItem.getMediaType().startsWith("image/")) {
                videoTitle = item.getTitle();
                videoUrl = mediaItem.getUrl();
                videoCaption = mediaItem.getCaption();
                final String mimeType = mediaItem.getMediaType();

                videoTitle = item.getTitle();
                if (videoUrl != null) {
                    // Stored 1-based for the play report: tapping media index 0 stores 1.
                    lastVideoClickedItem = mediaItem;
                    lastVideoClickedPosition = mediaPosition + 1;

                    // The player is created only after the limited ad tracking setting is known,
                    // inside the callback; position is read when the callback runs.
                    handleLimitedAdTracking(new GetLimitedAdTrackingTask.LimitedAdTrackingCallback() {
                        @Override
                        public void onSuccess(boolean isLimitedAdTrackingEnabled) {
                            // Phones in landscape start the video full screen; tablets never do
                            // here.
                            boolean fullScreen = !VerveUtils.isTablet() && isLandscape;

                            ViewGroup page = (ViewGroup) findPage(position);
                            videoFragmentHandler.createVideoFragmentAndPlaceholder(DetailsActivity.this, new VideoPlayerParams(videoTitle, videoUrl, videoCaption, mimeType), position, fullScreen, isLimitedAdTrackingEnabled);
                            showVideoLoadingOnMediaViewPager(-1);

                            // With more than one media item the middle ad handler is told a video
                            // is playing.
                            if (size > 1) {
                                //with more than one media item tell the middle ad that a video is playing
                                DetailsWebView webView = (DetailsWebView) page.findViewById(ARTICLE_WEBVIEW_RES_ID);
                                MiddleAdDetailsHandler middleAdHandler = webView.getMiddleAdHandler();
                                if (middleAdHandler != null) {
                                    middleAdHandler.setVideoPlaying(true);
                                }
                            }
                        }
                    });

                    // The loading marker is shown at once and cleared inside the callback when the
                    // player has been created.
                    showVideoLoadingOnMediaViewPager(mediaPosition);
                }
            } else {
                // Images open MixedMediaActivity at the tapped index.
                final Intent intent = MixedMediaActivity.createIntent(displayBlock, item, mediaPosition, false, this);
                startActivity(intent);
            }
        } else {
            eventLogger.logWarningContent("DetailsActivity-onMediaItemClick", "mediaPosition out of bounds");
        }
    }

    /**
     * Sets which media page shows a loading marker on the current page; -1 clears it.
     */
    private void showVideoLoadingOnMediaViewPager(int mediaPosition) {
        View page = findPage(position);
        if (page != null) {
            ViewPager mediaViewPager = (ViewPager) page.findViewById(MEDIA_VIEWPAGER_RES_ID);
            if (mediaViewPager != null) {
                DetailsMediaAdapter detailsMediaAdapter = (DetailsMediaAdapter) mediaViewPager.getAdapter();
                detailsMediaAdapter.setVideoLoading(mediaPosition);
            }
        }
    }

    /**
     * Out-of-range indices are ignored; position is also set directly, since the page listener
     * does not run when the page is already current.
     */
    private void moveToItem(int position) {
        if (position >= 0 && position <= contentItems.size() - 1) {
            galleryPager.setCurrentItem(position);
            this.position = position;
        }
    }

    /**
     * Navigates the current web view back, or when that is impossible just resyncs the button
     * states.
     */
    private void onGoBack() {
        VideoWebView webView = findVideoWebView(position, ARTICLE_WEBVIEW_RES_ID);

        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            refreshLinkButtons();
        }
    }

    /**
     * Same as onGoBack, forward through history.
     */
    private void onGoForward() {
        VideoWebView webView = findVideoWebView(position, ARTICLE_WEBVIEW_RES_ID);

        if (webView != null && webView.canGoForward()) {
            webView.goForward();
        } else {
            refreshLinkButtons();
        }
    }

    // share and comment item
    private void onShareItem(int position) {
        // Shares the item at the given index through the share manager using this activity's
        // fragment manager.
        ShareManager.getInstance().share(getSupportFragmentManager(), displayBlock, contentItems.get(position));
    }

    /**
     * Opens comments for the item's title and link, passing the same cache key, then reports the
     * commenting event.
     */
    private void onCommentItem(int position) {
        ContentItem item = contentItems.get(position);
        Intent intent = CommentsActivity.createIntent(item.getTitle(), item.getLink(), contentCacheHandler.getContentCacheKey(), this);
        startActivity(intent);
        VerveApplication.getInstance().getCAPI().reportCommenting(displayBlock, item);
    }

    // save item
    private void onSaveItem(int pos, final View btn_save, final View btn_remove) {
        // Resolves the item by index and delegates to the shared static save handler.
        final ContentItem item = contentItems.get(pos);
        Logger.logDebug("save item - position:" + pos);

        onSaveItemClicked(item, displayBlock, btn_save, btn_remove);
    }

    /**
     * Static so other screens can reuse it. Saving happens only if the item is not yet saved;
     * items from a video block go to saved videos and are reported as video saves, others as story
     * saves. The buttons switch to "remove" either way.
     */
    public static void onSaveItemClicked(ContentItem item, DisplayBlock displayBlock, final View btn_save, final View btn_remove) {
        if (!item.isSaved()) {
            // if current item is from video block save to saved videos
            boolean saveToSavedVideos = VerveUtils.isItemFromVideoBlock(item, displayBlock);
            VerveApplication.getInstance().getCAPI().saveContent(item, saveToSavedVideos);
            item.setSaved(true);

            if (saveToSavedVideos) {
                VerveApplication.getInstance().getCAPI().reportSavingVideo(displayBlock, item, 0);
            } else {
                VerveApplication.getInstance().getCAPI().reportSavingStory(displayBlock, item);
            }
        }

        // Button state is set even for an item that was already saved, so the pair always reflects
        // the saved state.
        btn_save.setVisibility(View.GONE);
        btn_remove.setVisibility(View.VISIBLE);
    }

    // remove item
    private void onRemoveItem(int pos, final View btn_save, final View btn_remove) {
        // Unsaves the item; in saved-news mode its page is also removed from the pager.
        final ContentItem item = contentItems.get(pos);

        if (item.isSaved()) {
            boolean removeFromSavedVideos = VerveUtils.isItemFromVideoBlock(item, displayBlock);
            VerveApplication.getInstance().getCAPI().unsaveContent(item, removeFromSavedVideos);
            item.setSaved(false);

            // In saved-news mode the list shrinks and all pages are rebuilt, since getItemPosition
            // returns POSITION_NONE.
            if (isSavedNews) {
                contentItems.remove(pos);

                // view pager will be newly initialized so set configChanged to true
                videoFragmentHandler.setConfigChanged(true);
                // The video handler is first marked as after a configuration change because all
                // pages will be rebuilt.
                galleryPager.getAdapter().notifyDataSetChanged();
                // finish current activity if there are no more elements to be displayed
                if (contentItems.size() == 0) {
                    // Closes the screen when the last saved item is removed.
                    finish();
                    return;
                } else if (pos == contentItems.size()) {
                    // Removing the last page leaves the pager on the previous page, whose index
                    // the page listener handles.
                    Logger.logDebug("galleryPager - after remove - moved to previous position:" + position);
                } else {
                    // view pager has change items so update info with the current position
                    textRight.setText(String.format(getString(R.string.page_of_total), position + 1, contentItems.size()));
                    Logger.logDebug("galleryPager - after remove - stayed at current position:" + position);
                }
            }
        }

        // Button state flips to "save" even for an item that was not saved.
        btn_save.setVisibility(View.VISIBLE);
        btn_remove.setVisibility(View.GONE);
    }

    /**
     * Static variant for other screens: unsaves and flips the buttons without touching any list or
     * pager.
     */
    public static void onRemoveItemClicked(ContentItem item, DisplayBlock displayBlock, final View btn_save, final View btn_remove) {
        if (item.isSaved()) {
            boolean removeFromSavedVideos = VerveUtils.isItemFromVideoBlock(item, displayBlock);
            VerveApplication.getInstance().getCAPI().unsaveContent(item, removeFromSavedVideos);
            item.setSaved(false);
        }

        btn_save.setVisibility(View.VISIBLE);
        btn_remove.setVisibility(View.GONE);
    }

    @Override
    public void onVActivityResult(int requestCode, final int resultCode, final Intent data) {
        // Only the paywall login request is handled; RESULT_OK counts as login success,
        // RESULT_CANCELED as failure, which closes the screen, and other result codes are ignored.
        switch (requestCode) {
            case PaywallUtils.CODE_SHOW_PAYWALL_LOGIN:
                if (resultCode == Activity.RESULT_OK) {
                    onLoginSuccess();
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    onLoginFailed(new IllegalStateException("login failed"));
                }
                break;
        }
    }

    @Override
    public Object getSystemService(String name) {
        // Lets the current page's web view answer a service request first and falls back to the
        // normal lookup when it has none. findPage returns null while the pager is still unset, so
        // this works during setContentView, when the layout inflater service is requested.
        VideoWebView webView = findVideoWebView(position, -1);
        if (webView != null) {
            final Object firstServiceTry = webView.onActivityGetSystemService(name);
            if (firstServiceTry != null)
                return firstServiceTry;
        }

        return super.getSystemService(name);
    }

    /**
     * Finds a web view in the page at the given index; null if the page is not built.
     */
    private VideoWebView findVideoWebView(int pagePosition, int resId) {
        final View page = findPage(pagePosition);
        return page == null ? null : findVideoWebView(page, resId);
    }

    /**
     * Searches only the direct children of the page's webview_placeholder and returns the first
     * VideoWebView whose id equals resId or is -1; null for anything that is not a ViewGroup.
     */
    private VideoWebView findVideoWebView(Object container, int resId) {
        if (container == null || !(container instanceof ViewGroup)) {
            return null;
        }

        ViewGroup webViewContainer = (ViewGroup) ((ViewGroup) container).findViewById(R.id.webview_placeholder);
        if (webViewContainer != null && webViewContainer.getChildCount() > 0) {
            for (int i = 0, size = webViewContainer.getChildCount(); i < size; i++) {
                View child = webViewContainer.getChildAt(i);

                if (child instanceof VideoWebView && (child.getId() == resId || child.getId() == -1)) {
                    return (VideoWebView) child;
                }
            }
        }

        return null;
    }

    /**
     * Adapts an article page while inline video shows or hides: the media pager and indicator are
     * hidden or shown, the header-above layout is re-stacked around the video area, and swipes in
     * the scroll view are blocked during playback outside tablet landscape.
     */
    public void handleViewsVisibilityOnVideoPlay(boolean videoVisible, int pagePos) {
        final View page = findPage(pagePos);

        if (page != null) {
            final View mediaPager = page.findViewById(MEDIA_VIEWPAGER_RES_ID);

            if (mediaPager != null) {
                boolean isHeaderAbove = VerveUtils.getHeaderLocation() == HeaderLocation.ABOVE;

                // INVISIBLE, unlike GONE, keeps the pager's space, so views placed below it do not
                // move into the video area.
                mediaPager.setVisibility(videoVisible ? View.INVISIBLE : View.VISIBLE);
                final View pagerIndicator = page.findViewById(MEDIA_INDICATOR_RES_ID);
                if (pagerIndicator != null) {
                    pagerIndicator.setVisibility(videoVisible ? View.GONE : View.VISIBLE);
                }

                // Re-stacking only happens when the header sits above the media pager; otherwise
                // the views already have the order needed.
                if (isHeaderAbove) {
                    final View headerView = page.findViewById(ARTICLE_HEADER_RES_ID);
                    final View saveView = page.findViewById(R.id.saveView);

                    int marginLeft = 0;
                    int marginRight = 0;

                    // Tablet landscape adds a 10dp left margin and a right margin of 70dp plus the
                    // controls column.
                    if (isTablet && isLandscape) {
                        marginLeft = VerveUtils.pixFromDip(10, this);
                        marginRight = VerveUtils.pixFromDip(70, this) +
                                getResources().getDimensionPixelSize(R.dimen.tablet_details_item_landscape_controls_width);
                    }

                    // Header, pager and save view are removed and re-added so RelativeLayout takes
                    // their new rules.
                    ViewGroup webViewContainer = (ViewGroup) page.findViewById(R.id.webview_placeholder);
                    //remove views from webViewContainer
                    webViewContainer.removeView(headerView);
                    webViewContainer.removeView(mediaPager);
                    webViewContainer.removeView(saveView);

                    if (videoVisible) {
                        // adjust position of viewers in webViewContainer

                        // Add Media Pager which has to be positioned above video
                        RelativeLayout.LayoutParams pagerParams = (RelativeLayout.LayoutParams) mediaPager.getLayoutParams();
                        // While video shows, the pager moves to the top and its BELOW rule is
                        // cleared by passing 0 as the anchor.
                        pagerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        pagerParams.addRule(RelativeLayout.BELOW, 0);
                        webViewContainer.addView(mediaPager, pagerParams);

                        // Add header view below pager
                        RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        headerParams.addRule(RelativeLayout.BELOW, MEDIA_VIEWPAGER_RES_ID);
                        headerParams.setMargins(marginLeft, 0, marginRight, 0);
                        webViewContainer.addView(headerView, headerParams);

                        // Adjust margins of content webview depending on mode
                        View articleWebView = page.findViewById(ARTICLE_WEBVIEW_RES_ID);
                        RelativeLayout.LayoutParams articleWebViewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        // The body follows the header, which now follows the pager.
                        articleWebViewParams.addRule(RelativeLayout.BELOW, ARTICLE_HEADER_RES_ID);
                        articleWebViewParams.setMargins(marginLeft, 0, marginRight, 0);
                        articleWebView.setLayoutParams(articleWebViewParams);

                        // Add save/unsave view to top right
                        if (saveView != null) {
                            RelativeLayout.LayoutParams detailsSaveParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            // The save view sits top right under the pager.
                            detailsSaveParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            detailsSaveParams.addRule(RelativeLayout.BELOW, MEDIA_VIEWPAGER_RES_ID);
                            webViewContainer.addView(saveView, detailsSaveParams);
                        }
                    } else {
                        // adjust position of viewers in webViewContainer

                        // Add header view to top
                        RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        // With the video closed the header returns to the top and the pager goes
                        // below it.
                        headerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        headerParams.setMargins(marginLeft, 0, marginRight, 0);
                        webViewContainer.addView(headerView, headerParams);

                        // Add save/unsave view to top right
                        if (saveView != null) {
                            RelativeLayout.LayoutParams detailsSaveParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            detailsSaveParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            detailsSaveParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                            webViewContainer.addView(saveView, detailsSaveParams);
                        }

                        // Media Pager layout params
                        RelativeLayout.LayoutParams pagerParams = (RelativeLayout.LayoutParams) mediaPager.getLayoutParams();
                        // Clears ALIGN_PARENT_TOP by passing 0 and anchors the pager under the
                        // header again.
                        pagerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                        pagerParams.addRule(RelativeLayout.BELOW, ARTICLE_HEADER_RES_ID);

                        webViewContainer.addView(mediaPager, pagerParams);

                        // content webview below the pager or its indicator
                        View articleWebView = page.findViewById(ARTICLE_WEBVIEW_RES_ID);
                        RelativeLayout.LayoutParams articleWebViewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                        // The body goes below the indicator when the page has one, else below the
                        // pager.
                        int idBelowId = MEDIA_VIEWPAGER_RES_ID;
                        final View pagerIndicator2 = page.findViewById(MEDIA_INDICATOR_RES_ID);
                        if (pagerIndicator2 != null) {
                            idBelowId = MEDIA_INDICATOR_RES_ID;
                        }
                        articleWebViewParams.addRule(RelativeLayout.BELOW, idBelowId);
                        articleWebViewParams.setMargins(marginLeft, 0, marginRight, 0);
                        articleWebView.setLayoutParams(articleWebViewParams);
                    }

                    // The container is asked to lay out and redraw once after all re-parenting.
                    webViewContainer.requestLayout();
                    webViewContainer.invalidate();
                }
            }

            // Disable swipe action on detail scroll view if video is  played
            if(!VerveUtils.isTablet() || !isLandscape) {
                // Blocks swipes in the scroll view while a video plays, outside tablet landscape
                // only.
                DetailsScrollView detailsScrollView = (DetailsScrollView) page.findViewById(R.id.detailsScrollView);
                if (detailsScrollView != null) {
                    detailsScrollView.setVideoIsPlaying(videoVisible);
                }
            }
        }
    }

    /**
     * Handles rotation in place: sizes are recomputed, the video handler is flagged, ads are
     * adjusted to the orientation, and every page is rebuilt so it uses the new sizes and layouts.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        detectOrientation();
        calcImageSize();

        videoFragmentHandler.setConfigChanged(true);

        // Tablet landscape hides the bottom banner; tablet portrait destroys the shared rectangle
        // ad, because portrait pages use the banner and a later landscape page inflates a fresh
        // one.
        if (isTablet && isLandscape) {
            adView.setVisibility(View.GONE);

        } else if (isTablet && !isLandscape && rectangleAd != null) {
            // de-init rectangle ad
            rectangleAd.onDestroy();
            rectangleAd = null;
        }

        // Pages rebuild because getItemPosition returns POSITION_NONE, then a banner request is
        // scheduled for the new layout.
        galleryPager.getAdapter().notifyDataSetChanged();
        refreshAd();
    }

    @Override
    public String getVideoUrl() {
        // Each video getter delegates to the current player fragment and returns an empty or zero
        // value when there is none, so reporting code never gets null.
        if (videoFragmentHandler != null) {
            VideoPlayerFragment videoPlayerFragment = videoFragmentHandler.getVideoPlayerFragment(this);
            if (videoPlayerFragment != null) {
                return videoPlayerFragment.getVideoUrl();
            }
        }
        return "";
    }

    @Override
    public String getVideoTitle() {
        if (videoFragmentHandler != null) {
            VideoPlayerFragment videoPlayerFragment = videoFragmentHandler.getVideoPlayerFragment(this);
            if (videoPlayerFragment != null) {
                return videoPlayerFragment.getVideoTitle();
            }
        }
        return "";
    }

    @Override
    public String getVideoCaption() {
        if (videoFragmentHandler != null) {
            VideoPlayerFragment videoPlayerFragment = videoFragmentHandler.getVideoPlayerFragment(this);
            if (videoPlayerFragment != null) {
                return videoPlayerFragment.getVideoCaption();
            }
        }
        return "";
    }

    @Override
    public boolean isLiveStream() {
        if (videoFragmentHandler != null) {
            VideoPlayerFragment videoPlayerFragment = videoFragmentHandler.getVideoPlayerFragment(this);
            if (videoPlayerFragment != null) {
                return videoPlayerFragment.isLiveStream();
            }
        }
        return false;
    }

    @Override
    public boolean isVideoPlaying() {
        if (videoFragmentHandler != null) {
            VideoPlayerFragment videoPlayerFragment = videoFragmentHandler.getVideoPlayerFragment(this);
            if (videoPlayerFragment != null) {
                return videoPlayerFragment.isVideoPlaying();
            }
        }
        return false;
    }

    @Override
    public float getVideoCurrentPosition() {
        if (videoFragmentHandler != null) {
            VideoPlayerFragment videoPlayerFragment = videoFragmentHandler.getVideoPlayerFragment(this);
            if (videoPlayerFragment != null) {
                return videoPlayerFragment.getVideoCurrentPosition();
            }
        }
        return 0;
    }

    @Override
    public float getVideoDuration() {
        if (videoFragmentHandler != null) {
            VideoPlayerFragment videoPlayerFragment = videoFragmentHandler.getVideoPlayerFragment(this);
            if (videoPlayerFragment != null) {
                return videoPlayerFragment.getVideoDuration();
            }
        }
        return 0;
    }

    @Override
    public Point getVideoSize() {
        if (videoFragmentHandler != null) {
            VideoPlayerFragment videoPlayerFragment = videoFragmentHandler.getVideoPlayerFragment(this);
            if (videoPlayerFragment != null) {
                return videoPlayerFragment.getVideoSize();
            }
        }
        return new Point(0, 0);
    }

    @Override
    public Point getVideoViewSize() {
        if (videoFragmentHandler != null) {
            VideoPlayerFragment videoPlayerFragment = videoFragmentHandler.getVideoPlayerFragment(this);
            if (videoPlayerFragment != null) {
                return videoPlayerFragment.getVideoViewSize();
            }
        }
        return new Point(0, 0);
    }

    @Override
    protected void reportVideoPlay(PageviewHandler.VideoAction action) {
        // Reports with the URL and last clicked media stored by onMediaItemClick and the item of
        // the current page.
        VerveApplication.getInstance().getCAPI()
                .reportVideoPlay(videoUrl, displayBlock, contentItems.get(position), lastVideoClickedItem, true, lastVideoClickedPosition, action);
    }

    /**
     * Closes the player and tells the current page's middle ad that video stopped; also called on
     * every page change.
     */
    @Override
    public void onCloseVideo() {
        videoFragmentHandler.handleVideoClose(this);

        View page = findPage(position);
        if (page != null) {
            DetailsWebView webView = (DetailsWebView) page.findViewById(ARTICLE_WEBVIEW_RES_ID);
            if (webView != null) {
                MiddleAdDetailsHandler middleAdHandler = webView.getMiddleAdHandler();
                if (middleAdHandler != null) {
                    middleAdHandler.setVideoPlaying(false);
                }
            }
        }
    }

    @Override
    public void onToggleFullScreenVideo() {
        // close an expanded ad before going to full screen
        if (!videoFragmentHandler.isFullScreen() && adView != null) {
            // Going to full screen, an expanded banner is closed first.
            adView.closeExpandedAd();
        }

        videoFragmentHandler.toggleVideoFullScreen(this);
    }

    @Override
    public void onBackPressed() {
        // With a full-screen video playing, Back leaves full screen instead of closing the screen.
        if (videoFragmentHandler.isPlaying() && videoFragmentHandler.isFullScreen()) {
            videoFragmentHandler.toggleVideoFullScreen(this);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Called by the middle ad with 1 for visible; the flag is recorded for its page, and only the
     * current page updates the banner. Nothing happens while a rectangle ad exists, since the
     * banner is not used then.
     */
    @Override
    public void onWebObjectVisibilityChanged(final int visible, final int pagePos) {
        if (rectangleAd == null && adView != null) {
            //no rectangle ad set - then handle situation for default ad
            //if middle ad is visible don't show the default ad view

            setMiddleAdVisibilityFlags(pagePos, visible == 1);

            // The banner change is posted to the UI thread; the page and finishing checks run
            // again there because state may change before it executes.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // update banner ad only when the page is the current one
                    if ((position == pagePos) && adView != null && !isFinishing()) {
                        showBannerAdView();
                    }
                }
            });
        }
    }

    /**
     * Decides banner visibility for the current page. Non-MRAID: visible middle ad hides the
     * banner. MRAID: hidden only when the middle ad is both visible and loaded, so a visible but
     * empty MRAID slot keeps the banner.
     */
    private void showBannerAdView() {

        if (adView != null) {
            int visibilityViewAd = View.VISIBLE;

            if (!isMraidMiddleAd) {
                //th middle ad not mraid
                //if middle ad is visible hide the banner ad
                if(isMiddleAdVisible(position)) {
                    visibilityViewAd = View.GONE;
                }
            } else if(isMiddleAdVisible(position) && isMiddleAdLoaded(position)) {
                //the middle ad is mraid and it is visible and loaded
                //hide the banner ad
                visibilityViewAd = View.GONE;
            }

            adView.setVisibility(visibilityViewAd);
        }
    }

    /**
     * Sets or clears one page's visibility bit; indices follow the pager's page indices.
     */
    private void setMiddleAdVisibilityFlags(final int pagePos, boolean visible) {
        if(visible) {
            middleAdVisibilityBitSet.set(pagePos);
        } else {
            middleAdVisibilityBitSet.clear(pagePos);
        }
    }

    private boolean isMiddleAdVisible(int pagePos) {
        return middleAdVisibilityBitSet.get(pagePos);
    }

    /**
     * Loaded bits are set by the MRAID load callback in instantiateDetailsItem and cleared with
     * the page in destroyItem.
     */
    private void setMiddleAdLoadedFlags(final int pagePos, boolean loaded) {
        if(loaded) {
            middleAdLoadedBitSet.set(pagePos);
        } else {
            middleAdLoadedBitSet.clear(pagePos);
        }
    }

    private boolean isMiddleAdLoaded(int pagePos) {
        return middleAdLoadedBitSet.get(pagePos);
    }

    public boolean isLandscape() {
        return isLandscape;
    }

    /**
     * Tells the reporting superclass that live-stream items are handled here.
     */
    @Override
    protected boolean isHandlingLiveStreamingItem() {
        return true;
    }

    /**
     * Header placement relative to the media pager; ABOVE puts a header web view above the pager
     * on pages with an image. getLocation returns the number given to each constant.
     */
    public enum HeaderLocation {
        ABOVE(2), BELOW(3);

        HeaderLocation(int location) {
            this.location = location;
        }

        private int location;

        public int getLocation() {
            return location;
        }
    }

    /**
     * The delayed banner request. Tablet landscape goes through the per-page rectangle
     * placeholder, deferring to the adapter when the page is not built; otherwise the bottom
     * banner loads with the page's scroll view, or null when that page is not built yet.
     */
    private final class BannerAdRequestRunnable implements Runnable {

        /**
         * Volatile so cancel takes effect even for a runnable already dequeued.
         */
        private volatile boolean running = true;

        @Override
        public void run() {
            if (running) {
                if (isTablet && isLandscape) {

                    if (!refreshAdOnCurrentPage()) {
                        ((GalleryAdapter) galleryPager.getAdapter()).refreshAdWhenPageIsReady(position);
                    }

                } else {
                    View page = findPage(position);

                    adView.loadBannerAd(displayBlock, contentItems.get(position), page != null ? page.findViewById(R.id.detailsScrollView) : null);
                }
            }
        }

        public void cancel() {
            this.running = false;
        }
    }

    private class GalleryAdapter extends PagerAdapter {

        /**
         * Page index waiting for an ad load once that page becomes primary; -1 means none.
         */
        private int refreshAdOnPage = -1;
        /**
         * One listener for all media pagers; the media index goes to onMediaItemClick, which uses
         * the current page.
         */
        private DetailsMediaAdapter.MediaItemClickListener mediaItemClickListener = new DetailsMediaAdapter.MediaItemClickListener() {
            @Override
            public void onClick(int mediaPosition) {
                onMediaItemClick(mediaPosition);
            }
        };

        @Override
        public int getCount() {
            return contentItems.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged destroy and rebuild every page, which
            // removal in saved-news mode and rotation rely on.
            return PagerAdapter.POSITION_NONE;
        }

        /**
         * Remembers a page for an ad load deferred until setPrimaryItem sees it.
         */
        public void refreshAdWhenPageIsReady(int position) {
            refreshAdOnPage = position;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Fragment pages are resolved to their views; the pending index is cleared only once a
            // view exists, so the load is retried on a later call until the fragment has a view.
            if (refreshAdOnPage == position) {
                final View page;
                if (object instanceof GalleryThumbsFragment) {
                    page = ((GalleryThumbsFragment) object).getView();
                } else if (object instanceof NewsFragment) {
                    page = ((NewsFragment) object).getView();
                } else {
                    page = (View) object;
                }

                if (page != null) {
                    refreshAdOnPage = -1;
                    refreshAdOnPage(page);
                }
            }
        }

        /**
         * Fragment page objects match their fragment's view, view pages match themselves.
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            boolean result = true;

            if (object instanceof GalleryThumbsFragment) {
                if (((GalleryThumbsFragment) object).getView() != view) {
                    result = false;
                }
            } else if (object instanceof NewsFragment) {
                if (((NewsFragment) object).getView() != view) {
                    result = false;
                }
            } else if (object != view) {
                result = false;
            }

            return result;
        }

        /**
         * No pager state is saved; the activity stores the current index itself.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            // do nothing
        }

        @Override
        public void startUpdate(ViewGroup container) {
            // do nothing
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            // do nothing
        }

        /**
         * Fragment pages are removed through the fragment manager, except while finishing or
         * changing orientation; view pages release their scroll listener, media adapter, web views
         * and the shared rectangle ad, and their middle-ad bits are cleared.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (object instanceof GalleryThumbsFragment || object instanceof NewsFragment) {
                if (!isFinishing() && !isChangingOrientation()) {
                    Fragment fragment = (Fragment) object;
                    // Allows state loss because pages may be removed after the state is saved; an
                    // IllegalStateException is logged.
                    try {
                        getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
                    } catch (IllegalStateException ise) {
                        VerveApplication.getInstance().getEventLogger().logWarningOther("DetailsActivity-GalleryAdapter-destroyItem", ise.getMessage());
                    }
                }
            } else {
                DetailsScrollView detailsScrollView = (DetailsScrollView) ((View) object).findViewById(R.id.detailsScrollView);
                if (detailsScrollView != null) {
                    detailsScrollView.setScrollListener(null);
                }

                container.removeView((View) object);

                ViewPager mediaViewPager = (ViewPager) ((View) object).findViewById(MEDIA_VIEWPAGER_RES_ID);
                if (mediaViewPager != null) {
                    mediaViewPager.setAdapter(null);
                }

                // Lookups work after removeView because they search the detached page's own tree.
                VideoWebView webHeaderView = findVideoWebView(object, ARTICLE_HEADER_RES_ID);
                if (webHeaderView != null) {
                    webHeaderView.onActivityDestroy();
                }

                VideoWebView webView = findVideoWebView(object, ARTICLE_WEBVIEW_RES_ID);
                if (webView != null) {
                    webView.onActivityDestroy();
                }

                destroyAdOnPage((View) object);

                // The bits are cleared so a page rebuilt at this index starts with no middle ad
                // shown or loaded.
                middleAdVisibilityBitSet.clear(position);
                middleAdLoadedBitSet.clear(position);
            }
        }

        /**
         * Picks the page type per item: a highlight position with a found block gives a category
         * fragment, video-block items use the article layout even if they are galleries or web
         * links, then galleries, then web items, and everything else uses the article layout.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object result = null;
            ContentItem item = contentItems.get(position);
            // A highlight position whose block cannot be found falls through to the normal types.
            DisplayBlock highlightBlock = item.getHighlightPosition() - 1 > -1
                    ? VerveApplication.getInstance().getCAPI().findBlockById(item.getDisplayBlockId()) : null;

            if (highlightBlock != null) {
                result = instantiateHighlightedCategory(container, highlightBlock, position);
            } else {
                if (VerveUtils.isItemFromVideoBlock(item, displayBlock)) {
                    // items from the video block are displayed on item details
                    result = instantiateDetailsItem(container, position);
                } else if (item.isGallery()) {
                    result = instantiateGalleryItem(container, position);
                } else if (item.isWeb()) {
                    // Whether the web page shows a banner comes from the item's ad annotation.
                    boolean isWebItemWithAd = VerveAdUtils.showBannerOnWebItem(item.getAdCelAnnotateObject());
                    result = instantiateWebItem(container, position, isWebItemWithAd);
                } else {
                    result = instantiateDetailsItem(container, position);
                }
            }

            return result;
        }

        /**
         * Reuses a fragment found under the page tag, attaching it if detached; after a
         * configuration change the old one is removed and executePendingTransactions runs so the
         * tag is free before a new fragment is added under it.
         */
        private Object instantiateGalleryItem(ViewGroup container, int position) {
            GalleryThumbsFragment fragment;

            String tag = "page" + position;
            fragment = (GalleryThumbsFragment) getSupportFragmentManager().findFragmentByTag(tag);

            if (fragment == null) {
                // create new fragment
                fragment = createGalleryThumbsFragment(container, position, tag);
            } else {
                if (fragment.isDetached()) {
                    //call attach to change state from detached to attached
                    getSupportFragmentManager().beginTransaction().attach(fragment).commit();
                } else if (fragment.wasConfigurationChange()) {
                    //after a configuration change remove the old fragment and create a new one
                    getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
                    getSupportFragmentManager().executePendingTransactions();

                    fragment = createGalleryThumbsFragment(container, position, tag);
                }

            }
            // The flag is reset so the next lookup reuses this fragment.
            fragment.setWasConfigurationChange(false);
            return fragment;
        }

        /**
         * Same reuse rules as gallery pages, and also records the block name so updateTitle can
         * show it for this index.
         */
        private Object instantiateHighlightedCategory(ViewGroup container, DisplayBlock highlightBlock, int position) {
            NewsFragment fragment;
            String tag = "page" + position;

            if (highlightedBlockNames == null) {
                highlightedBlockNames = new SparseArray<String>();
            }

            if (highlightBlock != null) {
                highlightedBlockNames.put(position, highlightBlock.getName());
            }

            fragment = (NewsFragment) getSupportFragmentManager().findFragmentByTag(tag);

            if (fragment == null) {
                // create new fragment
                fragment = createNewsFragment(container, highlightBlock, tag);
            } else {
                if (fragment.isDetached()) {
                    // call attach to change state from detached to attached
                    getSupportFragmentManager().beginTransaction().attach(fragment).commit();
                } else if (fragment.wasConfigurationChange()) {
                    //after a configuration change remove the old fragment and create a new one
                    getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
                    getSupportFragmentManager().executePendingTransactions();

                    fragment = createNewsFragment(container, highlightBlock, tag);
                }

            }
            fragment.setWasConfigurationChange(false);
            return fragment;
        }

        /**
         * The fragment gets the page index and the cache key so it can read the item from the same
         * cache; it starts hidden from menu and user, and the pager makes it visible when
         * selected.
         */
        private GalleryThumbsFragment createGalleryThumbsFragment(ViewGroup container, int position, String tag) {
            GalleryThumbsFragment fragment;
            fragment = GalleryThumbsFragment.newInstance(position, contentCacheHandler.getContentCacheKey());

            fragment.setMenuVisibility(false);
            fragment.setUserVisibleHint(false);

            getSupportFragmentManager()
                    .beginTransaction()
                    .add(container.getId(), fragment, tag)
                    .commitAllowingStateLoss();
            return fragment;
        }

        /**
         * Chooses a list fragment for a highlighted category from its block type. Matching is
         * case-sensitive: "savedVideos" does not contain "video", which is why it is listed
         * separately, and "savedPhotos" does not contain "photo", so it reaches the savedPhotos
         * branch.
         */
        private NewsFragment createNewsFragment(ViewGroup container, DisplayBlock highlightBlock, String tag) {
            NewsFragment fragment;
            boolean videoGalleryAsEditorial = VerveUtils.isVideoGalleryAsEditorialEnabledCPROV();

            String type = highlightBlock.getType();
            String cType = highlightBlock.getContentType();

            // Editorial content and module-style blocks, plus video blocks when the video gallery
            // is shown as editorial, use the configured category layout.
            if ("Editorial".equals(cType) ||
                    type.contains("contentModule") ||
                    type.contains("NewsModule") ||
                    type.contains("savedNews") ||
                    type.contains("search") ||
                    (videoGalleryAsEditorial && (
                            type.contains("video") ||
                            type.contains("savedVideos")))) {
                fragment = getFragmentByCategoryLayout();
            } else if (type.contains("video") || type.contains("savedVideos") || type.contains("photo")) {
                // Video and photo blocks use the CSS pattern fragment in CSS mode and the
                // photo-centric list otherwise.
                if (SettingsManager.getInstance().getCategoryLayoutMode() == SettingsManager.CategoryLayoutMode.CSS) {
                    fragment = new PatternNewsFragment();
                } else {
                    fragment = new NewsPhotoCentricFragment();
                }
            } else if (type.contains("savedPhotos")) {
                // Saved photos always use the CSS pattern fragment, so the flexible UI handler is
                // initialized first when the app is not in CSS mode.
                if (SettingsManager.getInstance().getCategoryLayoutMode() != SettingsManager.CategoryLayoutMode.CSS) {
                    VerveApplication.getInstance().getFlexibleUiHandler().initialize(getApplicationContext());
                }
                fragment = new PatternNewsFragment();
            } else {
                fragment = getFragmentByCategoryLayout();
            }

            // The block is handed over as an argument under this key.
            if (highlightBlock != null) {
                Bundle args = new Bundle();
                args.putParcelable("NewsFragment.HighlightCategoryBlock", highlightBlock);
                fragment.setArguments(args);
            }

            getSupportFragmentManager()
                    .beginTransaction()
                    .add(container.getId(), fragment, tag)
                    .commitAllowingStateLoss();
            return fragment;
        }

        private NewsFragment getFragmentByCategoryLayout() {
            NewsFragment fragment;
            SettingsManager.CategoryLayoutMode mode = SettingsManager.getInstance().getCategoryLayoutMode();
            // Category layout setting to fragment type: photo-centric, summaries, CSS pattern, or
            // the plain list for any other mode.
            switch (mode) {
                case PHOTO:
                    fragment = new NewsPhotoCentricFragment();
                    break;
                case SUMMARIES:
                    fragment = new NewsSummariesFragment();
                    break;
                case CSS:
                    fragment = new PatternNewsFragment();
                    break;
                default:
                    fragment = new NewsListFragment();
                    break;
            }
            return fragment;
        }

        /**
         * Builds a page that shows the item's link in a full-size scrollable web view with
         * JavaScript enabled.
         */
        private Object instantiateWebItem(ViewGroup container, int position, boolean isWebItemWithAd) {
            View view = getLayoutInflater().inflate(R.layout.details_web_item, null);

            // Gets the body id so findVideoWebView and the page listener treat it like an article
            // body.
            DetailsWebView webView = new DetailsWebView(DetailsActivity.this);
            webView.setId(ARTICLE_WEBVIEW_RES_ID);
            webView.setWebChromeClient(new VideoWebChromeClient(webView));
            webView.setIsWebItem(true);
            webView.setWebItemWitihAd(isWebItemWithAd);
            // Navigations inside the page refresh the banner only when this item shows one.
            webView.setWebViewClient(new BasicWebViewClientRefreshAd(position, isWebItemWithAd));
            webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            webView.setBackgroundColor(backgroundColor);

            VerveApplication.getInstance().getFlexibleUiHandler().applyWebView(webView, displayBlock);

            // Scrollbars overlay the content inside the view.
            webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
            webView.setHorizontalScrollBarEnabled(true);
            webView.setVerticalScrollBarEnabled(true);

            WebSettings settings = webView.getSettings();
            settings.setUseWideViewPort(false);
            settings.setBuiltInZoomControls(false);
            settings.setJavaScriptEnabled(true);

            ViewGroup webViewContainer = (ViewGroup) view.findViewById(R.id.webview_placeholder);
            webViewContainer.addView(webView);

            String url = contentItems.get(position).getLink();
            // An empty or missing link loads the bare scheme instead of nothing.
            if (url == null || url.length() == 0) {
                url = "http://";
            }
            webView.loadUrl(url);

            // The tag lets findPage locate this page.
            view.setTag("page" + position);
            container.addView(view);
            return view;
        }

        /**
         * Gives the header and body web views the same setup and the same load handler, so the
         * page is revealed only after both finish; null entries are skipped.
         */
        private void initDetailsWebViews(final int position, LoadPageVisibilityHandler loadHandler, DetailsWebView... webViews) {
            for (DetailsWebView detailsWebView : webViews) {
                if (detailsWebView != null) {
                    detailsWebView.setWebChromeClient(new VideoWebChromeClient(detailsWebView));
                    detailsWebView.setWebViewClient(new DetailsWebViewClient(position, loadHandler));
                    detailsWebView.setBackgroundColor(backgroundColor);

                    VerveApplication.getInstance().getFlexibleUiHandler().applyWebView(detailsWebView, displayBlock);

                    // Scrollbars are off in article web views, and the text size follows the font
                    // size setting.
                    detailsWebView.setHorizontalScrollBarEnabled(false);
                    detailsWebView.setVerticalScrollBarEnabled(false);

                    WebSettings settings = detailsWebView.getSettings();
                    settings.setUseWideViewPort(false);
                    settings.setBuiltInZoomControls(false);
                    settings.setJavaScriptEnabled(true);
                    settings.setDefaultFontSize(SettingsManager.getInstance().getFontSize().getWebSize());
                }
            }
        }

        /**
         * Builds an article page: media pager with optional indicator, optional header web view,
         * body web view, save controls, more-articles list and middle ad, all inside
         * webview_placeholder, then loads the HTML through DetailsContentHandler.
         */
        private Object instantiateDetailsItem(ViewGroup container, int position) {
            // Tablets inflate a layout with side controls and more articles; phones the simpler
            // one.
            final View view = getLayoutInflater().inflate(isTablet ? R.layout.tablet_details_item : R.layout.details_item, null);

            // Tablet landscape pages get icons for the four side controls.
            if (isTablet && isLandscape) {
                setActionImage((ImageView) view.findViewById(R.id.saveImage), ActionType.SAVE);
                setActionImage((ImageView) view.findViewById(R.id.unsaveImage), ActionType.UNSAVE);
                setActionImage((ImageView) view.findViewById(R.id.shareImage), ActionType.SHARE);
                setActionImage((ImageView) view.findViewById(R.id.commentImage), ActionType.COMMENT);
            }

            DetailsWebView webView = new DetailsWebView(DetailsActivity.this);
            webView.setId(ARTICLE_WEBVIEW_RES_ID);

            ViewGroup webViewContainer = (ViewGroup) view.findViewById(R.id.webview_placeholder);

            ContentItem item = contentItems.get(position);
            int itemSize = item.getMediaItems().size();

            int marginLeft = 0;
            int marginRight = 0;

            String imageURL = null;
            // Thumbnail URL for the header image at the 16:9 height; a missing or empty URL means
            // no image, which also rules out the header-above layout.
            MediaItem media = VerveUtils.getMediaItemWithThumbUrl(item);
            if (media != null) {
                imageURL = VerveUtils.getThumbUrl(media, 0, imgHeight, false);
            }
            boolean hasImg = imageURL != null && imageURL.length() > 0;

            boolean isHeaderAbove = false;
            if (VerveUtils.getHeaderLocation() == HeaderLocation.ABOVE && hasImg) {
                isHeaderAbove = true;
            }

            eventLogger.logDebugConfig("DetailsActivity-instantiateDetailsItem", "isHeaderAbove: " + isHeaderAbove);

            // middleAdTopOffset adds up the screen distance from the top to the body: status bar,
            // media height, tablet top margin, title height, 14sp and 2dp, plus the indicator when
            // present. Example: 50 + 608 + 112 + 42 + 6 = 818, plus 30 for an indicator gives 848.
            boolean moreMediaItems = itemSize > 1;
            int statusbarHeight = VerveUtils.getStatusBarHeight(DetailsActivity.this);
            int middleAdTopOffset = statusbarHeight;

            RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int marginTop;
            // The media pager exists only when the item has media.
            if (contentItems.get(position).getMediaItems().size() > 0) {
                final boolean moreMedia = moreMediaItems;

                // keep the outer pager from intercepting swipes when there are multiple media items
                ViewPager mediaViewPager = new ViewPager(DetailsActivity.this) {

                    @Override
                    public boolean dispatchTouchEvent(MotionEvent ev) {
                        // With several media items a horizontal drag must page the media, so the
                        // outer pager is told not to intercept the gesture.
                        if (moreMedia && ev.getAction() == MotionEvent.ACTION_MOVE) {
                            galleryPager.requestDisallowInterceptTouchEvent(true);
                        }

                        return super.dispatchTouchEvent(ev);
                    }
                };
                // Shared id so the header, indicator, body and save view can be anchored below it.
                mediaViewPager.setId(MEDIA_VIEWPAGER_RES_ID);

                // The pager height is the container height from calcImageSize.
                RelativeLayout.LayoutParams mediaPagerParams = new RelativeLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, imgContainerHeight));
                middleAdTopOffset += imgContainerHeight;

                // With the header above, the pager sits under it; otherwise at the top.
                if(isHeaderAbove) {
                    mediaPagerParams.addRule(RelativeLayout.BELOW, ARTICLE_HEADER_RES_ID);
                } else {
                    mediaPagerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                }

                marginTop = 0;
                // Tablets add a 10dp top margin; landscape also adds side margins, the same values
                // used for the web views below.
                if (isTablet) {
                    marginTop = VerveUtils.pixFromDip(10, DetailsActivity.this);

                    if (isLandscape) {
                        marginLeft = VerveUtils.pixFromDip(10, DetailsActivity.this);
                        marginRight = VerveUtils.pixFromDip(70, DetailsActivity.this) +
                                getResources().getDimensionPixelSize(R.dimen.tablet_details_item_landscape_controls_width);
                    }

                    middleAdTopOffset += marginTop;
                }

                mediaPagerParams.setMargins(marginLeft, marginTop, marginRight, 0);
                // The adapter gets the container size to size images and the item title.
                final DetailsMediaAdapter mediaPagerAdapter = new DetailsMediaAdapter(DetailsActivity.this, displayBlock, imgContainerWidth, imgContainerHeight, item.getTitle());
                mediaPagerAdapter.setOnClickListener(mediaItemClickListener);

                mediaPagerAdapter.setItems(contentItems.get(position).getMediaItems());

                mediaViewPager.setAdapter(mediaPagerAdapter);
                // The inline video container is sized once if any media item is not an image.
                for (MediaItem item1 : item.getMediaItems()) {
                    if (!item1.getMediaType().startsWith("image/")) {
                        videoFragmentHandler.setInlineContainerSizeAndMargin(DetailsActivity.this, imgContainerWidth, imgContainerHeight, marginLeft, marginTop);
                        break;
                    }
                }

                // Multiple media get an indicator and reopen at the media index saved for this
                // page, or 0.
                if (moreMediaItems) {
                    Integer cachedPos = (Integer) mediaItemsPosition.get(position);
                    final int startPosition = cachedPos != null ? cachedPos : 0;
                    final ViewPagerIndicatorView indicatorView = new ViewPagerIndicatorView(DetailsActivity.this);
                    indicatorView.initialize(DetailsActivity.this, itemSize, imgContainerWidth, startPosition);

                    RelativeLayout.LayoutParams indicatorParams = new RelativeLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.details_media_items_indicator_height)));
                    indicatorParams.addRule(RelativeLayout.BELOW, MEDIA_VIEWPAGER_RES_ID);
                    indicatorParams.setMargins(marginLeft, 0, marginRight, 0);
                    indicatorView.setId(MEDIA_INDICATOR_RES_ID);

                    webViewContainer.addView(indicatorView, indicatorParams);

                    mediaViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                            // ignore
                        }

                        @Override
                        public void onPageSelected(int pos) {
                            // The adapter page index is mapped back to a media index before it is
                            // saved under this page's index, so the indicator and the saved
                            // position always use media indices.
                            pos = mediaPagerAdapter.getRealPosition(pos);
                            mediaItemsPosition.put(position, pos);
                            indicatorView.selectIndicator(pos);

                            //to hide loading text - in case when there is one video which is loading and the user scroll away and back to first page
                            showVideoLoadingOnMediaViewPager(-1);
                        }

                        @Override
                        public void onPageScrollStateChanged(int state) {
                            // ignore
                        }
                    });

                    // Starts at the adapter's base position plus the saved media index.
                    mediaViewPager.setCurrentItem(mediaPagerAdapter.getStartPosition() + startPosition);
                }
                webViewContainer.addView(mediaViewPager, mediaPagerParams);
            }

            View saveView = null;
            // The floating save/unsave view exists everywhere except tablet landscape, where the
            // side controls replace it; its top padding is 30dp on tablets and 20dp on phones.
            if (!isTablet || !isLandscape) {
                saveView = LayoutInflater.from(DetailsActivity.this).inflate(R.layout.details_save_view, null);
                CssImageView saveImageView = (CssImageView) saveView.findViewById(R.id.saveDetailsImage);
                setActionImage(saveImageView, ActionType.SAVE);
                CssImageView unSaveImageView = (CssImageView) saveView.findViewById(R.id.unSaveDetailsImage);
                setActionImage(unSaveImageView, ActionType.UNSAVE);

                int paddingTop = VerveUtils.pixFromDip(isTablet ? 30 : 20, DetailsActivity.this);
                saveImageView.setPadding(saveImageView.getPaddingLeft(), paddingTop, saveImageView.getPaddingRight(), saveImageView.getPaddingBottom());
                unSaveImageView.setPadding(unSaveImageView.getPaddingLeft(), paddingTop, unSaveImageView.getPaddingRight(), unSaveImageView.getPaddingBottom());
                VerveApplication.getInstance().getFlexibleUiHandler().applyDetailsPortraitSaveUnsaveActions(saveImageView, unSaveImageView, displayBlock);
            }

            DetailsWebView headerWebView = null;
            // With the header above, a header web view and the save view are both pinned to the
            // top.
            if (isHeaderAbove) {
                RelativeLayout.LayoutParams headerWebViewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                headerWebViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                headerWebView = new DetailsWebView(DetailsActivity.this);
                headerWebView.setId(ARTICLE_HEADER_RES_ID);
                webViewContainer.addView(headerWebView, headerWebViewParams);

                if (saveView != null) {
                    RelativeLayout.LayoutParams detailsSaveParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    detailsSaveParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    detailsSaveParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    webViewContainer.addView(saveView, detailsSaveParams);
                }
            }

            // The body goes below the indicator with multiple media, otherwise below the pager.
            webViewParams.addRule(RelativeLayout.BELOW, moreMediaItems ? MEDIA_INDICATOR_RES_ID : MEDIA_VIEWPAGER_RES_ID);
            // The load handler holds both web views; a null header is dropped in its constructor.
            final LoadPageVisibilityHandler loadVisibilityHandler =
                    new LoadPageVisibilityHandler(position, new WebView[]{webView, headerWebView});
            initDetailsWebViews(position, loadVisibilityHandler, webView, headerWebView);
            webViewContainer.addView(webView, webViewParams);

            if (saveView != null) {
                if (!isHeaderAbove) {
                    RelativeLayout.LayoutParams detailsSaveParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    detailsSaveParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    detailsSaveParams.addRule(RelativeLayout.BELOW, moreMediaItems ? MEDIA_INDICATOR_RES_ID : MEDIA_VIEWPAGER_RES_ID);
                    webViewContainer.addView(saveView, detailsSaveParams);
                }
            }

            // Calculating additional margin for mraid ad placed on the top of the webview
            Resources res = getResources();
            middleAdTopOffset = (int) (middleAdTopOffset + res.getDimensionPixelSize(R.dimen.details_title_height) + (VerveUtils.spToPix(14, DetailsActivity.this) + VerveUtils.pixFromDip(2, DetailsActivity.this)));
            // The indicator height counts only when multiple media exist.
            middleAdTopOffset += moreMediaItems ? res.getDimensionPixelSize(R.dimen.details_media_items_indicator_height) : 0;

            // The scroll view offset uses the same title and text spacing but no media height.
            int scrollViewOffset = statusbarHeight;
            scrollViewOffset += res.getDimensionPixelSize(R.dimen.details_title_height);
            scrollViewOffset = (int) (scrollViewOffset + (VerveUtils.spToPix(14, DetailsActivity.this) + VerveUtils.pixFromDip(2, DetailsActivity.this)));
            // DetailsContentHandler loads the HTML into the web views with these offsets and the
            // load handler.
            initNewsDetails(webView, headerWebView, hasImg, position, middleAdTopOffset, scrollViewOffset, loadVisibilityHandler);

            // Layouts without a more-articles container are ignored by initMoreArticlesContainer.
            View moreArticlesContainer = view.findViewById(R.id.more_articles);
            initMoreArticlesContainer(moreArticlesContainer, position);

            DetailsScrollView detailsScrollView = (DetailsScrollView) view.findViewById(R.id.detailsScrollView);
            // Tablet landscape binds the side controls and sets side margins on web views already
            // added; other layouts bind the floating save view.
            if (isTablet && isLandscape) {
                //init detail controls
                View detailsControls = view.findViewById(R.id.detail_controls);
                initNewsDetailsControls(detailsControls, position, false);

                marginLeft = VerveUtils.pixFromDip(10, DetailsActivity.this);
                marginRight = VerveUtils.pixFromDip(70, DetailsActivity.this) +
                        getResources().getDimensionPixelSize(R.dimen.tablet_details_item_landscape_controls_width);

                ((RelativeLayout.LayoutParams) webView.getLayoutParams()).setMargins(marginLeft, 0, marginRight, 0);
                if (headerWebView != null) {
                    ((RelativeLayout.LayoutParams) headerWebView.getLayoutParams()).setMargins(marginLeft, 0, marginRight, 0);
                }
            } else {
                initNewsDetailsControls(saveView, position, false);
            }

            //verify if we have allocated DetailsWebView resource for middle ad
            if (webView.getMiddleAdHandler() != null) {
                // An MRAID middle ad is attached to the page with a callback that loads the ad for
                // a given page index.
                if (isMraidMiddleAd) {
                    webView.addMiddleMraidAd(DetailsActivity.this, webViewContainer, new MiddleAdDetailsHandler.RefreshMiddleMraidAdCallback() {
                        @Override
                        public void refreshMiddleMraidAd(final int pagePosition) {
                            final MiddleMediationAdView footerWebViewMraidAd = webView.getMiddleMraidAd();
                            if (footerWebViewMraidAd != null) {
                                // On load the ad's parent placeholder is shown, the loaded bit for
                                // that page is set and banner visibility is recomputed.
                                footerWebViewMraidAd.loadBannerAdWithCallback(displayBlock, contentItems.get(pagePosition), new MiddleMediationAdView.MiddleAdLoadCallback() {
                                    @Override
                                    public void onAdLoaded() {
                                        //show the middle ad place holder when mraid ad is loaded
                                        ((View) footerWebViewMraidAd.getParent()).setVisibility(View.VISIBLE);

                                        setMiddleAdLoadedFlags(pagePosition, true);
                                        showBannerAdView();
                                    }
                                }, new MiddleMediationAdView.ResizeMiddleAdPlaceCallback() {
                                    @Override
                                    public void onResizePlace() {
                                        //call custom js function set in html to set mraid dimensions in the webView
                                        if (!isFinishing()) {

                                            // The JavaScript call carries device details only on
                                            // API 16; elsewhere the value is null and is formatted
                                            // as the text null.
                                            String dump = null;
                                            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {
                                                dump = "Manufacturer: " + Build.MANUFACTURER + ", Board: " + Build.BOARD + ", Display: " + Build.DISPLAY + ", API: " + Build.VERSION.SDK_INT;
                                            }

                                            // The JavaScript call is skipped once the web view is
                                            // destroyed or the screen is finishing.
                                            if (webView != null && !webView.isDestroyed()) {
                                                webView.loadUrl(String.format("javascript: setMiddleMraidAdLoadedSize('%s');", dump));
                                            }
                                        }
                                    }
                                }, detailsScrollView);
                            }
                        }
                    });
                }

                // The middle ad handler follows scrolling of the page's scroll view.
                if (detailsScrollView != null) {
                    webView.setMiddleAdHandlerScrollLilstener(detailsScrollView);
                }
            }

            // Tag before adding so findPage can see the page as soon as it is in the pager.
            view.setTag("page" + position);
            container.addView(view);

            // Restores the video views for this page if it is rebuilt after a configuration
            // change.
            videoFragmentHandler.handleViewsVisibilityAfterConfigChanges(
                    DetailsActivity.this, position);

            VerveApplication.getInstance().getFlexibleUiHandler().applyDetailsItem(view, displayBlock);

            return view;
        }

        /**
         * Fills up to two "more articles" entries that wrap around the list. Short screens show
         * one entry, the next item; otherwise the previous and the next. Example with 5 items at
         * index 0: entries at 4 and 1; one entry at index 4 gives 0.
         */
        private void initMoreArticlesContainer(View container, int position) {
            if (container != null) {
                // With fewer than two items there is nothing else to show, so the box is hidden.
                if (contentItems.size() < 2) {
                    container.setVisibility(View.GONE);
                } else {
                    // on short screens only one more article is shown
                    int screenHeight = VerveUtils.getScreenHeightWithoutStatusBar(DetailsActivity.this);
                    int minScreenHeight = getResources().getDimensionPixelSize(R.dimen.tablet_details_item_landscape_minScreenHeight);
                    boolean onlyOneMoreArticle = screenHeight < minScreenHeight;

                    int more1_pos;
                    int more2_pos;
                    if (onlyOneMoreArticle) {
                        more1_pos = position < contentItems.size() - 1 ? position + 1 : 0;
                        more2_pos = -1;
                    } else {
                        more1_pos = position > 0 ? position - 1 : contentItems.size() - 1;
                        // With exactly two items the previous and next would be the same item, so
                        // only one entry is shown.
                        if (contentItems.size() > 2) {
                            more2_pos = position < contentItems.size() - 1 ? position + 1 : 0;
                        } else {
                            more2_pos = -1;
                        }
                    }

                    ContentItem more1 = contentItems.get(more1_pos);
                    ContentItem more2 = more2_pos >= 0 ? contentItems.get(more2_pos) : null;

                    if (more1 != null) {
                        StaticTextView more_article1_title = (StaticTextView) container.findViewById(R.id.more_article1_title);
                        ImageView more_article1_imgIcon = (ImageView) container.findViewById(R.id.more_article1_imgIcon);
                        more_article1_title.setText(more1.getTitle() != null ? more1.getTitle() : "");

                        String image1URL = null;
                        MediaItem media1 = VerveUtils.getMediaItemWithThumbUrl(more1);
                        if (media1 != null) {
                            image1URL = VerveUtils.getThumbUrl(media1, imgMoreWidth, imgMoreHeight, true);
                        }

                        // Entries without a thumbnail hide their image box.
                        if (image1URL != null && image1URL.length() > 0) {
                            ImageLoader.getInstance(DetailsActivity.this).setImage(more_article1_imgIcon, image1URL);
                        } else {
                            container.findViewById(R.id.more_article1_imgBox).setVisibility(View.GONE);
                        }

                        // Tapping an entry moves the pager to that item's index.
                        final int more1Target = more1_pos;
                        container.findViewById(R.id.more_article1).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                moveToItem(more1Target);
                            }
                        });
                    } else {
                        container.findViewById(R.id.more_article1).setVisibility(View.GONE);
                    }

                    if (more2 != null) {
                        StaticTextView more_article2_title = (StaticTextView) container.findViewById(R.id.more_article2_title);
                        ImageView more_article2_imgIcon = (ImageView) container.findViewById(R.id.more_article2_imgIcon);
                        more_article2_title.setText(more2.getTitle() != null ? more2.getTitle() : "");

                        String image2URL = null;
                        MediaItem media2 = VerveUtils.getMediaItemWithThumbUrl(more2);
                        if (media2 != null) {
                            image2URL = VerveUtils.getThumbUrl(media2, imgMoreWidth, imgMoreHeight, true);
                        }

                        if (image2URL != null && image2URL.length() > 0) {
                            ImageLoader.getInstance(DetailsActivity.this).setImage(more_article2_imgIcon, image2URL);
                        } else {
                            container.findViewById(R.id.more_article2_imgBox).setVisibility(View.GONE);
                        }

                        final int more2Target = more2_pos;
                        container.findViewById(R.id.more_article2).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                moveToItem(more2Target);
                            }
                        });
                    } else {
                        container.findViewById(R.id.more_article2).setVisibility(View.GONE);
                    }

                    VerveApplication.getInstance().getFlexibleUiHandler().applyMoreArticlesTabletLandscape(container);
                }
            }
        }

        private void initNewsDetails(DetailsWebView webView, DetailsWebView headerWebView, boolean hasImage,
                                     int position, int middleAdTopOffset, int scrollViewOffset,
                                     LoadPageVisibilityHandler loadVisibilityHandler) {
            // The content handler gets the full list and page index, layout sizes, background
            // colour and orientation flags.
            DetailsContentHandler contentHandler = new DetailsContentHandler(DetailsActivity.this, displayBlock,
                    contentItems, position, imgMoreWidth, imgMoreHeight, detailsBackgroundColor, isTablet, isLandscape);
            contentHandler.initNewsDetails(webView, headerWebView, middleAdTopOffset, scrollViewOffset,
                    loadVisibilityHandler);
        }
    }

    /**
     * Handles link taps in article web views: custom URLs switch article, comment, share or open
     * weather; file URLs are blocked; tel and sms go to the dialer or messaging app; everything
     * else is reported and opened through inter-app linking or the browser.
     */
    public class DetailsWebViewClient extends BasicWebViewClient {
        public DetailsWebViewClient(int page, LoadFinishListener loadFinishListener) {
            super(page, loadFinishListener);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {

            //ignore clicks within 0.6 seconds of the previous one
            long now = (new Date()).getTime();
            // A click within 600 ms of the last accepted one is dropped; only accepted clicks
            // update the time. Example: clicks at t and t + 400 ms, the second is ignored.
            if (now - lastOnClickEvent <= 600) {
                Logger.logDebug("Ignored double click on link");
            } else {
                lastOnClickEvent = now;

                // Uses the activity's current page, not the page this client was created for.
                ContentItem item = contentItems.get(position);
                if (url.contains("http://showarticle/")) {
                    try {
                        // The number after the prefix is the target index, e.g. a URL ending in
                        // "/3" moves to index 3; parse failures are logged.
                        int pos = Integer.parseInt(url.replace("http://showarticle/", ""));
                        moveToItem(pos);
                    } catch (Exception e) {
                        eventLogger.logErrorContent("DetailsActivity-DetailsWebViewClient-shouldOverrideUrlLoading", e.getMessage());
                    }
                } else if (url.contains("http://comment_action/")) {
                    onCommentItem(position);
                } else if (url.contains("http://share_action/")) {
                    onShareItem(position);
                } else if (url.startsWith("file://")) {
                    //file urls are not loaded

                    eventLogger.logWarningContent("DetailsActivity-DetailsWebViewClient-shouldOverrideUrlLoading", "Disabled loading of: %s" + url);
                } else if (url.contains("http://wlappurl/wdtweather?")) {
                    // Weather links open only when a WDT forecast block exists; otherwise they are
                    // logged.
                    if (VerveApplication.getInstance().getCAPI().getWDTForecastBlock() != null) {
                        Intent intent = WeatherActivity.createIntent(WeatherIconView.WeatherProvider.WDT, url, DetailsActivity.this);
                        startActivity(intent);
                    } else {
                        eventLogger.logWarningContent("DetailsActivity-DetailsWebViewClient-shouldOverrideUrlLoading",
                                "Cannot load: " + url + " , no WDT weather block!");
                    }
                } else {
                    // report static link
                    VerveApplication.getInstance().getCAPI().reportStaticLinking(displayBlock, item, url, null);

                    if (url.startsWith("tel:")) {
                        ShareManager.getInstance().openDialer(url, DetailsActivity.this);
                    } else if (url.startsWith("sms:") || url.startsWith("smsto:")) {
                        ShareManager.getInstance().openSMSApp(url, DetailsActivity.this);
                    } else {
                        // Other URLs first look for a matching article in the app; only when none
                        // is found do they open in the browser.
                        InterAppLinkHandler interAppLinkHandler = new InterAppLinkHandler(item.getLink(), url, DetailsActivity.this);
                        interAppLinkHandler.findArticle(new InterAppLinkingInterface() {
                            @Override
                            public void onArticleNotFound(String url) {
                                ShareManager.getInstance().openBrowser(url, DetailsActivity.this);
                            }
                        });
                    }
                }
            }

            // The web view never loads the URL itself, since true is returned in every case.
            return true;
        }
    }

    /**
     * Client for web-item pages that refreshes the banner on in-page navigation when the item
     * shows ads.
     */
    public class BasicWebViewClientRefreshAd extends BasicWebViewClient {

        private boolean refreshAdOnNewPage;

        public BasicWebViewClientRefreshAd(int page, boolean refreshAdOnNewPage) {
            super(page);
            this.refreshAdOnNewPage = refreshAdOnNewPage;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (refreshAdOnNewPage) {
                // Skips the refresh within 5 seconds of the refresh done in onVResume.
                if (System.currentTimeMillis() - lastOnResumeRefreshAdTime > 5000) {
                    refreshAd();
                }
            }

            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    /**
     * Base client: remembers its page index, resyncs link buttons on the current page, pauses web
     * views on other pages after they load, and reports the first finished load to its listener.
     */
    private class BasicWebViewClient extends VideoWebViewClient {
        protected int page;

        /**
         * A one-shot listener: it is cleared after the first finished load.
         */
        LoadFinishListener loadFinishListener;

        public BasicWebViewClient(int page) {
            this.page = page;
        }

        public BasicWebViewClient(int page, LoadFinishListener loadFinishListener) {
            this.page = page;
            this.loadFinishListener = loadFinishListener;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Only the current page updates the back/forward buttons; pages loaded off screen are
            // paused so they do not play media in the background.
            if (page == position) {
                refreshLinkButtons();
            } else {
                //pause video web views that are not on the current page
                ((VideoWebView) view).pause();

                eventLogger.logDebugContent("BasicWebViewClient-onPageFinished", String.format("Pausing video web view (page : %d) %s", page, view.hashCode()));
            }

            // The first load goes to the page's load handler; later loads, or clients with no
            // listener such as web items, go straight to handlePageVisibility.
            if (loadFinishListener != null) {
                loadFinishListener.onLoadFinished(view);
                loadFinishListener = null;
            } else {
                handlePageVisibility(page);
            }
        }
    }

    /**
     * Waits until every web view of a page has loaded and has a height, records the header's
     * height as extra margin on the scroll view, then reveals the page; a timeout reveals it
     * regardless.
     */
    public class LoadPageVisibilityHandler implements LoadFinishListener {

        /**
         * After 10 seconds the page is revealed even if heights never arrive.
         */
        private static final int LOADER_TIMEOUT_MS = 10000;

        private int loadingCount;
        private int headerHeight;
        private int page;
        /**
         * Weak references so a pending poll or timeout does not keep web views of destroyed pages
         * in memory; a cleared reference counts as done.
         */
        private ArrayList<WeakReference<WebView>> webViewsList;
        private Handler timeoutHandler;
        private TimeoutRunnable timeoutRunnable;

        public LoadPageVisibilityHandler(int page, WebView[] webViews) {
            this.page = page;

            webViewsList = new ArrayList<WeakReference<WebView>>();
            for (WebView detailsWebView : webViews) {
                if (detailsWebView != null) {
                    webViewsList.add(new WeakReference<WebView>(detailsWebView));
                }
            }
        }

        /**
         * Replaces any earlier timer so only one runs.
         */
        private void startTimeout() {
            cancelTimeout();
            timeoutHandler = new Handler();
            timeoutRunnable = new TimeoutRunnable();
            timeoutHandler.postDelayed(timeoutRunnable, LOADER_TIMEOUT_MS);
        }

        private void cancelTimeout() {
            if (timeoutHandler != null) {
                if (timeoutRunnable != null) {
                    timeoutRunnable.cancel();

                    timeoutHandler.removeCallbacks(timeoutRunnable);
                    timeoutRunnable = null;
                }
                timeoutHandler = null;
            }
        }

        /**
         * Expected before loading starts: sets the count of outstanding loads to the number of
         * tracked web views and starts the timer.
         */
        public void start() {
            loadingCount = webViewsList.size();
            startTimeout();
        }

        @Override
        public void onLoadFinished(WebView webView) {
            // Heights are checked only after the last web view reports.
            loadingCount--;

            if (loadingCount == 0) {
                handleContentHeight();
            }
        }

        /**
         * Polls every 100 ms until each tracked view has a positive height or has been collected,
         * since a finished load may not yet have a height.
         */
        private void handleContentHeight() {
            int hasHeightCount = 0;

            if (webViewsList != null) {
                for (WeakReference<WebView> webViewRef : webViewsList) {
                    WebView webView = null;

                    if (webViewRef != null && webViewRef.get() != null) {
                        webView = webViewRef.get();
                    }

                    if (webView != null) {
                        if (webView.getHeight() > 0) {
                            // Only the header's height is kept; it becomes the scroll view's
                            // additional margin.
                            if (webView.getId() == ARTICLE_HEADER_RES_ID) {
                                headerHeight = webView.getHeight();
                            }

                            hasHeightCount++;
                        }
                    } else {
                        hasHeightCount++;
                    }
                }

                // With every height known the timer is cancelled before the page is revealed.
                if (hasHeightCount == webViewsList.size()) {
                    cancelTimeout();
                    final View containerPage = findPage(page);
                    if (containerPage != null) {
                        DetailsScrollView detailsScrollView = (DetailsScrollView) containerPage.findViewById(R.id.detailsScrollView);
                        if (detailsScrollView != null) {
                            detailsScrollView.setAdditionalMargin(headerHeight);
                        }
                    }

                    finishHandling();
                } else {
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            handleContentHeight();
                        }
                    }, 100);
                }
            } else {
                finishHandling();
            }
        }

        /**
         * Runs at most once: the list is nulled here, so a later timeout or poll finds null and
         * does nothing.
         */
        private void finishHandling() {
            if (webViewsList != null) {
                webViewsList.clear();
                webViewsList = null;

                handlePageVisibility(page);
            }
        }

        /**
         * Timer that reveals the page if loads or heights do not complete in time; cancel stops a
         * run already dequeued.
         */
        private class TimeoutRunnable implements Runnable {

            private volatile boolean running = true;

            @Override
            public void run() {
                if (running) {
                    finishHandling();
                }
            }

            public void cancel() {
                running = false;
            }
        }
    }

    /**
     * A SparseArray that can be stored as a Parcelable in the saved state bundle, read back
     * through CREATOR and the private Parcel constructor.
     */
    private static class MediaItemsSparseArray extends SparseArray<Object> implements Parcelable {

        private SparseArray<Object> sparseArray;

        public MediaItemsSparseArray() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeSparseArray(sparseArray);
        }

        private MediaItemsSparseArray(Parcel in) {
            sparseArray = in.readSparseArray(MediaItemsSparseArray.class.getClassLoader());
        }

        /**
         * Required by Parcelable to rebuild the object from the saved bundle.
         */
        public static final Parcelable.Creator<MediaItemsSparseArray> CREATOR = new Parcelable.Creator<MediaItemsSparseArray>() {
            public MediaItemsSparseArray createFromParcel(Parcel in) {
                return new MediaItemsSparseArray(in);
            }

            public MediaItemsSparseArray[] newArray(int size) {
                return new MediaItemsSparseArray[size];
            }
        };
    }

    /**
     * Icon resources for the action buttons come from VerveUtils per action type.
     */
    public static void setActionImage(ImageView imageView, ActionType actionType) {
        imageView.setImageResource(VerveUtils.getActionDrawable(actionType, imageView.getContext()));
    }

    public enum ActionType {
        SAVE, UNSAVE, COMMENT, SHARE
    }

    /**
     * Called once per web view when its first load finishes; LoadPageVisibilityHandler counts
     * these calls.
     */
    public interface LoadFinishListener {
        public void onLoadFinished(WebView webView);
    }
}
