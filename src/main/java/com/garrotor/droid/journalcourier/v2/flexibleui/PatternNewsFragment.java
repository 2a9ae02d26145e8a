package com.garrotor.droid.journalcourier.v2.flexibleui;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.ContentResponse;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.common.Logger;
import com.garrotor.droid.journalcourier.data.ImageLoader;
import com.garrotor.droid.journalcourier.managers.SettingsManager;
import com.garrotor.droid.journalcourier.v2.DetailsActivity;
import com.garrotor.droid.journalcourier.v2.NavigationActivity;
import com.garrotor.droid.journalcourier.v2.VerveApplication;
import com.garrotor.droid.journalcourier.v2.VerveFragmentActivity;
import com.garrotor.droid.journalcourier.v2.VerveUtils;
import com.garrotor.droid.journalcourier.v2.flexibleui.cssviews.CssTextView;
import com.garrotor.droid.journalcourier.v2.flexibleui.viewholders.BodyBelowPhotoViewHolder;
import com.garrotor.droid.journalcourier.v2.flexibleui.viewholders.InfoItemViewHolder;
import com.garrotor.droid.journalcourier.v2.flexibleui.viewholders.PhotoOnlyViewHolder;
import com.garrotor.droid.journalcourier.v2.flexibleui.viewholders.SearchOnlineViewHolder;
import com.garrotor.droid.journalcourier.v2.flexibleui.viewholders.SquarishWithTitleViewHolder;
import com.garrotor.droid.journalcourier.v2.flexibleui.viewholders.TallWithBodyViewHolder;
import com.garrotor.droid.journalcourier.v2.flexibleui.viewholders.TextOnlyTallWithBodyViewHolder;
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
import com.garrotor.droid.journalcourier.v2.fragments.NewsFragment;

import java.util.Date;
import java.util.List;

/**
 * NewsFragment to show content items to the user.
 */
public class PatternNewsFragment extends NewsFragment {

	private FlexibleRecyclerAdapter newsAdapter;
	private RecyclerView recyclerView;
	private PatternViewsHandler<ContentItem> patternViewsHandler;
	private int plainBodyMaxChars;

	// this variable is set in onVCreateView
	private boolean isVideoGalleryAsEditorial; 
	
	private VerveSwipeRefreshLayout swipeToRefreshLayout;
	
	private CssTextView emptyList;
	
	// Original top padding of the recycler view, the scroll offset is added on top of it
	private int recyclerTopPadding;

	// Tag of this fragment's PatternViewsHandler
	private String patternHandlerTag;
	

	/**
	 * Creates the view structure for the Fragment.
	 */
	@Override
	public View onVCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		super.onVCreateView(inflater, container, savedInstanceState);

		VerveApplication.getInstance().getCAPI().getUserPreferences();
		isVideoGalleryAsEditorial = VerveUtils.isVideoGalleryAsEditorialEnabledCPROV();

		FlexibleUiHandler flexibleUiHandler = VerveApplication.getInstance().getFlexibleUiHandler();
		patternViewsHandler = flexibleUiHandler.switchPatternViewsHandler(getPatternHandlerTag());
		plainBodyMaxChars = getResources().getInteger(R.integer.news_list_tablet_textviewBody_numMaxChars);
		
		
		newsAdapter = new FlexibleRecyclerAdapter();
		ViewGroup viewList = (ViewGroup) inflater.inflate(R.layout.pattern_news_list, null);

		// Get the views.
		progressContainer = viewList.findViewById(R.id.progressContainer);
		contentContainer = viewList.findViewById(R.id.listContainer);

		recyclerView = (RecyclerView) viewList.findViewById(R.id.recyclerView);
		recyclerView.setAdapter(newsAdapter);
		emptyList = (CssTextView) viewList.findViewById(R.id.listEmpty);
		
		// Style the view.
		flexibleUiHandler.applySection(recyclerView, emptyList, displayBlock);
		
		// Setup layout-manager: grid?
		GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 1);
		recyclerView.setLayoutManager(layoutManager);

		// Setup pull to refresh.
		swipeToRefreshLayout = (VerveSwipeRefreshLayout) viewList.findViewById(R.id.swipeToRefresh);
		swipeToRefreshLayout.setRecyclerView(recyclerView);
		swipeToRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {

				// Show refresh progress bars at the top
				refreshData(true);		// true to indicate that we are refreshing
				
				// also manually refresh the breaking news
				if (!isHighlightedContent){
					((NavigationActivity) getActivity()).refreshBreakingNewsBar();
				}
			}
		});
	
		// Enable swipe to refresh only on appropriate fragments.
		boolean shouldEnable = isSavedNews || isSavedVideos || isSearchBlock || isSavedPhotos ? false : true;
		swipeToRefreshLayout.setEnabled(shouldEnable);
		

		// Suspend images loading on list scroll
		ImageLoader.getInstance(getActivity()).suspendOnScroll(recyclerView);
		
		recyclerTopPadding = recyclerView.getPaddingTop();
		setOffsets(scrollableOffset);
		
		return viewList;
	}

	@Override
	public void onVResume() {
		VerveApplication.getInstance().getFlexibleUiHandler().switchPatternViewsHandler(getPatternHandlerTag());
		super.onVResume();
	}
	
	@Override
	public void onVDestroy() {
		VerveApplication.getInstance().getFlexibleUiHandler().removePatternViewsHandler(getPatternHandlerTag());
		super.onVDestroy();
	}
	
	
	/** 
	 * Initializes the recycler view with an appropriate layout manager and a SpanSizeLookup delegate to handle each cell's width.
	 */
	private void initRecyclerView() {

		final int columnCount = patternViewsHandler.getColumnCount();
		
		GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), columnCount);
		layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				if (isLoadMoreItem(position) || isNoMoreItem(position)) {
					return columnCount;
				} else {
					return columnCount / patternViewsHandler.getRowSpecs(position).numberOfColumns;
				}
			}
		});
		
		recyclerView.setLayoutManager(layoutManager);	
	} 
	
	

	/******************************************************** 
	 * DATA LISTENER METHODS
	 ********************************************************/

	@Override
	protected void onDataFailed() {
		if (swipeToRefreshLayout.isRefreshing()) {
			swipeToRefreshLayout.setRefreshing(false);
		}

		emptyList.setVisibility(contentItems.size() > 0 ? View.GONE : View.VISIBLE);
	}

	@Override
	protected void onDataReceived() {
		if (swipeToRefreshLayout.isRefreshing()) {
			swipeToRefreshLayout.setRefreshing(false);
			
			String text = VerveUtils.checkForNetworkConnectivity(getActivity()) ?
					getString(R.string.ptr_up_to_date_as_of_, lastUpdate.toLocaleString()) : getString(R.string.ptr_no_connection); 
			Toast.makeText(getActivity() ,text , Toast.LENGTH_SHORT).show();
		}

		emptyList.setVisibility(contentItems.size() > 0 ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onContentRecieved(ContentResponse response)
	{
		if (getActivity() == null)
		{
			return;
		}
		
		// number of items in this response
		int itemSize = response.getItems().size();

		// get highlighted items
		if (response.getHighlightedItems() != null)
		{
			highlightedItems = response.getHighlightedItems(); 
		}

		// remove the load more/no more cell
		if (contentItems.size() > 0 && isLoadMoreItem(contentItems.size() -1)){
			contentItems.remove(contentItems.size() -1);
		}
		if (contentItems.size() > 0 && isNoMoreItem(contentItems.size() -1)){
			contentItems.remove(contentItems.size() -1);
		}

		// filter the received items
		List<ContentItem> filteredItems = filterReceivedContent(response);

		// set new content into the adapter
		if (response.getPageNum() == 0) 
		{
			//set the filteredItems as our main content again
			highlightedItemsInserted = 0;		// reset the highlighted item index
			contentItems = filteredItems;

			// insert highlighted items back in to the list
			mergeWithHighlightedItems();
			patternViewsHandler.initPatternHandling(contentItems, displayBlock,false, VerveUtils.getScreenWidth(getActivity()), getActivity());
			initRecyclerView();

		} else {
			// append the next page
			contentItems.addAll(filteredItems);

			// insert highlighted items back in to the list
			mergeWithHighlightedItems();
			patternViewsHandler.initPatternHandling(filteredItems,displayBlock, true, VerveUtils.getScreenWidth(getActivity()), getActivity());
		}

		// update the last update time
		lastUpdate = response.getLastUpdate() == null ? new Date() : response.getLastUpdate();

		// saved items and search results never get a load more item
		if (!isSavedPhotos && !isSavedNews && !isSavedVideos && !isSearchBlock && itemSize % 21 == 0) {
			// show a load more and remove the no-more item
			if (contentItems.size() > 0 && isNoMoreItem(contentItems.size() -1)){
				contentItems.remove(contentItems.size() -1);
			}
			if (itemSize > 0 && !isFiltered()){		// no load more for an empty or filtered response
				ContentItem loadMore = new ContentItem();
				loadMore.setExternalId("loadMore");
				contentItems.add(loadMore);
			}
		}
		else if (canAddNoMoreItem(itemSize)) {
			addNoMoreItem();
		}

		onDataReceived();

		// all done, we can show the content
		setContentShown(true);

		refreshView();
		isLoading = false;

		// If we have finished loading the first page, report a page view
		if (response.getPageNum() == 0) {
			reportPageView();
		} else {
			// otherwise, refresh our ads
			if (isHighlightedContent) {
				// refresh details page ad
				((DetailsActivity)getActivity()).refreshAdOnCurrentPage();
			} else {
				((NavigationActivity)getActivity()).refreshAd(true);
			}
		}
	}
	
	/**
	 * Initialize the pattern handling for items fetched online.
	 * @param onlineItems the new online fetched ContentItems
	 * @param isAdd indicates if 'onlineItems' match the first page (false) or a posterior page (true) of the online fetched objects. 
	 */
	public void initOnlineSearchItems(List<ContentItem> onlineItems, boolean isAdd) {
		// initialize the ViewType mapping in the PatternViewsHandler to let the Adapter know how to display each item
		patternViewsHandler.initPatternHandling(onlineItems, displayBlock,isAdd, VerveUtils.getScreenWidth(getActivity()), getActivity());
	}
	
	
	@Override
	protected void reportPageView() {

		// check if we need to add the breaking news display block
		DisplayBlock bdb = isHighlightedContent ? null : ((NavigationActivity)getActivity()).getVisibleBreakingNewsBarDisplayBlock();

		VerveApplication.getInstance().getCAPI().reportPageView(
				displayBlock, null, false, bdb, SettingsManager.CategoryLayoutMode.CSS);

	}

	
	/******************************************************** 
	 * SCROLLING METHODS
	 ********************************************************/
	
	/**
	 * This will refresh all of the items currently visible in the view.
	 */
	@Override
	public void refreshView() {
		newsAdapter.notifyDataSetChanged();
		emptyList.setVisibility(newsAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
	}

	

	@Override
	public View getViewForTouchInteraction() {
		return recyclerView;
	}
	
	/**
	 * Set the scrollable offset from the top of the screen to start this view's
	 * scroll at. This is calculated as a pixel value from the calling activity.
	 * 
	 * @param topOffset -
	 *            scroll offset from the top of the screen.
	 */
	@Override
	public void setOffsets(int topOffset) {
		
		if (recyclerView == null || swipeToRefreshLayout == null) {
			return;		// the views are not created yet
		}
		
		// Set the offset and the trigger offset for swipe refresh
		int triggerOffset = VerveUtils.getScreenHeight(getActivity()) / 20;
		swipeToRefreshLayout.setDistanceToTriggerSync(triggerOffset);
		swipeToRefreshLayout.setProgressViewOffset(true, topOffset, triggerOffset + topOffset);
		swipeToRefreshLayout.invalidate();
		
		
		// set the top padding for the recycler view as well
		recyclerView.setPadding(recyclerView.getPaddingLeft(), recyclerTopPadding + topOffset , recyclerView.getPaddingRight(), recyclerView.getPaddingBottom());
		recyclerView.invalidate();

		// Scroll to the top if the orientation changed
		if (isOrientationNowPortrait != isOrientationPreviousPortrait){
			((GridLayoutManager)recyclerView.getLayoutManager()).scrollToPositionWithOffset(0, 0);
		}

		// Disable overscroll while there is a top offset
		if (topOffset > 0) {
			recyclerView.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
		} else {
			recyclerView.setOverScrollMode(RecyclerView.OVER_SCROLL_ALWAYS);
		}
	}
	
	
	/**
	 * Get the tag identifying this PatternViewsHandler, as made when the view was first created.
	 */
	private String getPatternHandlerTag() {
		if (patternHandlerTag == null) {
			patternHandlerTag = displayBlock.getName() + ";contentItems:" + contentItems.size() + ";highlightedItems:" + (highlightedItems != null ? highlightedItems.size() : "null");
		}
		return patternHandlerTag;
	}
	
	public class FlexibleRecyclerAdapter extends RecyclerView.Adapter<VerveViewHolder> {

		private final boolean IS_GALLERY = (isPhotoGalleryBlock || isFiltered()) && !isVideoGalleryAsEditorial; // Photo gallery cell w/o overlay when showing filtered results.  

		@Override
		public int getItemViewType(int position) {

			if (isLoadMoreItem(position)) {
				return 17;
			}
			else if (isNoMoreItem(position)) {
				return 18;
			}
			else if (isSearchOnlineItem(position)) {
				return 19;
			}
			else {
				PatternViewsHandler.CellSpecs cellSpecs = patternViewsHandler.getCellSpecs(position);
				if (cellSpecs.hasImage) { 
					return PatternViewHolderHelper.ViewType.viewType(patternViewsHandler.getRowSpecs(position).cellType);
				} else { // text-only complement of the row's cell type
					return LayoutRowSpecs.getTextOnlyComplementViewType(patternViewsHandler.getRowSpecs(position).cellType);
				}
			}
		}

		@Override
		public VerveViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

			// creating the load more cell triggers loading the next page
			if (17 == viewType) {
				loadMoreData();
			}

			return PatternViewHolderHelper.getViewHolder(parent, viewType);

		}

		@Override
		public void onBindViewHolder(VerveViewHolder holder, final int position) {
			int type = getItemViewType(position);
			ContentItem item = contentItems.get(position);

			switch (type) {
			case 0: 
				((TitleOverPhotoViewHolder) holder).init(item, patternViewsHandler.getCellSpecs(position), showGalleryOverlay(item), showVideoOverlay(item), showNewsPubDate);
				break;
			case 1: 
				((TitleBelowPhotoViewHolder) holder).init(item, patternViewsHandler.getCellSpecs(position), showGalleryOverlay(item), showVideoOverlay(item), showNewsPubDate, IS_GALLERY);
				break;
			case 16:
				((BodyBelowPhotoViewHolder) holder).init(item, patternViewsHandler.getCellSpecs(position), showGalleryOverlay(item), showVideoOverlay(item), showNewsPubDate, IS_GALLERY);
				break;
			case 2:
			case 4:
				((ThumbnailViewHolder) holder).init(item, patternViewsHandler.getCellSpecs(position), showGalleryOverlay(item), showVideoOverlay(item), showNewsPubDate);
				break;
			case 3:
			case 5:
				PatternViewsHandler.CellSpecs cellSpecs = patternViewsHandler.getCellSpecs(position);
				String bodyString = PatternViewHolderHelper.getBodyText(item, cellSpecs, plainBodyMaxChars);
				((ThumbnailWithBodyViewHolder) holder).initWithBody(item, cellSpecs, bodyString, showGalleryOverlay(item), showVideoOverlay(item), showNewsPubDate);
				break;
			case 6:
				((PhotoOnlyViewHolder) holder).init(item, patternViewsHandler.getCellSpecs(position), showGalleryOverlay(item), showVideoOverlay(item) );
				break;
			case 7:
				((TextOnlyViewHolder) holder).init(item, patternViewsHandler.getCellSpecs(position), showNewsPubDate);
				break;
			case 8:
				((TextOnlyWithBodyViewHolder) holder).init(item, patternViewsHandler.getCellSpecs(position), showNewsPubDate);
				break;
			case 9:
				((TextOnlyTallWithBodyViewHolder) holder).initTall(item, displayBlock, patternViewsHandler.getCellSpecs(position), showNewsPubDate, (VerveFragmentActivity) getActivity());
				break;
			case 10:
			case 13:
				((TitleOverPhotoUnderlinedDetailsViewHolder) holder).init(item, patternViewsHandler.getCellSpecs(position), showGalleryOverlay(item), showVideoOverlay(item), showNewsPubDate);
				break;
			case 11:
				((TallWithBodyViewHolder) holder).init(item, displayBlock, patternViewsHandler.getCellSpecs(position), 
						showGalleryOverlay(item), showVideoOverlay(item), showNewsPubDate, (VerveFragmentActivity) getActivity());
				break;
			case 12:
				((TitleOverPhotoViewUnderlinedHolder) holder).init(item, patternViewsHandler.getCellSpecs(position), showGalleryOverlay(item), showVideoOverlay(item), showNewsPubDate);
				break;
			case 20:
				((TextOnlyWithBodyUnderlinedViewHolder) holder).init(item, patternViewsHandler.getCellSpecs(position), showNewsPubDate);
				break;
			case 14:
			case 15:
				((SquarishWithTitleViewHolder) holder).init(item, displayBlock, patternViewsHandler.getCellSpecs(position), showGalleryOverlay(item), showVideoOverlay(item), showNewsPubDate, (VerveFragmentActivity) getActivity());
				break;
			case 17:
			case 18:
				((InfoItemViewHolder)holder).init(isNoMoreItem(position) ? true : false);
				break;
			case 19:
				((SearchOnlineViewHolder) holder).init(item, patternViewsHandler.getCellSpecs(position));
				break;
			default:	// unknown view type, fall back to text only
				Logger.logWarning("No ViewHolder Type found, defaulting to Text only");
				((TextOnlyViewHolder) holder).init(item, patternViewsHandler.getCellSpecs(position), showNewsPubDate);
				break;
			}

			// Assign view as clickable if it is
			if(holder.isClickable()) {
				holder.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onNewsItemClick(position);
					}
				});
			}
		}
		

		@Override
		public int getItemCount() {
			return contentItems != null?contentItems.size():0;
		}
	}


}
