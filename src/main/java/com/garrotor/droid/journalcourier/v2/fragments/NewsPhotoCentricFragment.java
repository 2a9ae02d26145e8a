/*
 * Shows a news listing as rows of photo cells in a pull-to-refresh ListView, either as a thumbnail
 * gallery or as a standard grid with an optional wide feature row at the top. onVCreateView picks
 * the mode, computes every pixel size once from the screen width and builds the list; the first
 * data or failure callback then attaches NewsAdapter. The adapter's notifyDataSetChanged regroups
 * contentItems into RowItem rows of one to four cells, and getView builds each row, reusing cell
 * children whose holder type still matches. Cells report taps by their index in contentItems, and
 * binding the loading row requests more data.
 */
package com.garrotor.droid.journalcourier.v2.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.capi.MediaItem;
import com.garrotor.capi.UserPreferences;
import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.common.Logger;
import com.garrotor.droid.journalcourier.common.RefreshableFrameLayout;
import com.garrotor.droid.journalcourier.common.RowItem;
import com.garrotor.droid.journalcourier.common.StaticTextView;
import com.garrotor.droid.journalcourier.data.ImageLoader;
import com.garrotor.droid.journalcourier.managers.SettingsManager;
import com.garrotor.droid.journalcourier.v2.NavigationActivity;
import com.garrotor.droid.journalcourier.v2.VerveApplication;
import com.garrotor.droid.journalcourier.v2.VerveUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Photo centric mode listing view.
 */
public class NewsPhotoCentricFragment extends NewsFragment {
    
    // when showAsGallery == true, items are shown as a thumbnail grid
    private boolean showAsGallery = false;
    /**
     * Allows a wide feature row at the top of the list. onVCreateView sets it from the
     * enable_feature_layout preference and forces it off for galleries, saved news, saved videos
     * and search. notifyDataSetChanged reads it only when building the row at index 0.
     */
    private boolean showFeatureCell = true;

    // UI
	private NewsAdapter newsAdapter;
	/**
	 * The same view object as contentContainer, kept here with its RefreshableFrameLayout type so
	 * pull-to-refresh calls and top offsets can be applied without casting again.
	 */
	private RefreshableFrameLayout listContainer;
	/**
	 * Hosts the rows built by NewsAdapter. The adapter is attached only in onDataReceived or
	 * onDataFailed, so the list has no adapter between view creation and the first data callback.
	 */
	private ListView newsList;
	
	// screen real estate computations
	private int grid1FeatureImgWidth;
	/**
	 * With the width above, the size of the full-width feature image: the screen width and a 16:9
	 * height derived from it in calcGridCellImageSize.
	 */
	private int grid1FeatureImgHeight;
	
	/**
	 * Image size of each cell in the two-cell feature row used on landscape tablets: half of the
	 * screen width less three spacings, with a 16:9 height.
	 */
	private int grid2FeatureImgWidth;
    private int grid2FeatureImgHeight;
    /**
     * Whole-cell size for that two-cell feature row. On tablets the height is measured from a
     * sample cell that includes its text; in the other modes it equals the image height.
     */
    private int grid2FeatureWidth;
    private int grid2FeatureHeight;
	
	/**
	 * Cells per grid row. After calcGridCellImageSize it is always 2, 3 or 4, and
	 * notifyDataSetChanged has a grouping branch for each of these three values only.
	 */
	private int gridNumOfColumns;
	/**
	 * Side padding of every multi-cell row: one spacing on each side in gallery and tablet modes,
	 * zero on phones in standard mode, where cells reach the screen edges.
	 */
	private int gridPaddingLeft;
    private int gridPaddingRight;
    /**
     * Gap between neighbouring cells and the top padding of every multi-cell row, 9 dp in pixels;
     * in gallery mode it is also the height of the list footer.
     */
    private int gridSpacing;
	
	/**
	 * Image size inside a regular grid cell. Its aspect ratio depends on the mode: 16:9 for
	 * landscape gallery and tablet cells, 4:3 for portrait gallery and phone cells.
	 */
	private int gridCellImgWidth;
	private int gridCellImgHeight;
	/**
	 * Whole size of a regular grid cell, image plus text. Gallery and tablet modes measure the
	 * height from a sample cell; on phones in standard mode it equals the image size.
	 */
	private int gridCellWidth;
	private int gridCellHeight;	
	
	/**
	 * Builds the listing view. showAsGallery and showFeatureCell are set first, then the adapter
	 * is created, and only then are sizes computed, because calcGridCellImageSize reads
	 * showAsGallery and measures sample cells through newsAdapter. Sizes are computed only here,
	 * so a new screen width takes effect only when the view is created again.
	 */
	@Override
	public View onVCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    // Runs before anything else in this method; the block flags read below, such as
	    // isPhotoGalleryBlock, isSavedNews and isSearchBlock, are fields of the parent class.
	    super.onVCreateView(inflater, container, savedInstanceState);
	    UserPreferences uprefs = VerveApplication.getInstance().getCAPI().getUserPreferences();	    
	    // When this setting is on, video galleries and saved videos use the standard grid instead
	    // of the thumbnail gallery; photo galleries stay in gallery mode whatever its value.
	    boolean isVideoGalleryAsEditorial = VerveUtils.isVideoGalleryAsEditorialEnabledCPROV();
	    boolean featureLayoutEnabled = uprefs.getBoolean("enable_feature_layout", true);

	    // Photo Galleries and Video Galleries are always shown in Gallery mode (video galleries can be overridden in CPROV via "Video Gallery as Editorial" setting)
	    showAsGallery = (isPhotoGalleryBlock) || ((isVideoGalleryBlock || isSavedVideos) && (!isVideoGalleryAsEditorial)); 
	    
	    // Feature cell is enabled by the user preference, with exception for Gallery, Saved News, Saved Videos and Search
	    showFeatureCell = featureLayoutEnabled && (!showAsGallery) && (!isSavedNews) && (!isSavedVideos) && (!isSearchBlock);
	    
	    // create adapter
		newsAdapter = new NewsAdapter();
		
		// calculate cell image sizes (once at the moment of the view creation)
        calcGridCellImageSize();
		
        // build the view
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.news_list_screen, null);
        progressContainer = root.findViewById(R.id.progressContainer);
        // progressContainer and contentContainer are parent fields; contentContainer is then cast
        // and stored as listContainer, so both names refer to the same layout.
        contentContainer = root.findViewById(R.id.listContainer);
        listContainer = (RefreshableFrameLayout) contentContainer;
        newsList = (ListView) root.findViewById(R.id.listNews);
        // Rows create their own spacing through top padding and child alignment, so the list's
        // dividers are turned off to avoid doubling the gaps.
        newsList.setDividerHeight(0);
        // Every row pads only its top by one spacing, so in gallery mode an empty footer one
        // spacing tall adds the matching gap below the last row, along with the gallery background
        // colour.
        if (showAsGallery) {
            newsList.setBackgroundResource(R.color.appv2_gallery_list_background);
            View view = new View(getActivity());
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, gridSpacing);
            view.setLayoutParams(params);
            newsList.addFooterView(view);
        }
        listContainer.setScrollableView(newsList);
        // A pull calls refreshData with true and, unless the content is highlighted, also asks the
        // host to refresh its breaking news bar; the cast requires the host activity to be a
        // NavigationActivity.
        listContainer.setOnRefreshListener(new RefreshableFrameLayout.OnRefreshListener() {
            public void onRefresh() {
                refreshData(true);
                if (!isHighlightedContent) {
                    ((NavigationActivity)getActivity()).refreshBreakingNewsBar();
                }
            }
        });        
        // Saved news, saved videos and search results cannot be refreshed by pulling;
        // onNetworkStatusChanged excludes the same three cases from its automatic refresh.
        boolean isPullToRefreshEnabled = !isSavedNews && !isSavedVideos && !isSearchBlock;
        listContainer.setPullToRefreshEnabled( isPullToRefreshEnabled );
        TextView emptyView = (TextView) root.findViewById(R.id.listEmpty);
        // The empty text view is shown by the ListView while it has no adapter or the adapter
        // reports no rows, which covers the time before the first data callback.
        newsList.setEmptyView(emptyView);
        
        // suspend loading of thumb images on ListView scrolling 
        ImageLoader.getInstance(getActivity()).suspendOnScroll(newsList);
        
        // Applies the inherited scroll offset now that listContainer and newsList exist;
        // setOffsets does nothing while either of them is still null.
        setOffsets(scrollableOffset);
        
		return root;
	}
	
    /**
     * Attaches the adapter on whichever data callback comes first, failure included, so the list
     * is not left without one, and ends a running pull-to-refresh. Unlike onDataReceived it shows
     * no message.
     */
    @Override
    protected void onDataFailed() {
        if (newsList.getAdapter() == null) {
            newsList.setAdapter(newsAdapter);
        }
        if (listContainer.isRefreshing()) {
            listContainer.onRefreshComplete();
        }
    }
    @Override
    protected void onDataReceived() {
        // Same lazy attachment as in onDataFailed; setting it only when missing keeps the scroll
        // position of an already attached list.
        if (newsList.getAdapter() == null) {
            newsList.setAdapter(newsAdapter);
        }
        // The toast appears only when a refresh state was showing, for example after a pull or
        // after onNetworkStatusChanged called setRefreshing; background loads finish silently.
        if (listContainer.isRefreshing()) {
            listContainer.onRefreshComplete();
            String msg;
            // Connectivity is checked when the toast is built, so a refresh that ends while
            // offline reports no connection instead of the inherited lastUpdate time.
            if (VerveUtils.checkForNetworkConnectivity(getActivity())) {
                msg = getString(R.string.ptr_up_to_date_as_of_, lastUpdate.toLocaleString());
            }
            else {
                msg = getString(R.string.ptr_no_connection);
            }
            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
        }
    }
	
    /**
     * Reports the page view with the PHOTO layout mode. The visible breaking news block is
     * attached only when the content is not highlighted, the same condition the pull listener uses
     * before refreshing that bar.
     */
    @Override
    protected void reportPageView() {
        DisplayBlock featuredDisplayBlock = (isHighlightedContent) ? (null) : ((NavigationActivity)getActivity()).getVisibleBreakingNewsBarDisplayBlock();
        VerveApplication.getInstance().getCAPI().reportPageView(displayBlock, null, false,
                featuredDisplayBlock, SettingsManager.CategoryLayoutMode.PHOTO);
    }

    /**
     * Goes through the adapter's own notifyDataSetChanged, so every refresh regroups contentItems
     * into rows before the list redraws.
     */
    @Override
	public void refreshView() {	    
		newsAdapter.notifyDataSetChanged();
	}
    
    /**
     * Hands the ListView itself, not the pull-to-refresh container around it, to whoever handles
     * touch interaction.
     */
    @Override
    public View getViewForTouchInteraction() {
        return newsList;
    }
    
    /**
     * Refreshes only when the network becomes available for refreshable content and lastUpdate is
     * at least 300000 ms, five minutes, old. For example, content updated four minutes earlier
     * only logs. A visible list also enters the refresh state, which later makes onDataReceived
     * show its toast; a hidden list refreshes with false and no indicator.
     */
    @Override
    public void onNetworkStatusChanged(boolean networkAvailable) {
        if (networkAvailable && !isSavedNews && !isSavedVideos && !isSearchBlock) {
            // A lost network, or saved and search content, never triggers anything in this method.
            Date dateNow = new Date();
            // refresh only if the content is at least 5 minutes old
            if (dateNow.getTime() - lastUpdate.getTime() >= 300000L) {
                if (newsList.getVisibility() == View.VISIBLE) { // content is visible, show message and refresh data
                    listContainer.setRefreshing();
                    refreshData(true);
                } else { // content invisible, refresh data
                    refreshData(false);
                }
                Logger.logDebug("Network status changed - refresh data.");
            } else {
                Logger.logDebug("Network status changed - content is up-to-date - no need to refresh data.");
            }
        }
    }

	/**
	 * Moves list content down by offsetY pixels through top padding and passes the same offset to
	 * the container, so the first row starts below that area. A positive offset turns overscroll
	 * off, zero turns it back on.
	 */
	@Override
	public void setOffsets(int offsetY) {
	    if ((listContainer != null) && (newsList != null)) {
	        newsList.setPadding(newsList.getPaddingLeft(), offsetY, newsList.getPaddingRight(), newsList.getPaddingBottom());
	        listContainer.setViewTopOffset(offsetY);
	        listContainer.invalidate();
	        // Both orientation flags are inherited. When they differ the list jumps back to row 0
	        // placed at offsetY, so the user's previous scroll position is not kept in that case.
	        if ( isOrientationNowPortrait != isOrientationPreviousPortrait ) {
	            // after orientation change we need to provide a correct headersOffset
                newsList.setSelectionFromTop(0, offsetY);
            }
            if (offsetY > 0 ) {
                newsList.setOverScrollMode(View.OVER_SCROLL_NEVER);
            } else {
                newsList.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
            }
	    }
	}
	
	/**
	 * Derives every size field from the screen width and the 9 dp spacing. It must run after
	 * showAsGallery is set and newsAdapter exists, because gallery and tablet modes measure
	 * throwaway cells built by the adapter. Integer casts truncate heights, while Math.ceil rounds
	 * column widths up.
	 */
	private void calcGridCellImageSize() {
	    int screenWidth = VerveUtils.getScreenWidth(getActivity());
        grid1FeatureImgWidth = screenWidth;
        // Worked example: a screen width of 1080 gives a feature image of 1080 by 607, since 1080
        // / 16 * 9 = 607.5 and the cast truncates.
        grid1FeatureImgHeight = (int) ((double) grid1FeatureImgWidth / 16 * 9);
	    gridSpacing = VerveUtils.pixFromDip(9, getActivity()); // 9 dp converted to pixels
        // The subtraction is integer arithmetic and only the halving is done in double. With width
        // 1080 and a spacing of 27 px: ceil((1080 - 81) / 2.0) = ceil(499.5) = 500, and the 16:9
        // height becomes 281.
        grid2FeatureImgWidth = (int) Math.ceil((screenWidth - 3 * gridSpacing) / 2.0d);
        grid2FeatureImgHeight = (int) ((double) grid2FeatureImgWidth / 16 * 9);
        if (showAsGallery) { // Landscape and Portrait LR: gallery mode (# of columns: Portrait = 3, Landscape = 4)
            gridNumOfColumns = (isLandscape) ? (4) : (3);
            gridPaddingLeft = gridPaddingRight = gridSpacing;
            // Columns plus one spacings are removed: one on each outer side and one between each
            // pair. Portrait gallery, width 1080, spacing 27: ceil((1080 - 4 * 27) / 3.0) = 324.
            gridCellImgWidth = (int) Math.ceil((screenWidth - (gridNumOfColumns + 1) * gridSpacing) / (double)gridNumOfColumns);
            // Landscape thumbnails are 16:9 and portrait ones 4:3; a 324 px wide portrait
            // thumbnail gets 324 / 4 * 3 = 243.
            gridCellImgHeight = (isLandscape) ? ((int)((double)gridCellImgWidth / 16 * 9)) : ((int)((double)gridCellImgWidth / 4 * 3));
            grid2FeatureWidth = grid2FeatureImgWidth;
            grid2FeatureHeight = grid2FeatureImgHeight;
            // The sample item is passed to getCellView with a null image URL and no convertView,
            // so a fresh cell of the current mode is inflated and no image download starts.
            ContentItem contentItem = new ContentItem();
            contentItem.setTitle("\n"); // placeholder item used to measure the cell height
            contentItem.setPubDate(new Date());
            View v = newsAdapter.getCellView(0, contentItem, null, gridCellImgWidth, gridCellImgHeight, null);
            v.setLayoutParams( new ViewGroup.LayoutParams(gridCellImgWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Measured at exactly the cell width with an unconstrained height, so
            // getMeasuredHeight returns the full height the cell asks for at that width, image and
            // text included.
            v.measure(View.MeasureSpec.makeMeasureSpec(gridCellImgWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            gridCellWidth = gridCellImgWidth;
            gridCellHeight = v.getMeasuredHeight();            
        } else if (isTablet) { // Tablet, Landscape and Portrait LR: standard mode (# of columns: Portrait = 2, Landscape = 4)
            gridNumOfColumns = (isLandscape) ? (4) : (2);
            gridPaddingLeft = gridPaddingRight = gridSpacing;
            // Landscape tablet, width 1920, spacing 27: ceil((1920 - 5 * 27) / 4.0) = ceil(446.25)
            // = 447, and the 16:9 height 447 / 16 * 9 = 251.4375 truncates to 251.
            gridCellImgWidth = (int) Math.ceil((screenWidth - (gridNumOfColumns + 1) * gridSpacing) / (double)gridNumOfColumns);
            gridCellImgHeight = (int)((double)gridCellImgWidth / 16 * 9);
            String longestText = "";
            // The loop runs one time fewer than the line limit, so a limit of 3 builds a title of
            // two line breaks, which occupies three lines.
            for (int i = 1; i < getResources().getInteger(R.integer.tablet_news_cell_photo_centric_title_maxLines); i++) {
                longestText += "\n";
            }
            ContentItem contentItem = new ContentItem();            
            contentItem.setTitle(longestText); // simulate the maximum number of title lines of news_cell_photo_centric
            contentItem.setPubDate(new Date());
            // Two sample cells are measured with that tall title: one at the two-cell feature
            // image width, giving the feature row height, and one at the grid width, giving the
            // height of regular rows.
            View v = newsAdapter.getCellView(0, contentItem, null, grid2FeatureImgWidth, grid2FeatureImgHeight, null);
            v.setLayoutParams( new ViewGroup.LayoutParams(grid2FeatureImgWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            v.measure(View.MeasureSpec.makeMeasureSpec(grid2FeatureImgWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            View v2 = newsAdapter.getCellView(0, contentItem, null, gridCellImgWidth, gridCellImgHeight, null);
            v2.setLayoutParams( new ViewGroup.LayoutParams(gridCellImgWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            v2.measure(View.MeasureSpec.makeMeasureSpec(gridCellImgWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            grid2FeatureWidth = grid2FeatureImgWidth;
            grid2FeatureHeight = v.getMeasuredHeight();
            gridCellWidth = gridCellImgWidth;
            gridCellHeight = v2.getMeasuredHeight(); 
        } else { // Phone, Landscape and Portrait LR: standard mode (# of columns: Portrait = 2, Landscape = 3)
            gridNumOfColumns = (isLandscape) ? (3) : (2);
            gridPaddingLeft = gridPaddingRight = 0;
            // Only the inner gaps are subtracted because phone rows have no side padding.
            // Portrait, width 1080, spacing 27: ceil((1080 - 27) / 2.0) = ceil(526.5) = 527, and
            // the 4:3 height is 395.
            gridCellImgWidth = (int) Math.ceil((screenWidth - (gridNumOfColumns - 1) * gridSpacing) / (double)gridNumOfColumns);
            gridCellImgHeight = (int)((double)gridCellImgWidth / 4 * 3);
            grid2FeatureWidth = grid2FeatureImgWidth;
            grid2FeatureHeight = grid2FeatureImgHeight;
            gridCellWidth = gridCellImgWidth;
            // Nothing is measured for phones in standard mode: the whole cell gets the image's
            // box, with no extra height set aside for text.
            gridCellHeight = gridCellImgHeight; 
        }	    
	}
    
    /**
     * Views of one inflated feature row, stored as the row's tag so a recycled row skips
     * findViewById. imgURL records the last requested image so rebinding the same item does not
     * reload it.
     */
    static class NewsViewFeatureHolder {
        public StaticTextView textNews;
        public TextView textNewsDate;
        public ImageView imgIcon;
        public ImageView imgVideoOverlay;
        public ImageView imgGalleryOverlay;
        public RelativeLayout badgePlaceholder;
        public String imgURL;
    }
    
    /**
     * The same fields for a standard photo cell. Its class is also what the row builders compare
     * when deciding whether an existing child view can stay in place.
     */
    static class NewsViewCellHolder {
        public StaticTextView textNews;
        public TextView textNewsDate;
        public ImageView imgIcon;
        public ImageView imgVideoOverlay;
        public ImageView imgGalleryOverlay;
        public RelativeLayout badgePlaceholder;
        public String imgURL;
    }

    /**
     * Views of a gallery thumbnail cell: caption, image and video overlay only. getCellThumbView
     * checks caption for null before writing to it.
     */
    static class NewsViewCellThumbHolder {
        public TextView caption;
        public ImageView imgIcon;
        public ImageView imgVideoOverlay;
        public String imgURL;
    }
    
    /**
     * Views of a text-only cell used when an item has no image URL; with no image fields, it keeps
     * no download state.
     */
    static class NewsViewCellNoImageHolder {
        public StaticTextView textNews;
        public StaticTextView textNewsTitle;
        public TextView textNewsDate;
        public RelativeLayout badgePlaceholder;
    }

    /**
     * Cell views currently placed in a two-cell row at child indexes 0 and 1; cell1 is null when
     * the row holds only one item.
     */
    static class News2CellsHolder {
        public View cell0;
        public View cell1;
    }

    /**
     * Cell views of a three-cell row by child index; trailing slots are null when the row holds
     * fewer items.
     */
    static class News3CellsHolder {
        public View cell0;
        public View cell1;
        public View cell2;
    }
    
    /**
     * Cell views of a four-cell row by child index; trailing slots are null when the row holds
     * fewer items.
     */
    static class News4CellsHolder {
        public View cell0;
        public View cell1;
        public View cell2;
        public View cell3;
    }
    
    /**
     * Adapter over rows rather than items: each RowItem groups the contentItems shown side by
     * side. getView's position is a row index, while every cell keeps its own contentItems index
     * for clicks.
     */
    class NewsAdapter extends BaseAdapter {
        
        /**
         * Rebuilt from scratch on every notifyDataSetChanged; the position stored in each RowItem
         * points back into contentItems.
         */
        private List<RowItem<ContentItem>> rowItems = new ArrayList<RowItem<ContentItem>>();
        
        /**
         * Groups contentItems into rows, then calls the BaseAdapter notification, so any change to
         * contentItems must come through here for the list to match. Each pass of the loop builds
         * one row and moves position past the items it took. Items whose external id is loadMore
         * or noMoreItems always get a row of their own.
         */
        public void notifyDataSetChanged() {
            rowItems.clear();
            Logger.logDebug("notifyDataSetChanged - generate rows for getView");
            int position = 0;
            while (position < contentItems.size()) {
                boolean isLoadMore = "loadMore".equals( contentItems.get(position).getExternalId() );
                boolean isNoMore = "noMoreItems".equals( contentItems.get(position).getExternalId() );
                if ((isLoadMore) || (isNoMore)) {
                    List<ContentItem> cellItems = new ArrayList<ContentItem>(1);
                    cellItems.add( contentItems.get(position) );
                    // Sentinel rows carry zero sizes, since getView shows a fixed info layout for
                    // them instead of cells.
                    rowItems.add(new RowItem<ContentItem>(
                            (isLoadMore)?(RowItem.RowType.ROW_WITH_LOADING_CELL):(RowItem.RowType.ROW_WITH_NO_ITEM_CELL),
                            cellItems, position, 0, 0, 0 ,0));
                    position += cellItems.size();
                    continue;
                } else if ((position == 0) && (showFeatureCell) && (!isLandscape)) {
                    // Portrait feature row: built only if the first item has a non-empty image URL
                    // at the full-width size; otherwise the item falls through to the grid
                    // grouping below. The row carries zero cell sizes and the full-width image
                    // size.
                    String imgUrl = getCellImageURL( contentItems.get(position), grid1FeatureImgWidth, grid1FeatureImgHeight);
                    if ((imgUrl != null) && (imgUrl.length() > 0)) {
                        List<ContentItem> cellItems = new ArrayList<ContentItem>(1);
                        cellItems.add( contentItems.get(position) );
                        rowItems.add(new RowItem<ContentItem>(RowItem.RowType.ROW_WITH_FEATURE_CELL, cellItems, position, 0, 0, grid1FeatureImgWidth, grid1FeatureImgHeight));
                        position += cellItems.size();
                        continue;
                    }
                } else if ((position == 0) && (showFeatureCell) && (isLandscape) && (isTablet)) {
                    String imgUrl = getCellImageURL( contentItems.get(position), grid2FeatureImgWidth, grid2FeatureImgHeight);
                    // noitem is a non-empty marker that passes the check below when there is no
                    // usable second item. For example, a first item with an image followed by
                    // loadMore still gets a one-cell feature row, while a second real item without
                    // an image sends both items to the four-column grid.
                    String imgUrl2 = "noitem";
                    if (position + 1 < contentItems.size()) {
                        boolean isLoadMore2 = "loadMore".equals( contentItems.get(position + 1).getExternalId() );
                        boolean isNoMore2 = "noMoreItems".equals( contentItems.get(position + 1).getExternalId() );
                        if ((!isLoadMore2) && (!isNoMore2)) {
                            imgUrl2 = getCellImageURL( contentItems.get(position + 1), grid2FeatureImgWidth, grid2FeatureImgHeight);
                        }
                    }
                    if ((imgUrl != null) && (imgUrl.length() > 0)
                            && (imgUrl2 != null) && (imgUrl2.length() > 0)) {
                        List<ContentItem> cellItems = new ArrayList<ContentItem>(2);
                        cellItems.add( contentItems.get(position) );
                        if (position + 1 < contentItems.size()) {
                            boolean isLoadMore2 = "loadMore".equals( contentItems.get(position + 1).getExternalId() );
                            boolean isNoMore2 = "noMoreItems".equals( contentItems.get(position + 1).getExternalId() );
                            if ((!isLoadMore2) && (!isNoMore2)) {
                                cellItems.add( contentItems.get(position + 1) );
                            }
                        }
                        // Typed as ROW_WITH_2_CELLS, so get2CellsView draws it, only with the
                        // larger two-cell feature sizes instead of the grid sizes.
                        rowItems.add(new RowItem<ContentItem>(RowItem.RowType.ROW_WITH_2_CELLS, cellItems, position, grid2FeatureWidth, grid2FeatureHeight, grid2FeatureImgWidth, grid2FeatureImgHeight));
                        position += cellItems.size();
                        continue;
                    }
                }
                
                // Grid grouping: up to gridNumOfColumns items are taken starting at position, each
                // later slot skipped when it holds a sentinel. Example with 3 columns and items A,
                // B, loadMore: A and B form one row, position advances by 2 to loadMore, which
                // then gets its own loading row.
                if (gridNumOfColumns == 2) {
                    List<ContentItem> cellItems = new ArrayList<ContentItem>(2);
                    cellItems.add( contentItems.get(position) );
                    if (position + 1 < contentItems.size()) {
                        boolean isLoadMore2 = "loadMore".equals( contentItems.get(position + 1).getExternalId() );
                        boolean isNoMore2 = "noMoreItems".equals( contentItems.get(position + 1).getExternalId() );
                        if ((!isLoadMore2) && (!isNoMore2)) {
                            cellItems.add( contentItems.get(position + 1) );
                        }
                    }
                    rowItems.add(new RowItem<ContentItem>(RowItem.RowType.ROW_WITH_2_CELLS, cellItems, position, gridCellWidth, gridCellHeight, gridCellImgWidth, gridCellImgHeight));
                    position += cellItems.size();
                } else if (gridNumOfColumns == 3) {
                    List<ContentItem> cellItems = new ArrayList<ContentItem>(3);
                    cellItems.add( contentItems.get(position) );
                    if (position + 1 < contentItems.size()) {
                        boolean isLoadMore2 = "loadMore".equals( contentItems.get(position + 1).getExternalId() );
                        boolean isNoMore2 = "noMoreItems".equals( contentItems.get(position + 1).getExternalId() );
                        if ((!isLoadMore2) && (!isNoMore2)) {
                            cellItems.add( contentItems.get(position + 1) );
                        }
                    }
                    if (position + 2 < contentItems.size()) {
                        boolean isLoadMore2 = "loadMore".equals( contentItems.get(position + 2).getExternalId() );
                        boolean isNoMore2 = "noMoreItems".equals( contentItems.get(position + 2).getExternalId() );
                        if ((!isLoadMore2) && (!isNoMore2)) {
                            cellItems.add( contentItems.get(position + 2) );
                        }
                    }
                    rowItems.add(new RowItem<ContentItem>(RowItem.RowType.ROW_WITH_3_CELLS, cellItems, position, gridCellWidth, gridCellHeight, gridCellImgWidth, gridCellImgHeight));
                    position += cellItems.size();
                } else if (gridNumOfColumns == 4) {
                    List<ContentItem> cellItems = new ArrayList<ContentItem>(4);
                    cellItems.add( contentItems.get(position) );
                    if (position + 1 < contentItems.size()) {
                        boolean isLoadMore2 = "loadMore".equals( contentItems.get(position + 1).getExternalId() );
                        boolean isNoMore2 = "noMoreItems".equals( contentItems.get(position + 1).getExternalId() );
                        if ((!isLoadMore2) && (!isNoMore2)) {
                            cellItems.add( contentItems.get(position + 1) );
                        }
                    }
                    if (position + 2 < contentItems.size()) {
                        boolean isLoadMore2 = "loadMore".equals( contentItems.get(position + 2).getExternalId() );
                        boolean isNoMore2 = "noMoreItems".equals( contentItems.get(position + 2).getExternalId() );
                        if ((!isLoadMore2) && (!isNoMore2)) {
                            cellItems.add( contentItems.get(position + 2) );
                        }
                    }
                    if (position + 3 < contentItems.size()) {
                        boolean isLoadMore2 = "loadMore".equals( contentItems.get(position + 3).getExternalId() );
                        boolean isNoMore2 = "noMoreItems".equals( contentItems.get(position + 3).getExternalId() );
                        if ((!isLoadMore2) && (!isNoMore2)) {
                            cellItems.add( contentItems.get(position + 3) );
                        }
                    }
                    rowItems.add(new RowItem<ContentItem>(RowItem.RowType.ROW_WITH_4_CELLS, cellItems, position, gridCellWidth, gridCellHeight, gridCellImgWidth, gridCellImgHeight));
                    position += cellItems.size();
                } 
            }            
            // The BaseAdapter notification runs last so the list reads counts and views from the
            // finished rowItems.
            super.notifyDataSetChanged();
        }

        /**
         * Counts rows, not items: three columns over seven items plus loadMore give three grid
         * rows of 3, 3 and 1 and one loading row, four in all.
         */
        @Override
        public int getCount() {
            return rowItems.size();
        }

        @Override
        public Object getItem(int position) {
            return rowItems.get(position);
        }

        /**
         * The row index doubles as the id, so ids change whenever rows are regrouped.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }
        /**
         * No row is selectable as a whole; taps are handled by listeners on each cell view, so a
         * row of several cells never acts as a single item.
         */
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }
        /**
         * Same rule per row: every position is disabled, including the info rows.
         */
        @Override
        public boolean isEnabled(int position) {
            return false;
        }
        
        /**
         * Returns null for a null item or an item without thumbnail media, and callers treat null
         * or empty as no image. The last argument to getThumbUrl is true, the same value the
         * feature cell passes for its cropped images.
         */
        private String getCellImageURL(ContentItem contentItem, int width, int height) {
            String imgURL = null;
            if (contentItem != null) {
                MediaItem mi = VerveUtils.getMediaItemWithThumbUrl(contentItem);
                if (mi != null) {
                    imgURL = VerveUtils.getThumbUrl(mi, width, height, true);
                }
            }
            return imgURL;
        }
        
        /**
         * Dispatches by row type. Grid and feature rows reuse convertView when its tag fits their
         * holder; info rows inflate a fresh pattern_info_view each time, and an unknown type
         * yields an empty View.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = null;
            RowItem<ContentItem> rowItem = rowItems.get(position);
            switch (rowItem.getRowType()) {
            case ROW_WITH_FEATURE_CELL:
                v = getFeatureCellView(rowItem.getCellPosAt(0), rowItem.getCellAt(0), convertView);
                break;
            case ROW_WITH_2_CELLS:
                v = get2CellsView(position, rowItem, convertView);
                break;
            case ROW_WITH_3_CELLS:
                v = get3CellsView(position, rowItem, convertView);
                break;
            case ROW_WITH_4_CELLS:
                v = get4CellsView(position, rowItem, convertView);
                break;
            case ROW_WITH_LOADING_CELL:
                // loadMoreData runs each time the loading row is bound, which happens when that
                // row scrolls into view; the loading view itself is rebuilt every time.
                loadMoreData();
                v = getActivity().getLayoutInflater().inflate(R.layout.pattern_info_view, null);
                break;
            case ROW_WITH_NO_ITEM_CELL:
                v = getActivity().getLayoutInflater().inflate(R.layout.pattern_info_view, null);
                TextView infoText = (TextView) v.findViewById(R.id.infoText);
                infoText.setText(R.string.info_view_no_more_items);
                break;
            default:
                v = new View(getActivity());
                break;
            }
            return v;
        }

        // row with two cells
        public View get2CellsView(int position, RowItem<ContentItem> rowItem, View convertView) {
            // A missing second slot must report a position of zero or less: a real second cell
            // follows another item, so its index is at least 1, and cellPosition1 > 0 below is
            // what marks the slot as present.
            int cellPosition0 = rowItem.getCellPosAt(0);
            int cellPosition1 = rowItem.getCellPosAt(1);
            ContentItem contentItem0 = rowItem.getCellAt(0);
            ContentItem contentItem1 = rowItem.getCellAt(1);
            
            Logger.logDebug("getView - row:" + position + " - pos0:" + cellPosition0 + " & pos1:" + cellPosition1);
            
            // Image and cell sizes come from the row, so this method draws both the tablet feature
            // row and regular two-column rows.
            int imgWidth = rowItem.getImgWidth();
            int imgHeight = rowItem.getImgHeight();
            int cellWidth = rowItem.getCellWidth();
            int cellHeight =  rowItem.getCellHeight();
            
            // These URLs also decide the cell kind: a non-empty URL picks the photo cell, anything
            // else the text-only cell.
            String cellImageUrl0 = getCellImageURL(contentItem0, imgWidth, imgHeight);
            String cellImageUrl1 = getCellImageURL(contentItem1, imgWidth, imgHeight);
            
            boolean imageExist0 =  ((cellImageUrl0 != null) && (cellImageUrl0.length() > 0));
            boolean imageExist1 =  ((cellImageUrl1 != null) && (cellImageUrl1.length() > 0));
            
            if ((isTablet) && (!imageExist0) && (!imageExist1)) {
                // for the whole line without image on tablet we have different height
                cellHeight = getResources().getDimensionPixelSize(R.dimen.tablet_news_cell_no_photo_row_height);
            }
            
            // Recycling path: the old row is reused only when this method built it, and each cell
            // is rebound by passing its previous view so the cell builders can reuse that view
            // too.
            if ((convertView != null) && (convertView.getTag() instanceof News2CellsHolder)) {
                News2CellsHolder holder = (News2CellsHolder) convertView.getTag();
                // getCellView and getCellNoImageView inflate a new view when the old one's tag is
                // of another holder class, so the row must check below whether child 0 is still
                // the same view.
                holder.cell0 = (imageExist0) ? getCellView(cellPosition0, contentItem0, cellImageUrl0, imgWidth, imgHeight, holder.cell0) : getCellNoImageView(cellPosition0, contentItem0, holder.cell0);
                holder.cell1 = (cellPosition1 > 0) ? ((imageExist1) ? getCellView(cellPosition1, contentItem1, cellImageUrl1, imgWidth, imgHeight, holder.cell1) : getCellNoImageView(cellPosition1, contentItem1, holder.cell1)) : (null);
                convertView.setTag(holder);
                // A different tag class means a new cell view was inflated, so it replaces the old
                // child at index 0. Size and alignment are set in both branches because this row's
                // sizes may differ from its previous binding.
                if ( ((RelativeLayout)convertView).getChildAt(0).getTag().getClass() != holder.cell0.getTag().getClass() ) {
                    ((RelativeLayout)convertView).removeViewAt(0);
                    ((RelativeLayout)convertView).addView(holder.cell0, 0);
                    ((RelativeLayout.LayoutParams)holder.cell0.getLayoutParams()).width = cellWidth;
                    ((RelativeLayout.LayoutParams)holder.cell0.getLayoutParams()).height = cellHeight;
                    ((RelativeLayout.LayoutParams)holder.cell0.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    Logger.logDebug("getView - cell0 replaced");
                } else {
                    ((RelativeLayout.LayoutParams)holder.cell0.getLayoutParams()).width = cellWidth;
                    ((RelativeLayout.LayoutParams)holder.cell0.getLayoutParams()).height = cellHeight;
                    ((RelativeLayout.LayoutParams)holder.cell0.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    Logger.logDebug("getView - cell0 recycled");
                }
                // When the new row holds one item, the old second child is removed so child
                // indexes keep matching the slots.
                if (((RelativeLayout)convertView).getChildCount() == 2 && holder.cell1 == null) {
                    ((RelativeLayout)convertView).removeViewAt(1);
                    Logger.logDebug("getView - cell1 removed");
                }
                if (holder.cell1 != null) {
                    if (((RelativeLayout)convertView).getChildCount() == 2) {
                        // Slot 1 exists in both old and new row; the same tag-class test decides
                        // between replacing the child and keeping it.
                        if ( ((RelativeLayout)convertView).getChildAt(1).getTag().getClass() != holder.cell1.getTag().getClass() ) {
                            ((RelativeLayout)convertView).removeViewAt(1);
                            ((RelativeLayout)convertView).addView(holder.cell1, 1);
                            ((RelativeLayout.LayoutParams)holder.cell1.getLayoutParams()).width = cellWidth;
                            ((RelativeLayout.LayoutParams)holder.cell1.getLayoutParams()).height = cellHeight;
                            ((RelativeLayout.LayoutParams)holder.cell1.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            Logger.logDebug("getView - cell1 replaced");
                        } else {
                            ((RelativeLayout.LayoutParams)holder.cell1.getLayoutParams()).width = cellWidth;
                            ((RelativeLayout.LayoutParams)holder.cell1.getLayoutParams()).height = cellHeight;
                            ((RelativeLayout.LayoutParams)holder.cell1.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            Logger.logDebug("getView - cell1 recycled");
                        }
                    } else {
                        ((RelativeLayout)convertView).addView(holder.cell1, 1);
                        ((RelativeLayout.LayoutParams)holder.cell1.getLayoutParams()).width = cellWidth;
                        ((RelativeLayout.LayoutParams)holder.cell1.getLayoutParams()).height = cellHeight;
                        ((RelativeLayout.LayoutParams)holder.cell1.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        Logger.logDebug("getView - cell1 added");
                    }
                }
            } else {
                // New row: a RelativeLayout padded by one spacing on top and by gridPadding at the
                // sides. Cell 0 is pinned left and cell 1 right, so the width left between them
                // forms the gap.
                News2CellsHolder holder = new News2CellsHolder();
                holder.cell0 = (imageExist0) ? getCellView(cellPosition0, contentItem0, cellImageUrl0, imgWidth, imgHeight, null) : getCellNoImageView(cellPosition0, contentItem0, null);
                holder.cell1 = (cellPosition1 > 0) ? ((imageExist1) ? getCellView(cellPosition1, contentItem1, cellImageUrl1, imgWidth, imgHeight, null) : getCellNoImageView(cellPosition1, contentItem1, null)) : (null);
                convertView = new RelativeLayout(getActivity());
                convertView.setPadding(gridPaddingLeft, gridSpacing, gridPaddingRight, 0);
                convertView.setTag(holder);
                ((RelativeLayout)convertView).addView(holder.cell0, 0);
                ((RelativeLayout.LayoutParams)holder.cell0.getLayoutParams()).width = cellWidth;
                ((RelativeLayout.LayoutParams)holder.cell0.getLayoutParams()).height = cellHeight;
                ((RelativeLayout.LayoutParams)holder.cell0.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                Logger.logDebug("getView - cell0 added");
                if (holder.cell1 != null) {
                    ((RelativeLayout)convertView).addView(holder.cell1, 1);
                    ((RelativeLayout.LayoutParams)holder.cell1.getLayoutParams()).width = cellWidth;
                    ((RelativeLayout.LayoutParams)holder.cell1.getLayoutParams()).height = cellHeight;
                    ((RelativeLayout.LayoutParams)holder.cell1.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    Logger.logDebug("getView - cell1 added");
                }
            }
            return convertView;
        }

        // row with three cells
        public View get3CellsView(int position, RowItem<ContentItem> rowItem, View convertView) {
            // Same scheme as get2CellsView for three slots, with cell 1 centered horizontally
            // between a left-aligned and a right-aligned cell.
            int cellPosition0 = rowItem.getCellPosAt(0);
            int cellPosition1 = rowItem.getCellPosAt(1);
            int cellPosition2 = rowItem.getCellPosAt(2);
            ContentItem contentItem0 = rowItem.getCellAt(0);
            ContentItem contentItem1 = rowItem.getCellAt(1);
            ContentItem contentItem2 = rowItem.getCellAt(2);
            
            Logger.logDebug("getView - row:" + position + " - pos0:" + cellPosition0 + " & pos1:" + cellPosition1 + " & pos2:" + cellPosition2);

            int imgWidth = rowItem.getImgWidth();
            int imgHeight = rowItem.getImgHeight();
            int cellWidth = rowItem.getCellWidth();
            int cellHeight =  rowItem.getCellHeight();
            
            String cellImageUrl0 = getCellImageURL(contentItem0, imgWidth, imgHeight);
            String cellImageUrl1 = getCellImageURL(contentItem1, imgWidth, imgHeight);
            String cellImageUrl2 = getCellImageURL(contentItem2, imgWidth, imgHeight);
            
            boolean imageExist0 =  ((cellImageUrl0 != null) && (cellImageUrl0.length() > 0));
            boolean imageExist1 =  ((cellImageUrl1 != null) && (cellImageUrl1.length() > 0));
            boolean imageExist2 =  ((cellImageUrl2 != null) && (cellImageUrl2.length() > 0));
            
            if ((isTablet) && (!imageExist0) && (!imageExist1) && (!imageExist2)) {
                // for the whole line without image on tablet we have different height
                cellHeight = getResources().getDimensionPixelSize(R.dimen.tablet_news_cell_no_photo_row_height);
            }            
            
            // Recycling path, reached only for rows built by this method, so the RelativeLayout
            // casts below hold.
            if ((convertView != null) && (convertView.getTag() instanceof News3CellsHolder)) {
                News3CellsHolder holder = (News3CellsHolder) convertView.getTag();
                holder.cell0 = (imageExist0) ? getCellView(cellPosition0, contentItem0, cellImageUrl0, imgWidth, imgHeight, holder.cell0) : getCellNoImageView(cellPosition0, contentItem0, holder.cell0);
                holder.cell1 = (cellPosition1 > 0) ? ((imageExist1) ? getCellView(cellPosition1, contentItem1, cellImageUrl1, imgWidth, imgHeight, holder.cell1) : getCellNoImageView(cellPosition1, contentItem1, holder.cell1)) : (null);
                holder.cell2 = (cellPosition2 > 0) ? ((imageExist2) ? getCellView(cellPosition2, contentItem2, cellImageUrl2, imgWidth, imgHeight, holder.cell2) : getCellNoImageView(cellPosition2, contentItem2, holder.cell2)) : (null);
                convertView.setTag(holder);
                if ( ((RelativeLayout)convertView).getChildAt(0).getTag().getClass() != holder.cell0.getTag().getClass() ) {
                    ((RelativeLayout)convertView).removeViewAt(0);
                    ((RelativeLayout)convertView).addView(holder.cell0, 0);
                    ((RelativeLayout.LayoutParams)holder.cell0.getLayoutParams()).width = cellWidth;
                    ((RelativeLayout.LayoutParams)holder.cell0.getLayoutParams()).height = cellHeight;
                    ((RelativeLayout.LayoutParams)holder.cell0.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    Logger.logDebug("getView - cell0 replaced");
                } else {
                    ((RelativeLayout.LayoutParams)holder.cell0.getLayoutParams()).width = cellWidth;
                    ((RelativeLayout.LayoutParams)holder.cell0.getLayoutParams()).height = cellHeight;
                    ((RelativeLayout.LayoutParams)holder.cell0.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    Logger.logDebug("getView - cell0 recycled");
                }
                // Surplus children are removed from the highest index down, so each count test
                // sees the result of the previous removal: a three-child row now holding one item
                // drops child 2, then child 1.
                if (((RelativeLayout)convertView).getChildCount() == 3 && holder.cell2 == null) {
                    ((RelativeLayout)convertView).removeViewAt(2);
                    Logger.logDebug("getView - cell2 removed");
                }
                if (((RelativeLayout)convertView).getChildCount() == 2 && holder.cell1 == null) {
                    ((RelativeLayout)convertView).removeViewAt(1);
                    Logger.logDebug("getView - cell1 removed");
                }
                if (holder.cell1 != null) {
                    // Two or more children means slot 1 is already there and can be compared;
                    // otherwise the new cell is appended at index 1.
                    if (((RelativeLayout)convertView).getChildCount() >= 2) {
                        if ( ((RelativeLayout)convertView).getChildAt(1).getTag().getClass() != holder.cell1.getTag().getClass() ) {
                            ((RelativeLayout)convertView).removeViewAt(1);
                            ((RelativeLayout)convertView).addView(holder.cell1, 1);
                            ((RelativeLayout.LayoutParams)holder.cell1.getLayoutParams()).width = cellWidth;
                            ((RelativeLayout.LayoutParams)holder.cell1.getLayoutParams()).height = cellHeight;
                            ((RelativeLayout.LayoutParams)holder.cell1.getLayoutParams()).addRule(RelativeLayout.CENTER_HORIZONTAL);
                            Logger.logDebug("getView - cell1 replaced");
                        } else {
                            ((RelativeLayout.LayoutParams)holder.cell1.getLayoutParams()).width = cellWidth;
                            ((RelativeLayout.LayoutParams)holder.cell1.getLayoutParams()).height = cellHeight;
                            ((RelativeLayout.LayoutParams)holder.cell1.getLayoutParams()).addRule(RelativeLayout.CENTER_HORIZONTAL);
                            Logger.logDebug("getView - cell1 recycled");
                        }
                    } else {
                        ((RelativeLayout)convertView).addView(holder.cell1, 1);
                        ((RelativeLayout.LayoutParams)holder.cell1.getLayoutParams()).width = cellWidth;
                        ((RelativeLayout.LayoutParams)holder.cell1.getLayoutParams()).height = cellHeight;
                        ((RelativeLayout.LayoutParams)holder.cell1.getLayoutParams()).addRule(RelativeLayout.CENTER_HORIZONTAL);
                        Logger.logDebug("getView - cell1 added");
                    }
                }
                if (holder.cell2 != null) {
                    // Slot 2 is compared only when all three children are present; otherwise the
                    // cell is appended at index 2.
                    if (((RelativeLayout)convertView).getChildCount() == 3) {
                        if ( ((RelativeLayout)convertView).getChildAt(2).getTag().getClass() != holder.cell2.getTag().getClass() ) {
                            ((RelativeLayout)convertView).removeViewAt(2);
                            ((RelativeLayout)convertView).addView(holder.cell2, 2);
                            ((RelativeLayout.LayoutParams)holder.cell2.getLayoutParams()).width = cellWidth;
                            ((RelativeLayout.LayoutParams)holder.cell2.getLayoutParams()).height = cellHeight;
                            ((RelativeLayout.LayoutParams)holder.cell2.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            Logger.logDebug("getView - cell2 replaced");
                        } else {
                            ((RelativeLayout.LayoutParams)holder.cell2.getLayoutParams()).width = cellWidth;
                            ((RelativeLayout.LayoutParams)holder.cell2.getLayoutParams()).height = cellHeight;
                            ((RelativeLayout.LayoutParams)holder.cell2.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            Logger.logDebug("getView - cell2 recycled");
                        }
                    } else {
                        ((RelativeLayout)convertView).addView(holder.cell2, 2);
                        ((RelativeLayout.LayoutParams)holder.cell2.getLayoutParams()).width = cellWidth;
                        ((RelativeLayout.LayoutParams)holder.cell2.getLayoutParams()).height = cellHeight;
                        ((RelativeLayout.LayoutParams)holder.cell2.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        Logger.logDebug("getView - cell2 added");
                    }
                }
            } else {
                // New row built from scratch; null cells are simply not added, so a short row has
                // fewer children.
                News3CellsHolder holder = new News3CellsHolder();
                holder.cell0 = (imageExist0) ? getCellView(cellPosition0, contentItem0, cellImageUrl0, imgWidth, imgHeight, null) : getCellNoImageView(cellPosition0, contentItem0, null);
                holder.cell1 = (cellPosition1 > 0) ? ((imageExist1) ? getCellView(cellPosition1, contentItem1, cellImageUrl1, imgWidth, imgHeight, null) : getCellNoImageView(cellPosition1, contentItem1, null)) : (null);
                holder.cell2 = (cellPosition2 > 0) ? ((imageExist2) ? getCellView(cellPosition2, contentItem2, cellImageUrl2, imgWidth, imgHeight, null) : getCellNoImageView(cellPosition2, contentItem2, null)) : (null);
                convertView = new RelativeLayout(getActivity());
                convertView.setPadding(gridPaddingLeft, gridSpacing, gridPaddingRight, 0);
                convertView.setTag(holder);
                ((RelativeLayout)convertView).addView(holder.cell0, 0);
                ((RelativeLayout.LayoutParams)holder.cell0.getLayoutParams()).width = cellWidth;
                ((RelativeLayout.LayoutParams)holder.cell0.getLayoutParams()).height = cellHeight;
                ((RelativeLayout.LayoutParams)holder.cell0.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                Logger.logDebug("getView - cell0 added");
                if (holder.cell1 != null) {
                    ((RelativeLayout)convertView).addView(holder.cell1, 1);
                    ((RelativeLayout.LayoutParams)holder.cell1.getLayoutParams()).width = cellWidth;
                    ((RelativeLayout.LayoutParams)holder.cell1.getLayoutParams()).height = cellHeight;
                    ((RelativeLayout.LayoutParams)holder.cell1.getLayoutParams()).addRule(RelativeLayout.CENTER_HORIZONTAL);
                    Logger.logDebug("getView - cell1 added");
                }
                if (holder.cell2 != null) {
                    ((RelativeLayout)convertView).addView(holder.cell2, 2);
                    ((RelativeLayout.LayoutParams)holder.cell2.getLayoutParams()).width = cellWidth;
                    ((RelativeLayout.LayoutParams)holder.cell2.getLayoutParams()).height = cellHeight;
                    ((RelativeLayout.LayoutParams)holder.cell2.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    Logger.logDebug("getView - cell2 added");
                }
            }
            return convertView;
        }

        // row with four cells
        public View get4CellsView(int position, RowItem<ContentItem> rowItem, View convertView) {
            // Four-slot rows use a LinearLayout instead of RelativeLayout: cells are laid out in
            // order, and every cell after the first gets a left margin of one spacing.
            int cellPosition0 = rowItem.getCellPosAt(0);
            int cellPosition1 = rowItem.getCellPosAt(1);
            int cellPosition2 = rowItem.getCellPosAt(2);
            int cellPosition3 = rowItem.getCellPosAt(3);
            ContentItem contentItem0 = rowItem.getCellAt(0);
            ContentItem contentItem1 = rowItem.getCellAt(1);
            ContentItem contentItem2 = rowItem.getCellAt(2);
            ContentItem contentItem3 = rowItem.getCellAt(3);
            
            Logger.logDebug("getView - row:" + position + " - pos0:" + cellPosition0 + " & pos1:" + cellPosition1 + " & pos2:" + cellPosition2 + " & pos3:" + cellPosition3);
            
            int imgWidth = rowItem.getImgWidth();
            int imgHeight = rowItem.getImgHeight();
            int cellWidth = rowItem.getCellWidth();
            int cellHeight =  rowItem.getCellHeight();
            
            String cellImageUrl0 = getCellImageURL(contentItem0, imgWidth, imgHeight);
            String cellImageUrl1 = getCellImageURL(contentItem1, imgWidth, imgHeight);
            String cellImageUrl2 = getCellImageURL(contentItem2, imgWidth, imgHeight);
            String cellImageUrl3 = getCellImageURL(contentItem3, imgWidth, imgHeight);
            
            boolean imageExist0 =  ((cellImageUrl0 != null) && (cellImageUrl0.length() > 0));
            boolean imageExist1 =  ((cellImageUrl1 != null) && (cellImageUrl1.length() > 0));
            boolean imageExist2 =  ((cellImageUrl2 != null) && (cellImageUrl2.length() > 0));
            boolean imageExist3 =  ((cellImageUrl3 != null) && (cellImageUrl3.length() > 0));
            
            if ((isTablet) && (!imageExist0) && (!imageExist1) && (!imageExist2) && (!imageExist3)) {
                // for the whole line without image on tablet we have different height
                cellHeight = getResources().getDimensionPixelSize(R.dimen.tablet_news_cell_no_photo_row_height);
            }
            
            // Recycling path as in the smaller rows; the LinearLayout casts hold because this
            // holder is only set as tag on rows built by this method.
            if ((convertView != null) && (convertView.getTag() instanceof News4CellsHolder)) {
                News4CellsHolder holder = (News4CellsHolder) convertView.getTag();
                holder.cell0 = (imageExist0) ? getCellView(cellPosition0, contentItem0, cellImageUrl0, imgWidth, imgHeight, holder.cell0) : getCellNoImageView(cellPosition0, contentItem0, holder.cell0);
                holder.cell1 = (cellPosition1 > 0) ? ((imageExist1) ? getCellView(cellPosition1, contentItem1, cellImageUrl1, imgWidth, imgHeight, holder.cell1) : getCellNoImageView(cellPosition1, contentItem1, holder.cell1)) : (null);
                holder.cell2 = (cellPosition2 > 0) ? ((imageExist2) ? getCellView(cellPosition2, contentItem2, cellImageUrl2, imgWidth, imgHeight, holder.cell2) : getCellNoImageView(cellPosition2, contentItem2, holder.cell2)) : (null);
                holder.cell3 = (cellPosition3 > 0) ? ((imageExist3) ? getCellView(cellPosition3, contentItem3, cellImageUrl3, imgWidth, imgHeight, holder.cell3) : getCellNoImageView(cellPosition3, contentItem3, holder.cell3)) : (null);
                convertView.setTag(holder);
                // A new first cell replaces child 0 with zero margins; later slots keep their
                // one-spacing left margin in every branch below.
                if ( ((LinearLayout)convertView).getChildAt(0).getTag().getClass() != holder.cell0.getTag().getClass() ) {
                    ((LinearLayout)convertView).removeViewAt(0);
                    ((LinearLayout)convertView).addView(holder.cell0, 0);
                    ((LinearLayout.LayoutParams)holder.cell0.getLayoutParams()).width = cellWidth;
                    ((LinearLayout.LayoutParams)holder.cell0.getLayoutParams()).height = cellHeight;
                    ((LinearLayout.LayoutParams)holder.cell0.getLayoutParams()).setMargins(0, 0, 0, 0);
                    Logger.logDebug("getView - cell0 replaced");
                } else {
                    ((LinearLayout.LayoutParams)holder.cell0.getLayoutParams()).width = cellWidth;
                    ((LinearLayout.LayoutParams)holder.cell0.getLayoutParams()).height = cellHeight;
                    ((LinearLayout.LayoutParams)holder.cell0.getLayoutParams()).setMargins(0, 0, 0, 0);
                    Logger.logDebug("getView - cell0 recycled");
                }
                // Removes surplus trailing children from index 3 downward, as get3CellsView does,
                // so the remaining count matches the filled slots.
                if (((LinearLayout)convertView).getChildCount() == 4 && holder.cell3 == null) {
                    ((LinearLayout)convertView).removeViewAt(3);
                    Logger.logDebug("getView - cell3 removed");
                }
                if (((LinearLayout)convertView).getChildCount() == 3 && holder.cell2 == null) {
                    ((LinearLayout)convertView).removeViewAt(2);
                    Logger.logDebug("getView - cell2 removed");
                }
                if (((LinearLayout)convertView).getChildCount() == 2 && holder.cell1 == null) {
                    ((LinearLayout)convertView).removeViewAt(1);
                    Logger.logDebug("getView - cell1 removed");
                }
                if (holder.cell1 != null) {
                    // At least two children means slot 1 can be compared in place; a row that had
                    // a single child gets the new cell appended at index 1.
                    if (((LinearLayout)convertView).getChildCount() >= 2) {
                        if ( ((LinearLayout)convertView).getChildAt(1).getTag().getClass() != holder.cell1.getTag().getClass() ) {
                            ((LinearLayout)convertView).removeViewAt(1);
                            ((LinearLayout)convertView).addView(holder.cell1, 1);
                            ((LinearLayout.LayoutParams)holder.cell1.getLayoutParams()).width = cellWidth;
                            ((LinearLayout.LayoutParams)holder.cell1.getLayoutParams()).height = cellHeight;
                            ((LinearLayout.LayoutParams)holder.cell1.getLayoutParams()).setMargins(gridSpacing, 0, 0, 0);
                            Logger.logDebug("getView - cell1 replaced");
                        } else {
                            ((LinearLayout.LayoutParams)holder.cell1.getLayoutParams()).width = cellWidth;
                            ((LinearLayout.LayoutParams)holder.cell1.getLayoutParams()).height = cellHeight;
                            ((LinearLayout.LayoutParams)holder.cell1.getLayoutParams()).setMargins(gridSpacing, 0, 0, 0);
                            Logger.logDebug("getView - cell1 recycled");
                        }
                    } else {
                        ((LinearLayout)convertView).addView(holder.cell1, 1);
                        ((LinearLayout.LayoutParams)holder.cell1.getLayoutParams()).width = cellWidth;
                        ((LinearLayout.LayoutParams)holder.cell1.getLayoutParams()).height = cellHeight;
                        ((LinearLayout.LayoutParams)holder.cell1.getLayoutParams()).setMargins(gridSpacing, 0, 0, 0);
                        Logger.logDebug("getView - cell1 added");
                    }
                }
                if (holder.cell2 != null) {
                    // Slot 2 is compared in place only when three or more children exist;
                    // otherwise it is appended at index 2.
                    if (((LinearLayout)convertView).getChildCount() >= 3) {
                        if ( ((LinearLayout)convertView).getChildAt(2).getTag().getClass() != holder.cell2.getTag().getClass() ) {
                            ((LinearLayout)convertView).removeViewAt(2);
                            ((LinearLayout)convertView).addView(holder.cell2, 2);
                            ((LinearLayout.LayoutParams)holder.cell2.getLayoutParams()).width = cellWidth;
                            ((LinearLayout.LayoutParams)holder.cell2.getLayoutParams()).height = cellHeight;
                            ((LinearLayout.LayoutParams)holder.cell2.getLayoutParams()).setMargins(gridSpacing, 0, 0, 0);
                            Logger.logDebug("getView - cell2 replaced");
                        } else {
                            ((LinearLayout.LayoutParams)holder.cell2.getLayoutParams()).width = cellWidth;
                            ((LinearLayout.LayoutParams)holder.cell2.getLayoutParams()).height = cellHeight;
                            ((LinearLayout.LayoutParams)holder.cell2.getLayoutParams()).setMargins(gridSpacing, 0, 0, 0);
                            Logger.logDebug("getView - cell2 recycled");
                        }
                    } else {
                        ((LinearLayout)convertView).addView(holder.cell2, 2);
                        ((LinearLayout.LayoutParams)holder.cell2.getLayoutParams()).width = cellWidth;
                        ((LinearLayout.LayoutParams)holder.cell2.getLayoutParams()).height = cellHeight;
                        ((LinearLayout.LayoutParams)holder.cell2.getLayoutParams()).setMargins(gridSpacing, 0, 0, 0);
                        Logger.logDebug("getView - cell2 added");
                    }
                }
                if (holder.cell3 != null) {
                    // Slot 3 is compared only in a row that already has four children.
                    if (((LinearLayout)convertView).getChildCount() == 4) {
                        if ( ((LinearLayout)convertView).getChildAt(3).getTag().getClass() != holder.cell3.getTag().getClass() ) {
                            ((LinearLayout)convertView).removeViewAt(3);
                            ((LinearLayout)convertView).addView(holder.cell3, 3);
                            ((LinearLayout.LayoutParams)holder.cell3.getLayoutParams()).width = cellWidth;
                            ((LinearLayout.LayoutParams)holder.cell3.getLayoutParams()).height = cellHeight;
                            ((LinearLayout.LayoutParams)holder.cell3.getLayoutParams()).setMargins( gridSpacing, 0, 0, 0);
                            Logger.logDebug("getView - cell3 replaced");
                        } else {
                            ((LinearLayout.LayoutParams)holder.cell3.getLayoutParams()).width = cellWidth;
                            ((LinearLayout.LayoutParams)holder.cell3.getLayoutParams()).height = cellHeight;
                            ((LinearLayout.LayoutParams)holder.cell3.getLayoutParams()).setMargins(gridSpacing, 0, 0, 0);
                            Logger.logDebug("getView - cell3 recycled");
                        }
                    } else {
                        ((LinearLayout)convertView).addView(holder.cell3, 3);
                        ((LinearLayout.LayoutParams)holder.cell3.getLayoutParams()).width = cellWidth;
                        ((LinearLayout.LayoutParams)holder.cell3.getLayoutParams()).height = cellHeight;
                        ((LinearLayout.LayoutParams)holder.cell3.getLayoutParams()).setMargins( gridSpacing, 0, 0, 0);
                        Logger.logDebug("getView - cell3 added");
                    }
                }
            } else {
                News4CellsHolder holder = new News4CellsHolder();
                holder.cell0 = (imageExist0) ? getCellView(cellPosition0, contentItem0, cellImageUrl0, imgWidth, imgHeight, null) : getCellNoImageView(cellPosition0, contentItem0, null);
                holder.cell1 = (cellPosition1 > 0) ? ((imageExist1) ? getCellView(cellPosition1, contentItem1, cellImageUrl1, imgWidth, imgHeight, null) : getCellNoImageView(cellPosition1, contentItem1, null)) : (null);
                holder.cell2 = (cellPosition2 > 0) ? ((imageExist2) ? getCellView(cellPosition2, contentItem2, cellImageUrl2, imgWidth, imgHeight, null) : getCellNoImageView(cellPosition2, contentItem2, null)) : (null);
                holder.cell3 = (cellPosition3 > 0) ? ((imageExist3) ? getCellView(cellPosition3, contentItem3, cellImageUrl3, imgWidth, imgHeight, null) : getCellNoImageView(cellPosition3, contentItem3, null)) : (null);
                convertView = new LinearLayout(getActivity());
                // Rows pad only their top with one spacing; side padding follows the mode chosen
                // in calcGridCellImageSize.
                convertView.setPadding(gridPaddingLeft, gridSpacing, gridPaddingRight, 0);
                convertView.setTag(holder);
                ((LinearLayout)convertView).addView(holder.cell0, 0);
                ((LinearLayout.LayoutParams)holder.cell0.getLayoutParams()).width = cellWidth;
                ((LinearLayout.LayoutParams)holder.cell0.getLayoutParams()).height = cellHeight;
                ((LinearLayout.LayoutParams)holder.cell0.getLayoutParams()).setMargins(0, 0, 0, 0);
                Logger.logDebug("getView - cell0 added");
                if (holder.cell1 != null) {
                    ((LinearLayout)convertView).addView(holder.cell1, 1);
                    ((LinearLayout.LayoutParams)holder.cell1.getLayoutParams()).width = cellWidth;
                    ((LinearLayout.LayoutParams)holder.cell1.getLayoutParams()).height = cellHeight;
                    ((LinearLayout.LayoutParams)holder.cell1.getLayoutParams()).setMargins(gridSpacing, 0, 0, 0);
                    Logger.logDebug("getView - cell1 added");
                }
                if (holder.cell2 != null) {
                    ((LinearLayout)convertView).addView(holder.cell2, 2);
                    ((LinearLayout.LayoutParams)holder.cell2.getLayoutParams()).width = cellWidth;
                    ((LinearLayout.LayoutParams)holder.cell2.getLayoutParams()).height = cellHeight;
                    ((LinearLayout.LayoutParams)holder.cell2.getLayoutParams()).setMargins(gridSpacing, 0, 0, 0);
                    Logger.logDebug("getView - cell2 added");
                }
                if (holder.cell3 != null) {
                    ((LinearLayout)convertView).addView(holder.cell3, 3);
                    ((LinearLayout.LayoutParams)holder.cell3.getLayoutParams()).width = cellWidth;
                    ((LinearLayout.LayoutParams)holder.cell3.getLayoutParams()).height = cellHeight;
                    ((LinearLayout.LayoutParams)holder.cell3.getLayoutParams()).setMargins( gridSpacing, 0, 0, 0);
                    Logger.logDebug("getView - cell3 added");
                }
            }
            return convertView;
        }
        
        /**
         * Binds the single full-width feature row for the item at position in contentItems,
         * reusing convertView only when its tag is a NewsViewFeatureHolder. Its sizes come from
         * the grid1 fields, not from the RowItem.
         */
        public View getFeatureCellView(final int position, final ContentItem contentItem, View convertView) {
            NewsViewFeatureHolder holder;
            if (convertView != null && (convertView.getTag() instanceof NewsViewFeatureHolder)) {
                holder = (NewsViewFeatureHolder) convertView.getTag();
            } else {
                // Tablets and phones inflate different feature layouts; both must contain every id
                // looked up below.
                convertView = getActivity().getLayoutInflater().inflate((isTablet) ? (R.layout.tablet_news_row_feature_img) : (R.layout.news_row_feature_img), null);
                holder = new NewsViewFeatureHolder();
                holder.textNews = (StaticTextView) convertView.findViewById(R.id.textNews);
                holder.textNewsDate = (TextView) convertView.findViewById(R.id.textNewsDate);
                holder.imgIcon = (ImageView) convertView.findViewById(R.id.imgIcon);
                holder.imgVideoOverlay = (ImageView) convertView.findViewById(R.id.imgVideoOverlay);
                holder.imgGalleryOverlay = (ImageView) convertView.findViewById(R.id.imgGalleryOverlay);
                holder.badgePlaceholder = (RelativeLayout) convertView.findViewById(R.id.badgePlaceholder);
                convertView.setTag(holder);
            }            

            holder.textNews.setText(contentItem.getTitle());
            // With dates turned off the text is cleared and the view set to GONE, so it takes no
            // space in the cell.
            holder.textNewsDate.setText((showNewsPubDate) ? (VerveUtils.formatNewsPubDate(contentItem.getPubDate())) : (""));
            holder.textNewsDate.setVisibility((showNewsPubDate) ? (View.VISIBLE) : (View.GONE));
            
            // The image view gets the full-width 16:9 box before any download, so the row has its
            // final size while the picture is still loading.
            ViewGroup.LayoutParams lp = holder.imgIcon.getLayoutParams();
            lp.width = grid1FeatureImgWidth;
            lp.height = grid1FeatureImgHeight;
            holder.imgIcon.setLayoutParams(lp);
            
            holder.imgVideoOverlay.setVisibility((showVideoOverlay(contentItem)) ? (View.VISIBLE) : (View.GONE));
            holder.imgGalleryOverlay.setVisibility((showGalleryOverlay(contentItem)) ? (View.VISIBLE) : (View.GONE));
            
            // set up badge icon (feature cell variant)
            NewsBadgeFactory.setBadge(contentItem, holder.badgePlaceholder, true);

            MediaItem mi = VerveUtils.getMediaItemWithThumbUrl(contentItem);
            String url = null;
            if (mi != null) {
                // portrait images are fitted by height, the others are cropped to the cell
                if (mi.getHeight() > mi.getWidth()) {
                    // Only the box height is passed; FIT_CENTER then shows the whole tall image
                    // inside the box rather than cropping it.
                    url = VerveUtils.getThumbUrl(mi, 0, grid1FeatureImgHeight, false);
                    holder.imgIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                } else {
                    url = VerveUtils.getThumbUrl(mi, grid1FeatureImgWidth , grid1FeatureImgHeight, true);
                    holder.imgIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
            }
            // A download starts only when the view has no picture yet or the URL changed, so
            // rebinding the same item to a recycled row keeps its picture. A null or empty URL
            // clears the picture and starts nothing.
            if ((holder.imgIcon.getDrawable() == null) || ((holder.imgURL == null || !holder.imgURL.equals(url)))) {
                holder.imgIcon.setImageDrawable(null);
                holder.imgURL = url;
                if (url != null && url.length() != 0) {
                    VerveUtils.downloadListingImage(contentItem, holder.imgIcon, url);
                }
            }

            // A new listener is set on every bind, so a recycled row opens the item it now shows
            // rather than the one it was first built for.
            convertView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onNewsItemClick(position);
                }
            });

            applyCornerBadge(contentItem, convertView);

            return convertView;
        }
        
        /**
         * Binds one photo cell. Gallery mode hands off to getCellThumbView; standard mode uses
         * NewsViewCellHolder layouts. Row builders pass a non-empty imgUrl, while the sizing
         * sample in calcGridCellImageSize passes null.
         */
        public View getCellView(final int position, final ContentItem contentItem, String imgUrl, int imgWidth, int imgHeight, View convertView) {
            View v;
            if (showAsGallery) { // Gallery Mode with thumbs
                v = getCellThumbView(position, contentItem, imgUrl, imgWidth, imgHeight, convertView);
            } else { // Standard Mode
                NewsViewCellHolder holder;
                if (convertView != null && (convertView.getTag() instanceof NewsViewCellHolder)) {
                    holder = (NewsViewCellHolder) convertView.getTag();
                } else {
                    // A convertView of another holder type, such as a text-only cell, is not
                    // reused; a new cell is inflated, and the row builders detect this by
                    // comparing tag classes.
                    convertView = getActivity().getLayoutInflater().inflate((isTablet) ? (R.layout.tablet_news_cell_photo_centric) : (R.layout.news_cell_photo_centric), null);
                    holder = new NewsViewCellHolder();
                    holder.textNews = (StaticTextView) convertView.findViewById(R.id.textNews);
                    holder.textNewsDate = (TextView) convertView.findViewById(R.id.textNewsDate);
                    holder.imgIcon = (ImageView) convertView.findViewById(R.id.imgIcon);
                    holder.imgVideoOverlay = (ImageView) convertView.findViewById(R.id.imgVideoOverlay);
                    holder.imgGalleryOverlay = (ImageView) convertView.findViewById(R.id.imgGalleryOverlay);
                    holder.badgePlaceholder = (RelativeLayout) convertView.findViewById(R.id.badgePlaceholder);
                    convertView.setTag(holder);
                }

                holder.textNews.setText(contentItem.getTitle());
                holder.textNewsDate.setText((showNewsPubDate) ? (VerveUtils.formatNewsPubDate(contentItem.getPubDate())) : (""));
                holder.textNewsDate.setVisibility((showNewsPubDate) ? (View.VISIBLE) : (View.GONE));
                
                // We change sizes of ImageView only
                ViewGroup.LayoutParams lp = holder.imgIcon.getLayoutParams();
                lp.width = imgWidth;
                lp.height = imgHeight;
                holder.imgIcon.setLayoutParams(lp);
                
                applyCornerBadge(contentItem, convertView);
                
                holder.imgVideoOverlay.setVisibility((showVideoOverlay(contentItem)) ? (View.VISIBLE) : (View.GONE));
                holder.imgGalleryOverlay.setVisibility((showGalleryOverlay(contentItem)) ? (View.VISIBLE) : (View.GONE));
                
                // set up badge icon
                NewsBadgeFactory.setBadge(contentItem, holder.badgePlaceholder, false);

                String url = imgUrl;
                // Same reload rule as the feature cell: only a missing picture or a changed URL
                // clears the image and starts a new download.
                if ((holder.imgIcon.getDrawable() == null) || ((holder.imgURL == null || !holder.imgURL.equals(url)))) {
                    holder.imgIcon.setImageDrawable(null);
                    holder.imgURL = url;
                    if (url != null && url.length() != 0) {
                        VerveUtils.downloadListingImage(contentItem, holder.imgIcon, url);
                    }
                }

                // position is the contentItems index captured for this bind, so taps follow the
                // item currently shown in the recycled cell.
                convertView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        onNewsItemClick(position);
                    }
                });

                v = convertView;
            }
            return v;
        }
        
        /**
         * Binds a gallery thumbnail: an image of imgWidth by imgHeight, a video overlay and an
         * optional caption, with no title, date or badge placeholder.
         */
        public View getCellThumbView(final int position, ContentItem contentItem, String imgUrl, int imgWidth, int imgHeight, View convertView) {
            NewsViewCellThumbHolder holder;
            if (convertView != null && (convertView.getTag() instanceof NewsViewCellThumbHolder)) {
                holder = (NewsViewCellThumbHolder) convertView.getTag();
            } else {
                convertView = getActivity().getLayoutInflater().inflate((isTablet) ? (R.layout.tablet_gallery_thumbs_image) : (R.layout.gallery_thumbs_image), null);
                holder = new NewsViewCellThumbHolder();
                holder.caption = (TextView) convertView.findViewById(R.id.title);
                holder.imgIcon = (ImageView) convertView.findViewById(R.id.thumbImage);
                holder.imgVideoOverlay = (ImageView) convertView.findViewById(R.id.imgVideoOverlay);
                convertView.setTag(holder);
            }
            
            if (holder.caption != null) {
                String caption = contentItem.getPlainBody();
                // A missing body, or one shorter than two characters, is shown as empty text; a
                // one-character body therefore displays nothing.
                holder.caption.setText((caption != null && caption.length() >= 2)? (caption) : (""));
            }
            
            // We change sizes of ImageView only
            ViewGroup.LayoutParams lp = holder.imgIcon.getLayoutParams();
            lp.width = imgWidth;
            lp.height = imgHeight;
            holder.imgIcon.setLayoutParams(lp);

            holder.imgVideoOverlay.setVisibility((showVideoOverlay(contentItem)) ? (View.VISIBLE) : (View.GONE));

            String url = imgUrl;           
            // Recycled thumbnails keep their picture while the URL is unchanged, which avoids
            // reloading during scrolling.
            if ((holder.imgIcon.getDrawable() == null) || ((holder.imgURL == null || !holder.imgURL.equals(url)))) {
                holder.imgIcon.setImageDrawable(null);
                holder.imgURL = url;
                if (url != null && url.length() != 0) {
                    VerveUtils.downloadListingImage(contentItem, holder.imgIcon, url);
                }
            }

            convertView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onNewsItemClick(position);
                }
            });

            applyCornerBadge(contentItem, convertView);

            return convertView;
        }
        
        /**
         * Binds a text-only cell for items without an image URL, and for the searchMore entry,
         * which appears as a prompt to continue searching online instead of a news item.
         */
        public View getCellNoImageView(final int position, final ContentItem contentItem, View convertView) {
            NewsViewCellNoImageHolder holder;
            if (convertView != null && (convertView.getTag() instanceof NewsViewCellNoImageHolder)) {
                holder = (NewsViewCellNoImageHolder) convertView.getTag();
            } else {
                if (isTablet) {
                    convertView = getActivity().getLayoutInflater().inflate(R.layout.tablet_news_cell_no_photo, null);
                } else { // Phones
                    convertView = getActivity().getLayoutInflater().inflate(R.layout.news_cell_no_photo, null);
                }
                holder = new NewsViewCellNoImageHolder();
                holder.textNewsDate = (TextView) convertView.findViewById(R.id.textNewsDate);
                holder.textNewsTitle = (StaticTextView) convertView.findViewById(R.id.textNewsTitle);
                holder.textNews = (StaticTextView) convertView.findViewById(R.id.textNews);
                holder.badgePlaceholder = (RelativeLayout) convertView.findViewById(R.id.badgePlaceholder);
                convertView.setTag(holder);
            }

            applyCornerBadge(contentItem, convertView);
            
            // update Badge icon
            NewsBadgeFactory.setBadge(contentItem, holder.badgePlaceholder, false);

            // set correct texts for Search More Option or normal News Item
            if (isTablet) { // Tablets
                // Tablet cells fill only the title and date views; textNews is not written on this
                // path.
                if ("searchMore".equals(contentItem.getExternalId())) {
                    holder.textNewsTitle.setText(getResources().getString(R.string.search));
                    holder.textNewsDate.setText(getResources().getString(R.string.continue_searching_online_));
                    holder.textNewsDate.setVisibility(View.VISIBLE);
                } else {
                    holder.textNewsTitle.setText(contentItem.getTitle());
                    holder.textNewsDate.setText((showNewsPubDate) ? (VerveUtils.formatNewsPubDate(contentItem.getPubDate())) : (""));
                    holder.textNewsDate.setVisibility((showNewsPubDate) ? (View.VISIBLE) : (View.GONE));
                }
            } else { // Phones
                // Phone cells show title, body and date. For searchMore the date view stays
                // visible but empty and the prompt text goes into the body.
                if ("searchMore".equals(contentItem.getExternalId())) {
                    holder.textNewsDate.setText("");
                    holder.textNewsDate.setVisibility(View.VISIBLE);
                    holder.textNewsTitle.setText(getResources().getString(R.string.search));
                    holder.textNews.setText(getResources().getString(R.string.continue_searching_online_));
                } else {
                    holder.textNewsDate.setText((showNewsPubDate) ? (VerveUtils.formatNewsPubDate(contentItem.getPubDate())) : (""));
                    holder.textNewsDate.setVisibility((showNewsPubDate) ? (View.VISIBLE) : (View.GONE));
                    holder.textNewsTitle.setText(contentItem.getTitle());
                    holder.textNews.setText(contentItem.getPlainBody());
                }
            }

            // The listener is replaced on every bind, so the captured position matches the item
            // now shown; for searchMore it passes that entry's own index.
            convertView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onNewsItemClick(position);
                }
            });

            return convertView;
        }
    
    }
    
}
