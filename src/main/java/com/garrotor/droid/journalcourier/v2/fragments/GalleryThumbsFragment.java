/*
 * Shows a grid of media thumbnails for one content item and opens the tapped entry in
 * MixedMediaActivity. Inside NavigationActivity the grid holds saved photos, fetched
 * asynchronously through getMedia with this fragment as the MediaListener. In any other host it
 * holds the media of a content item read from the content cache. onVCreateView picks the mode from
 * the host activity, sets up the pattern handler and, in details mode, builds an HTML header in a
 * WebView above the grid. The first onVResume calls refreshData, which hides the content behind
 * the progress view and then loads data. Every load path re-initialises the pattern handler, grid
 * layout and adapter in that order, then shows the content, which the header-loading flag can hold
 * back until the header page finishes.
 */
package com.garrotor.droid.journalcourier.v2.fragments;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.capi.MediaItem;
import com.garrotor.capi.MediaListener;
import com.garrotor.capi.VerveError;
import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.common.Logger;
import com.garrotor.droid.journalcourier.data.ImageLoader;
import com.garrotor.droid.journalcourier.managers.ContentApiManager;
import com.garrotor.droid.journalcourier.managers.ContentCacheHandler;
import com.garrotor.droid.journalcourier.managers.SettingsManager;
import com.garrotor.droid.journalcourier.managers.ShareManager;
import com.garrotor.droid.journalcourier.v2.CommentsActivity;
import com.garrotor.droid.journalcourier.v2.DetailsActivity;
import com.garrotor.droid.journalcourier.v2.DetailsContentHandler;
import com.garrotor.droid.journalcourier.v2.GalleryThumbsActivity;
import com.garrotor.droid.journalcourier.v2.InterAppLinkHandler;
import com.garrotor.droid.journalcourier.v2.InterAppLinkingInterface;
import com.garrotor.droid.journalcourier.v2.MixedMediaActivity;
import com.garrotor.droid.journalcourier.v2.NavigationActivity;
import com.garrotor.droid.journalcourier.v2.VerveApplication;
import com.garrotor.droid.journalcourier.v2.VerveUtils;
import com.garrotor.droid.journalcourier.v2.flexibleui.CSSRules;
import com.garrotor.droid.journalcourier.v2.flexibleui.CSSStyleSheet;
import com.garrotor.droid.journalcourier.v2.flexibleui.LayoutRowSpecs;
import com.garrotor.droid.journalcourier.v2.flexibleui.LayoutSpecs;
import com.garrotor.droid.journalcourier.v2.flexibleui.PatternViewHolderHelper;
import com.garrotor.droid.journalcourier.v2.flexibleui.PatternViewsHandler;
import com.garrotor.droid.journalcourier.v2.flexibleui.PatternViewsHandlerAdapter;
import com.garrotor.droid.journalcourier.v2.flexibleui.cssviews.CssImageView;
import com.garrotor.droid.journalcourier.v2.flexibleui.cssviews.CssViewHelper;
import com.garrotor.droid.journalcourier.v2.flexibleui.viewholders.BodyBelowPhotoViewHolder;
import com.garrotor.droid.journalcourier.v2.flexibleui.viewholders.PhotoOnlyViewHolder;
import com.garrotor.droid.journalcourier.v2.flexibleui.viewholders.TextOnlyViewHolder;
import com.garrotor.droid.journalcourier.v2.flexibleui.viewholders.TextOnlyWithBodyUnderlinedViewHolder;
import com.garrotor.droid.journalcourier.v2.flexibleui.viewholders.TextOnlyWithBodyViewHolder;
import com.garrotor.droid.journalcourier.v2.flexibleui.viewholders.ThumbnailViewHolder;
import com.garrotor.droid.journalcourier.v2.flexibleui.viewholders.ThumbnailWithBodyViewHolder;
import com.garrotor.droid.journalcourier.v2.flexibleui.viewholders.TitleBelowPhotoViewHolder;
import com.garrotor.droid.journalcourier.v2.flexibleui.viewholders.TitleOverPhotoUnderlinedDetailsViewHolder;
import com.garrotor.droid.journalcourier.v2.flexibleui.viewholders.TitleOverPhotoViewHolder;
import com.garrotor.droid.journalcourier.v2.flexibleui.viewholders.TitleOverPhotoViewUnderlinedHolder;
import com.garrotor.droid.journalcourier.v2.flexibleui.viewholders.VerveViewHolder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GalleryThumbsFragment extends VerveFragment implements MediaListener {

    /**
     * Argument key for the index of this fragment's item in the cached content item list; written
     * by newInstance and read in onVCreateView.
     */
    private static final String INTENT_CONTENT_ITEM_POSITION = "GalleryThumbsFragment.ContentItemPosition";

    /**
     * Hosting context, chosen in onVCreateView from the activity type; refreshData and
     * initGalleryHeader branch on it.
     */
    private enum FragmentMode {
        IN_NAVIGATION_ACTIVITY_SAVED,
        IN_GALLERY_THUMBS_ACTIVITY,
        IN_DETAILS_ACTIVITY
    }

    /**
     * Time in milliseconds of the last header link click that was handled, used by the 600 ms
     * double-click guard in HeaderWebViewClient.
     */
    private long lastOnClickEvent = 0;
    /**
     * Set when a thumbnail tap opens MixedMediaActivity so further taps are ignored; cleared only
     * by the next resume that follows a pause.
     */
    private boolean isPausedForMixedMediaScreen = false;
    /**
     * False until the first pause, so the first onVResume loads data and later resumes take the
     * refresh-check branch instead.
     */
    private boolean isPaused = false;
    /**
     * Time of the last refreshView call; in saved-photos mode onVResume compares it with the saved
     * photos change time to decide whether to reload.
     */
    private Date lastUpdate;
    private ContentCacheHandler contentCacheHandler;
    private View progressContainer;
    private View contentContainer;
    /**
     * While true, setContentShown(true) does nothing; set just before the header HTML loads and
     * cleared in onPageFinished.
     */
    private boolean isHeaderLoading = false;
    private FragmentMode fragmentMode;
    private ContentItem contentItem;
    private DisplayBlock displayBlock;
    private PatternViewsHandler<MediaItem> patternViewsHandler;
    private RecyclerView recyclerView;
    /**
     * Rebuilt on every data result, so it holds no stale rows from an earlier load.
     */
    private FlexibleRecyclerAdapter thumbsAdapter;
    private int verticslSpacing;
    /**
     * Starts true so the first setContentShown(false) from refreshData counts as a state change
     * and actually hides the content.
     */
    private boolean contentShown = true;
    /**
     * Set by onConfigurationChanged; the host reads and resets it through the public accessors
     * below.
     */
    private boolean wasConfigurationChange;

    /**
     * The position is later used as an index into the cached content item list, and the cache id
     * is read back by the ContentCacheHandler key method, so both must refer to the same cache
     * entry.
     */
    public static GalleryThumbsFragment newInstance(int contentItemPosition, String contentCacheId) {
        GalleryThumbsFragment galleryThumbsFragment = new GalleryThumbsFragment();

        Bundle args = new Bundle();
        args.putInt(INTENT_CONTENT_ITEM_POSITION, contentItemPosition);
        // This key literal must match the one read in getContentCacheKey, or the cache lookup uses
        // a different id.
        args.putString("ContentApiManager.VerveActivityCacheId", contentCacheId);
        galleryThumbsFragment.setArguments(args);

        return galleryThumbsFragment;
    }

    @Override
    public View onVCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Resolves the content cache from the id in the fragment arguments; used for the initial
        // content lookup and passed to CommentsActivity as the cache key.
        contentCacheHandler = new ContentCacheHandler() {

            @Override
            public String getContentCacheKey() {
                return getArguments().getString("ContentApiManager.VerveActivityCacheId");
            }
        };

        // Initialised here so the saved-photos change check in onVResume has a value to compare
        // against even before any load.
        lastUpdate = new Date();

        // layout from the style sheet, or a default layout when none is given
        PatternViewsHandlerAdapter phvAdapter = new PatternViewsHandlerAdapter() {
            @Override
            public LayoutSpecs getLayoutSpecs(DisplayBlock displayBlock) {
                CSSStyleSheet sheet = VerveApplication.getInstance().getFlexibleUiHandler().getStyleSheet();
                if (sheet != null) {
                    // Builds rules from the fragment's displayBlock field as it is when this
                    // method is called, not from the method parameter, narrowed to the "story"
                    // screen and the "media-gallery-collection" view.
                    CSSRules.Builder ruleBuilder = new CSSRules.Builder(sheet, CssViewHelper.createCSSAttributes(GalleryThumbsFragment.this.displayBlock));
                    ruleBuilder.addScreen("story").addView("media-gallery-collection");
                    CSSRules rules = ruleBuilder.build(getContext().getApplicationContext());
                    LayoutSpecs layoutSpecs = rules.getLayout();
                    // A style sheet that defines no layout for this view falls back to the
                    // built-in gallery layout.
                    if (layoutSpecs == null) {
                        layoutSpecs = getDefaultLayoutSpecs();
                    }
                    return layoutSpecs;
                } else {
                    return getDefaultLayoutSpecs();
                }
            }

            @Override
            public LayoutSpecs getDefaultLayoutSpecs() {
                // The column count applies only in portrait; landscape uses a literal 4. For
                // example, a landscape phone gets "4 16/9 photo-only repeat", and a portrait
                // tablet gets "3 4/3 title-below-photo repeat".
                int numberOfColumns = 3;
                boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
                String landscapeRatio = "16/9";
                // The cell type depends only on the device class; both orientations pick the same
                // value.
                String landscapeCellType = VerveUtils.isTablet() ? "title-below-photo" : "photo-only";
                String portraitRatio = "4/3";
                String portraitCellType = VerveUtils.isTablet() ? "title-below-photo" : "photo-only";
                String orientationRatio = isLandscape ? landscapeRatio : portraitRatio;
                String orientationCellType = isLandscape ? landscapeCellType : portraitCellType;
                String gallerySpec = String.format("%d %s %s repeat", isLandscape ? 4 : numberOfColumns, orientationRatio, orientationCellType);
                return LayoutSpecs.specWithStringSpecification(gallerySpec);
            }
        };

        // Only configured here; its rows and cells are filled later by initPatternHandling in each
        // load path.
        patternViewsHandler = new PatternViewsHandler<>();
        patternViewsHandler.setAdapter(phvAdapter);

        // check if content or saved photos
        if (getActivity() instanceof NavigationActivity) {
            // saved photos

            // get the displayblock
            displayBlock = ((NavigationActivity) getActivity()).getContentFragmentDisplayBlock();

            // fill the content item
            contentItem = createEmptyContentItemForSavedPhotos();

            // Saved photos have no cached content item, so a synthetic one is used; its media list
            // is filled by onMediaRecieved or onMediaFailed.
            fragmentMode = FragmentMode.IN_NAVIGATION_ACTIVITY_SAVED;
        } else {
            // content

            // get the content and displayblock from the cache
            ContentApiManager.ContentCache contentCache = contentCacheHandler.getContentCache();
            // Assumes a cache exists for the argument key and that the stored position is within
            // its item list; otherwise these calls throw.
            displayBlock = contentCache.getDisplayBlock();
            int contentItemPosition = getArguments().getInt(INTENT_CONTENT_ITEM_POSITION, 0);
            contentItem = contentCache.getContentItems().get(contentItemPosition);

            // Any host other than NavigationActivity and GalleryThumbsActivity is treated as
            // details mode, which gets the HTML header.
            if (getActivity() instanceof GalleryThumbsActivity) {
                fragmentMode = FragmentMode.IN_GALLERY_THUMBS_ACTIVITY;
            } else {
                fragmentMode = FragmentMode.IN_DETAILS_ACTIVITY;
            }
        }

        // inflate the view
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.gallery_thumbs_fragment, null);

        // init view
        progressContainer = view.findViewById(R.id.progressContainer);
        contentContainer = view.findViewById(R.id.contentContainer);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        // Single-column placeholder; initRecyclerView replaces it once the pattern handler knows
        // the real column count.
        GridLayoutManager flexibleLayout = new GridLayoutManager(getActivity(), 1);
        recyclerView.setLayoutManager(flexibleLayout);
        // On a first creation the adapter is still null here; the real adapter is set once data
        // has been loaded.
        recyclerView.setAdapter(thumbsAdapter);

        TextView empty = (TextView) view.findViewById(R.id.listEmpty);

        // isInDetailsActivity;
        if (fragmentMode == FragmentMode.IN_DETAILS_ACTIVITY) {
            // In details mode the grid gets a white background and the empty-list text stays
            // hidden.
            recyclerView.setBackgroundResource(R.color.solid_white);
            recyclerView.setBackgroundResource(R.color.solid_white);
            empty.setVisibility(View.GONE);
        }

        // Must run after contentContainer is looked up, because the header is added into that
        // container.
        initGalleryHeader();

        // suspend loading of images when the list is scrolled
        ImageLoader.getInstance(getActivity()).suspendOnScroll(recyclerView);

        view.setTag(getTag());

        return view;
    }

    /**
     * Uses the pattern handler's total column count as the grid span, and gives each cell the
     * total divided by its row's column count. For example, with 6 total columns, a 3-column row
     * spans 2 per cell and a 2-column row spans 3. Needs initPatternHandling to have run first.
     */
    private void initRecyclerView() {
        final int columnCount = patternViewsHandler.getColumnCount();
        GridLayoutManager flexibleLayout = new GridLayoutManager(getActivity(), columnCount);
        flexibleLayout.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Integer division rounds down; with 6 total and a 4-column row each cell spans 1.
                return columnCount / patternViewsHandler.getRowSpecs(position).numberOfColumns;
            }
        });
        recyclerView.setLayoutManager(flexibleLayout);
    }

    /**
     * Builds the save and unsave images shown at the top right of the details header. When the
     * host is a DetailsActivity, it wires them to that activity's controls for this item, then
     * applies flexible UI styling for the display block.
     */
    private View createSaveActionsView() {
        View saveView = LayoutInflater.from(getActivity()).inflate(R.layout.details_save_view, null);
        CssImageView saveImg = (CssImageView) saveView.findViewById(R.id.saveDetailsImage);
        DetailsActivity.setActionImage(saveImg, DetailsActivity.ActionType.SAVE);

        CssImageView unsaveImg = (CssImageView) saveView.findViewById(R.id.unSaveDetailsImage);
        DetailsActivity.setActionImage(unsaveImg, DetailsActivity.ActionType.UNSAVE);

        // 20 dp converted to pixels for the current density, so the top offset looks the same on
        // every screen.
        int paddingTopSize = VerveUtils.pixFromDip(20, getActivity());
        saveImg.setPadding(saveImg.getPaddingLeft(), paddingTopSize, saveImg.getPaddingRight(), saveImg.getPaddingBottom());
        unsaveImg.setPadding(unsaveImg.getPaddingLeft(), paddingTopSize, unsaveImg.getPaddingRight(), unsaveImg.getPaddingBottom());

        DetailsActivity detailsActivity = null;
        if (getActivity() instanceof DetailsActivity) {
            detailsActivity = (DetailsActivity) getActivity();
        }
        if (detailsActivity != null) {
            detailsActivity.initNewsDetailsControls(saveView, contentItem, true);
        }

        VerveApplication.getInstance().getFlexibleUiHandler()
                .applyDetailsPortraitSaveUnsaveActions(saveImg, unsaveImg, displayBlock);

        return saveView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only records the change; nothing here reloads or rebuilds the grid.
        super.onConfigurationChanged(newConfig);
        wasConfigurationChange = true;
    }

    /**
     * Placeholder item for the saved-photos grid: title from a string resource, empty body, and no
     * media until the media callback arrives.
     */
    private ContentItem createEmptyContentItemForSavedPhotos() {
        ContentItem contentItem = new ContentItem();
        contentItem.setTitle(getString(R.string.saved_photos));
        contentItem.setBody("");
        return contentItem;
    }

    /**
     * Acts only when the requested state differs from the current one. Hiding is always allowed,
     * but showing is skipped while the header page is loading. In details mode, refreshData hides,
     * the synchronous show in onContentAlreadyLoaded is skipped because isHeaderLoading is true,
     * and onPageFinished later clears the flag and shows.
     */
    private void setContentShown(boolean shown) {
        if (contentShown != shown && (!shown || !isHeaderLoading)) {
            contentShown = shown;

            if (shown) {
                // fade out progress container
                progressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fast_fade_out));
                progressContainer.setVisibility(View.GONE);

                // fade in content container
                contentContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fast_fade_in));
                contentContainer.setVisibility(View.VISIBLE);
            } else {
                // fade in progress container
                progressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fast_fade_in));
                progressContainer.setVisibility(View.VISIBLE);

                // fade out content container
                contentContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fast_fade_out));
                contentContainer.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onVResume() {
        // The first resume loads data; later resumes only reload saved photos when they changed
        // while the screen was away.
        super.onVResume();

        if (!isPaused) {
            // load content on the first resume
            refreshData();
        } else {
            // resumed after a pause
            isPaused = false;
            // Re-enables thumbnail taps after returning from MixedMediaActivity or from any other
            // pause.
            isPausedForMixedMediaScreen = false;

            // refresh content when the saved photos changed during pause
            if (fragmentMode == FragmentMode.IN_NAVIGATION_ACTIVITY_SAVED && lastUpdate.getTime() < SettingsManager.getInstance().getSavedPhotosLastChange()) {
                Logger.logDebug("refresh content for block: " + displayBlock.getName() + " [last refresh: " + lastUpdate + "] [last change: " + new Date(SettingsManager.getInstance().getSavedPhotosLastChange()) + "]");
                refreshData();
            }
        }
    }

    @Override
    public void onVPause() {
        super.onVPause();

        // Makes the next onVResume take the resumed-after-pause branch instead of a full first
        // load.
        isPaused = true;
    }

    /**
     * Called at the end of every load path, so lastUpdate records when data was last bound to the
     * grid.
     */
    public void refreshView() {
        if (thumbsAdapter != null) {
            thumbsAdapter.notifyDataSetChanged();
        }
        lastUpdate = new Date();
    }

    /**
     * Hides the content first, then either starts an asynchronous saved-media request whose result
     * arrives in onMediaRecieved or onMediaFailed, or binds the already cached media
     * synchronously.
     */
    public void refreshData() {
        setContentShown(false);

        switch (fragmentMode) {
            case IN_NAVIGATION_ACTIVITY_SAVED:
                VerveApplication.getInstance().getCAPI().getMedia(this, true);
                break;

            case IN_GALLERY_THUMBS_ACTIVITY:
            case IN_DETAILS_ACTIVITY:
                onContentAlreadyLoaded();
                break;
        }
    }

    /**
     * Skipped when the fragment is detached. The pattern handler is initialised before
     * initRecyclerView and the adapter, because the span lookup and getItemViewType both read its
     * column count, row specs and cell specs.
     */
    private void onContentAlreadyLoaded() {
        if (getActivity() != null) {
            patternViewsHandler.initPatternHandling(
                    contentItem.getMediaItems(),
                    displayBlock,
                    false,
                    VerveUtils.getScreenWidth(getActivity()),
                    getActivity());
            thumbsAdapter = new FlexibleRecyclerAdapter<MediaItem>(contentItem.getMediaItems());
            initRecyclerView();
            recyclerView.setAdapter(thumbsAdapter);
            // Gallery styling for the display block is applied after the adapter is attached.
            VerveApplication.getInstance().getFlexibleUiHandler().applyStoryGallery(recyclerView, displayBlock);

            setContentShown(true);
            refreshView();
        }
    }

    /**
     * Shows an error dialog, then runs the normal init sequence on an empty list so the grid shows
     * zero cells and the progress view is replaced.
     */
    @Override
    public void onMediaFailed(VerveError verveError) {
        if (getActivity() != null) {
            VerveUtils.showDialogOK(getActivity().getString(R.string.error_title), VerveUtils.getErrorString(verveError, getActivity()), getActivity());

            // create an empty view
            contentItem.setMediaItems(new ArrayList<MediaItem>(0));
            patternViewsHandler.initPatternHandling(
                    contentItem.getMediaItems(),
                    displayBlock,
                    false,
                    VerveUtils.getScreenWidth(getActivity()),
                    getActivity());
            thumbsAdapter = new FlexibleRecyclerAdapter<MediaItem>(contentItem.getMediaItems());
            initRecyclerView();
            recyclerView.setAdapter(thumbsAdapter);

            setContentShown(true);
            refreshView();
        }
    }

    /**
     * Stores the received list on the content item first, because onThumbClicked indexes
     * contentItem's list with the adapter position and both must be the same list.
     */
    @Override
    public void onMediaRecieved(List<MediaItem> mediaItemList) {
        if (getActivity() != null) {
            contentItem.setMediaItems(mediaItemList);
            patternViewsHandler.initPatternHandling(
                    mediaItemList,
                    displayBlock,
                    false,
                    VerveUtils.getScreenWidth(getActivity()),
                    getActivity());
            thumbsAdapter = new FlexibleRecyclerAdapter<MediaItem>(mediaItemList);
            initRecyclerView();
            recyclerView.setAdapter(thumbsAdapter);

            setContentShown(true);
            refreshView();
        }
    }

    /**
     * The position indexes the content item's media list, the same list the adapter binds. Only
     * the first tap counts until the flag is cleared on a later resume.
     */
    private void onThumbClicked(int position) {
        if (isPausedForMixedMediaScreen) {
            Logger.logDebug("Ignored double click on item");
        } else {
            isPausedForMixedMediaScreen = true;

            // video or image
            MediaItem mediaItem = contentItem.getMediaItems().get(position);
            boolean isVideo = false;
            // Any media type not starting with "image/" triggers a search for the item's video;
            // "image/jpeg" leaves isVideo false, while "video/mp4" sets it only if a video media
            // item is found.
            if (!mediaItem.getMediaType().startsWith("image/")) {
                // find the video of the content item
                MediaItem videoItem = VerveUtils.getVideoMediaItem(getActivity(), contentItem);
                if (videoItem != null) {
                    isVideo = true;
                }
            }

            // start mixed media activity
            Intent intent = MixedMediaActivity.createIntent(displayBlock, contentItem, position, isVideo, getActivity());
            startActivity(intent);
        }
    }

    /**
     * Only in details mode. Builds the header HTML from an asset template by replacing ###
     * placeholders, loads it into a new WebView, and overlays the save view on it. It then inserts
     * the header at the top of contentContainer and places the list's parent view below it.
     */
    private void initGalleryHeader() {
        if (fragmentMode == FragmentMode.IN_DETAILS_ACTIVITY) {

            // create a webview
            WebView headerWebView = new WebView(getActivity());
            VerveUtils.handleLollipopWebViewChanges(headerWebView);
            headerWebView.setId(R.id.webView);
            headerWebView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            headerWebView.setBackgroundResource(R.color.appv2_article_background);
            headerWebView.setHorizontalScrollBarEnabled(true);
            headerWebView.setVerticalScrollBarEnabled(false);
            headerWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            headerWebView.getSettings().setUseWideViewPort(false);
            headerWebView.getSettings().setBuiltInZoomControls(false);
            headerWebView.getSettings().setJavaScriptEnabled(true);
            // Web font size follows the user's app font setting.
            headerWebView.getSettings().setDefaultFontSize(SettingsManager.getInstance().getFontSize().getWebSize());
            headerWebView.setWebViewClient(new HeaderWebViewClient());

            // replace place holders
            String html = VerveUtils.readAsset("v2_gallery_header.html");
            // device type
            html = html.replace("###DEVICETYPE###", VerveUtils.isTablet() ? "tablet" : "phone");
            // device model
            html = html.replace("###DEVICEMODEL###", VerveUtils.getDeviceName());
            // css bridge script
            if (VerveApplication.getInstance().getFlexibleUiHandler().getStyleSheet() != null) {
                html = html.replace("###CSS_BRIDGE_SCRIPT###", "<script type=\"text/javascript\" src=\"file:///android_asset/v2_css_bridge_script.js\"></script>");
            } else {
                html = html.replace("###CSS_BRIDGE_SCRIPT###", "");
            }
            // css
            html = html.replace("###GALLERY-HEADER-CSS###", DetailsContentHandler.getDetailsCss(headerWebView.getContext().getApplicationContext(), "v2_story_details_header.css", displayBlock, false));

            // get the html for premium or sponsored badge (or an empty String)
            String htmlBadge = "";
            if (contentItem.isPremium()) {
                // get the html
                htmlBadge = VerveUtils.readAsset("v2_premium_badge.html");
                String premium = getString(R.string.premium_content);
                // If the badge asset cannot be read, the badge and its style placeholder are both
                // replaced by empty strings.
                if (htmlBadge != null) {
                    // An empty premium label resource falls back to the default premium text.
                    if (VerveUtils.isNullOrEmpty(premium)) {
                        premium = getString(R.string.premium_default);
                    }
                    htmlBadge = htmlBadge.replace("###PREMIUM###", premium);
                    // Masking with 0x00ffffff drops the alpha byte so the colour prints as a
                    // six-digit CSS hex: 0xFF336699 becomes "#336699".
                    int premiumBackgroundColor = getResources().getColor(R.color.news_premium_text_background) & 0x00ffffff;
                    int premiumColor = getResources().getColor(R.color.news_premium_text_textColor) & 0x00ffffff;
                    CSSRules rules = VerveApplication.getInstance().getFlexibleUiHandler().getStoryPremiumRules(getContext().getApplicationContext(), displayBlock);
                    // Style sheet values override the resource defaults one by one; a rule without
                    // a background colour keeps the resource background.
                    Integer backgroundColor = rules.getBackgroundColor();
                    if (backgroundColor != null) {
                        premiumBackgroundColor = backgroundColor & 0x00ffffff;
                    }
                    Integer color = rules.getColor();
                    if (color != null) {
                        premiumColor = color & 0x00ffffff;
                    }
                    // Turns a dimension string such as "12.0sp" into "12", or "12.5sp" into
                    // "12.5"; a style sheet font size of 14.0 likewise becomes "14".
                    String premiumSize = getString(R.dimen.news_premium_textview_textSize).replace("sp", "").replace(".0", "");
                    Float fontSize = rules.getFontSize();
                    if (fontSize != null) {
                        premiumSize = String.valueOf(fontSize).replace(".0", "");
                    }
                    String premiumBadgeCss = VerveUtils.readAsset("v2_premium_badge.css");
                    premiumBadgeCss = premiumBadgeCss.replace("###PREMIUM_SIZE###", premiumSize);
                    premiumBadgeCss = premiumBadgeCss.replace("###PREMIUM_BACKGROUND###", String.format("#%06X", premiumBackgroundColor));
                    premiumBadgeCss = premiumBadgeCss.replace("###PREMIUM_COLOR###", String.format("#%06X", premiumColor));
                    // Lets the font rules for the badge adjust its CSS before it is inlined into
                    // the page.
                    premiumBadgeCss = DetailsContentHandler.handleBadgeCssFonts(premiumBadgeCss, rules, "PREMIUM");
                    // CSS inline for modifications
                    html = html.replace("###PREMIUM-BADGE-STYLE###", "<style type=\"text/css\">" + premiumBadgeCss + "</style>");
                } else {
                    htmlBadge = "";
                    // CSS inline for modifications
                    html = html.replace("###PREMIUM-BADGE-STYLE###", "");
                }
            } else if (contentItem.isSponsored()) {
                // get the html
                htmlBadge = VerveUtils.readAsset("v2_sponsored_badge.html");
                // Same steps as the premium badge, using the sponsored text, colours, size rules
                // and placeholders.
                if (htmlBadge != null) {
                    // replace the badge text
                    htmlBadge = htmlBadge.replace("###SPONSORED###", getString(R.string.sponsored_content));
                    int sponsoredBackgroundColor = getResources().getColor(R.color.news_sponsored_text_background) & 0x00ffffff;
                    int sponsoredColor = getResources().getColor(R.color.news_sponsored_text_textColor) & 0x00ffffff;
                    CSSRules rules = VerveApplication.getInstance().getFlexibleUiHandler().getStorySponsoredRules(getContext().getApplicationContext(), displayBlock);
                    Integer backgroundColor = rules.getBackgroundColor();
                    if (backgroundColor != null) {
                        sponsoredBackgroundColor = backgroundColor & 0x00ffffff;
                    }
                    Integer color = rules.getColor();
                    if (color != null) {
                        sponsoredColor = color & 0x00ffffff;
                    }
                    String sponsoredSize = getString(R.dimen.news_sponsored_textview_textSize).replace("sp", "").replace(".0", "");
                    Float fontSize = rules.getFontSize();
                    if (fontSize != null) {
                        sponsoredSize = String.valueOf(fontSize).replace(".0", "");
                    }
                    String sponsoredBadgeCss = VerveUtils.readAsset("v2_sponsored_badge.css");
                    sponsoredBadgeCss = sponsoredBadgeCss.replace("###SPONSORED_SIZE###", sponsoredSize);
                    sponsoredBadgeCss = sponsoredBadgeCss.replace("###SPONSORED_BACKGROUND###", String.format("#%06X", sponsoredBackgroundColor));
                    sponsoredBadgeCss = sponsoredBadgeCss.replace("###SPONSORED_COLOR###", String.format("#%06X", sponsoredColor));
                    sponsoredBadgeCss = DetailsContentHandler.handleBadgeCssFonts(sponsoredBadgeCss, rules, "SPONSORED");
                    // CSS inline for modifications
                    html = html.replace("###SPONSORED-BADGE-STYLE###", "<style type=\"text/css\">" + sponsoredBadgeCss + "</style>");
                } else {
                    htmlBadge = "";
                    // CSS inline for modifications
                    html = html.replace("###SPONSORED-BADGE-STYLE###", "");
                }
            }
            // ----------------- Badge handling end ---------------------
            html = html.replace("###BADGE###", htmlBadge);
            // clear badge CSS inlines if they are not used at all
            if (!contentItem.isPremium()) {
                html = html.replace("###PREMIUM-BADGE-STYLE###", "");
            }
            if (!contentItem.isSponsored()) {
                html = html.replace("###SPONSORED-BADGE-STYLE###", "");
            }

            // get the details activity
            DetailsActivity detailsActivity = null;
            if (getActivity() instanceof DetailsActivity) {
                detailsActivity = (DetailsActivity) getActivity();
            }

            // add html for flexible ui
            if (detailsActivity != null) {
                boolean shareActionVisible = DetailsActivity.isShareActionVisible(contentItem);
                boolean commentActionVisible = detailsActivity.isCommentActionVisible(contentItem);
                String actions = DetailsContentHandler.handleCommentShareActions(detailsActivity, shareActionVisible, commentActionVisible, false, false);
                if (actions == null) {
                    actions = "";
                }
                html = html.replace("###COMMENT-SHARE-ACTION###", actions);
            }

            // add css for flexible ui
            html = html.replace("###COMMENT-SHARE-ACTION-CSS###", DetailsContentHandler.getCommentShareActionCss(headerWebView.getContext().getApplicationContext(), displayBlock));

            // html for flexible ui
            String htmlHeader = VerveUtils.readAsset("v2_story_header.html");
            if (htmlHeader == null) {
                htmlHeader = "";
            }
            html = html.replace("###HEADER###", htmlHeader);

            // footer is not used in the gallery at all
            html = html.replace("###FOOTER###", "");

            // title
            html = html.replace("###TITLE###", contentItem.getTitle() != null ? TextUtils.htmlEncode(contentItem.getTitle()) : "");

            // body
            html = html.replace("###BODY###", contentItem.getBody() != null ? contentItem.getBody() : "");

            // pubDate
            html = html.replace("###PUBDATE###", contentItem.getPubDate() != null ? VerveUtils.formatNewsPubDate(contentItem.getPubDate()) : "");

            // link
            html = html.replace("###STORYLINK###", contentItem.getLink() != null ? TextUtils.htmlEncode(contentItem.getLink()) : "");

            // load html in webview
            isHeaderLoading = true;
            // The base URL from resources is what relative references inside the template resolve
            // against.
            headerWebView.loadDataWithBaseURL(getString(R.string.template_base_url), html, "text/html", "utf-8", null);

            // layout container
            FrameLayout headerLayout = new FrameLayout(getActivity());
            // A generated id is required so the RelativeLayout BELOW rule for the list can point
            // at this header.
            headerLayout.setId(VerveUtils.generateViewId());

            // add webview view
            headerLayout.addView(headerWebView);

            // add save article view
            View details_save_view = createSaveActionsView();
            FrameLayout.LayoutParams saveViewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            // The save view overlays the WebView in its top-right corner instead of taking its own
            // row.
            saveViewParams.gravity = Gravity.TOP | Gravity.RIGHT;

            headerLayout.addView(details_save_view, saveViewParams);

            // append layout to the list
            RelativeLayout.LayoutParams paramsAll = new RelativeLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            // Header pinned to the top of the container; the list parent is then laid out directly
            // below it.
            paramsAll.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            ((ViewGroup) contentContainer).addView(headerLayout, paramsAll);

            // change margin of the list
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.BELOW, headerLayout.getId());
            View recyclerViewParent = contentContainer.findViewById(R.id.recyclerViewParent);
            recyclerViewParent.setLayoutParams(params);
        }
    }

    /**
     * Lets the host read and reset the flag that onConfigurationChanged sets.
     */
    public boolean wasConfigurationChange() {
        return wasConfigurationChange;
    }

    public void setWasConfigurationChange(boolean wasConfigurationChange) {
        this.wasConfigurationChange = wasConfigurationChange;
    }

    /**
     * Full image path results are not acted on here; only the media list callbacks drive this
     * screen.
     */
    @Override
    public void onFullImagePathRecieved(String s) {

    }

    @Override
    public void onFullImagePathFailed(Exception e) {

    }

    /**
     * Exposes the grid to the host for touch handling.
     */
    public View getViewForTouchInteraction() {
        return recyclerView;
    }

    /**
     * Binds the loaded items to grid cells. Each position's view type comes from the pattern
     * handler's cell and row specs, and the matching holder is initialised with that cell's specs.
     */
    public class FlexibleRecyclerAdapter<T> extends RecyclerView.Adapter<VerveViewHolder> {

        private List<T> items;
        private int plainBodyMaxChars;

        public FlexibleRecyclerAdapter(List<T> items) {
            this.items = items;
            // Resource limit passed to getBodyText, which shortens the body text in
            // thumbnail-with-body cells.
            plainBodyMaxChars = getResources().getInteger(R.integer.news_list_tablet_textviewBody_numMaxChars);
        }

        @Override
        public VerveViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return PatternViewHolderHelper.getViewHolder(parent, viewType);
        }

        @Override
        public int getItemViewType(int position) {
            PatternViewsHandler.CellSpecs cell = patternViewsHandler.getCellSpecs(position);
            // Cells with an image use their row's cell type; cells with an empty image URL use the
            // text-only counterpart of that type.
            boolean hasImage = !TextUtils.isEmpty(cell.imageUrl);
            if (hasImage) {
                LayoutRowSpecs rowSpec = patternViewsHandler.getRowSpecs(position);
                return PatternViewHolderHelper.ViewType.viewType(rowSpec.cellType);
            } else {
                LayoutRowSpecs rowSpec = patternViewsHandler.getRowSpecs(position);
                return LayoutRowSpecs.getTextOnlyComplementViewType(rowSpec.cellType);
            }
        }

        @Override
        public void onBindViewHolder(VerveViewHolder holder, int position) {
            int viewType = getItemViewType(position);
            // Casts every item to MediaItem, and reads the media type assuming it is non-null;
            // "image/" prefixes mean not video.
            MediaItem mediaItem = (MediaItem) items.get(position);
            boolean isVideo = !mediaItem.getMediaType().startsWith("image/");
            T obj = items.get(position);

            // The numeric cases must match the codes returned by getItemViewType; several codes
            // share one holder class, such as 2 and 4, 3 and 5, or 10 and 13.
            switch (viewType) {
                case 0:
                    TitleOverPhotoViewHolder dbkTopHolder = (TitleOverPhotoViewHolder) holder;
                    dbkTopHolder.init(obj, patternViewsHandler.getCellSpecs(position), false, isVideo, false);
                    break;
                case 1:
                    TitleBelowPhotoViewHolder photoTopHolder = (TitleBelowPhotoViewHolder) holder;
                    photoTopHolder.init(obj, patternViewsHandler.getCellSpecs(position), false, isVideo, false, true);
                    break;
                case 2:
                case 4:
                    ThumbnailViewHolder thumbHolder = (ThumbnailViewHolder) holder;
                    thumbHolder.init(obj, patternViewsHandler.getCellSpecs(position), false, false, false);
                    break;
                case 3:
                case 5:
                    ThumbnailWithBodyViewHolder thumbWithTextHolder = (ThumbnailWithBodyViewHolder) holder;
                    PatternViewsHandler.CellSpecs thumbSpec = patternViewsHandler.getCellSpecs(position);
                    String thumbBodyText = PatternViewHolderHelper.getBodyText(obj, thumbSpec, plainBodyMaxChars);
                    thumbWithTextHolder.initWithBody(obj, thumbSpec, thumbBodyText, false, isVideo, false);
                    break;
                case 6:
                    PhotoOnlyViewHolder photoOnlyHolder = (PhotoOnlyViewHolder) holder;
                    photoOnlyHolder.init(obj, patternViewsHandler.getCellSpecs(position), false, isVideo);
                    break;
                case 7:
                    TextOnlyViewHolder textOnlyHolder = (TextOnlyViewHolder) holder;
                    textOnlyHolder.init(obj, patternViewsHandler.getCellSpecs(position), false);
                    break;
                case 8:
                    TextOnlyWithBodyViewHolder textOnlyTitleBodyHolder = (TextOnlyWithBodyViewHolder) holder;
                    textOnlyTitleBodyHolder.init(obj, patternViewsHandler.getCellSpecs(position), false);
                    break;
                case 10:
                case 13:
                    TitleOverPhotoUnderlinedDetailsViewHolder dbkTopUnderlinedDetailsHolder = (TitleOverPhotoUnderlinedDetailsViewHolder) holder;
                    dbkTopUnderlinedDetailsHolder.init(obj, patternViewsHandler.getCellSpecs(position), false, isVideo, false);
                    break;
                case 12:
                    TitleOverPhotoViewUnderlinedHolder dbkTopUnderlinedHolder = (TitleOverPhotoViewUnderlinedHolder) holder;
                    dbkTopUnderlinedHolder.init(obj, patternViewsHandler.getCellSpecs(position), false, isVideo, false);
                    break;
                case 16:
                    BodyBelowPhotoViewHolder photoBottomHolder = (BodyBelowPhotoViewHolder) holder;
                    photoBottomHolder.init(obj, patternViewsHandler.getCellSpecs(position), false, isVideo, false, true);
                    break;
                case 17:
                    // nothing is bound for this type
                    break;
                case 20:
                    TextOnlyWithBodyUnderlinedViewHolder textOnlyUnderlinedHolder = (TextOnlyWithBodyUnderlinedViewHolder) holder;
                    textOnlyUnderlinedHolder.init(obj, patternViewsHandler.getCellSpecs(position), false);
                    break;
                default:
                    //should not execute, log the event and go to default view
                    final String NO_VIEW_HOLDER_TYPE_FOUND = "No ViewHolder Type found, defaulting to Text only";
                    Logger.logWarning(NO_VIEW_HOLDER_TYPE_FOUND);
                    textOnlyHolder = (TextOnlyViewHolder) holder;
                    textOnlyHolder.init(obj, patternViewsHandler.getCellSpecs(position), false);
                    break;
            }

            // A click listener is set on every bind and captures this bind's position, which
            // onThumbClicked uses as an index into the media list.
            if (holder != null && holder.isClickable()) {
                holder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onThumbClicked(position);
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // A null list reports zero items instead of throwing.
            return items != null ? items.size() : 0;
        }
    }

    /**
     * Handles every link the header page tries to open in code, and returns true for each one so
     * the WebView itself never navigates.
     */
    public class HeaderWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            long currentTime = new Date().getTime();
            // Accepted clicks update the timestamp; ignored ones do not. Clicks at 10000 and 10400
            // ms: the second is ignored; a third at 10700 ms is 700 ms after the last accepted
            // click and is handled.
            if (currentTime - lastOnClickEvent <= 600) {
                Logger.logDebug("Ignored double click on link");
            } else {
                lastOnClickEvent = currentTime;
                if (url.startsWith("file://")) {
                    Logger.logDebug("Disabled loading of: " + url);
                } else {
                    // log
                    VerveApplication.getInstance().getCAPI().reportStaticLinking(displayBlock, contentItem, url, null);

                    if (url.startsWith("tel:")) {
                        ShareManager.getInstance().openDialer(url, getActivity());
                    } else if (url.startsWith("sms:") || url.startsWith("smsto:")) {
                        ShareManager.getInstance().openSMSApp(url, getActivity());
                    } else if (url.contains("http://comment_action/")) {
                        onCommentItem();
                    } else if (url.contains("http://share_action/")) {
                        onShareItem();
                    } else {
                        // Any other link is first matched against in-app articles, with the
                        // browser used only when no article is found.
                        InterAppLinkHandler interAppLinkHandler = new InterAppLinkHandler(contentItem.getLink(), url, getActivity());
                        interAppLinkHandler.findArticle(new InterAppLinkingInterface() {
                            @Override
                            public void onArticleNotFound(String articleUrl) {
                                ShareManager.getInstance().openBrowser(articleUrl, getActivity());
                            }
                        });
                    }
                }
            }
            return true;
        }

        private void onShareItem() {
            ContentItem sharableItem = contentItem;
            FragmentActivity activity = getActivity();
            // Shares the whole content item through the activity's fragment manager.
            ShareManager.getInstance().share(activity.getSupportFragmentManager(), displayBlock, sharableItem);
        }

        private void onCommentItem() {
            // start the comments screen
            Intent intent = CommentsActivity.createIntent(contentItem.getTitle(), contentItem.getLink(), contentCacheHandler.getContentCacheKey(), getActivity());
            startActivity(intent);

            // report the comment action
            VerveApplication.getInstance().getCAPI().reportCommenting(displayBlock, contentItem);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Clears the loading flag first so setContentShown(true) is no longer blocked; showing
            // is skipped once the fragment is detached.
            isHeaderLoading = false;
            FragmentActivity activity = getActivity();
            if (activity != null) {
                setContentShown(true);
            }
        }
    }
}
