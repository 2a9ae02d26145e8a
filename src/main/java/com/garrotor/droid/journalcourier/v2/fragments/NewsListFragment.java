/*
 * Shows a list of news items in one of three ways, chosen once per view creation: a phone list
 * that can show a large feature row on top, a one-column tablet grid in portrait, or a two-column
 * tablet grid in landscape. onVCreateView works out the pixel sizes the adapters later read,
 * inflates the list and wires pull-to-refresh. The adapter is attached lazily by the first data
 * callback. Every adapter reads the inherited contentItems list, and the tablet adapters regroup
 * it into rows whenever notifyDataSetChanged runs. Items whose external id is "loadMore",
 * "noMoreItems" or "searchMore" are drawn as info or search rows instead of articles.
 */
package com.garrotor.droid.journalcourier.v2.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class NewsListFragment extends NewsFragment {
	/**
	 * Phone feature image size: full screen width at 16:9, set by calcFeatureThumb.
	 */
	private int featureThumbHeight;
	private int featureThumbWidth;
	private RefreshableFrameLayout listContainer;
	private BaseAdapter newsAdapter;
	private ListView newsList;
	private int plainBodyMaxChars;
	/**
	 * How many whole image widths fit into a tablet cell width; getBodyText divides the body
	 * length limit by it when a cell shows an image.
	 */
	private int tabletGridCellBodyDivisor;
	private int tabletGridCellHeight;
	private int tabletGridCellImgHeight;
	private int tabletGridCellImgWidth;
	private int tabletGridCellWidth;
	private int tabletGridSpacing;
	/**
	 * Starts true but is overwritten from the user preference each time the view is created.
	 */
	private boolean enableFeatureLayout = true;
	
	@Override
	public View onVCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onVCreateView(inflater, container, savedInstanceState);
		
		// Read on every view creation, so a changed preference only takes effect when the view is
		// rebuilt.
		enableFeatureLayout = VerveApplication.getInstance().getCAPI().getUserPreferences().getBoolean("enable_feature_layout", true);
		
		// Read on every device, but only the tablet adapters use this limit.
		plainBodyMaxChars = getResources().getInteger(R.integer.news_list_tablet_textviewBody_numMaxChars);
		
		// The adapter class is fixed here from the current orientation, so switching between one
		// and two columns needs a new view. The tablet sizes are computed before any row is built,
		// because notifyDataSetChanged copies them into each RowItem.
		if (VerveUtils.isTablet()) {
			newsAdapter = isLandscape ? new NewsTabletLandscapeAdapter() : new NewsTabletPortraitAdapter();			
			calcTabletDimensions();
		} else {
			newsAdapter = new NewsAdapter();
			calcFeatureThumb();
		}
		
		// Inflated with no parent and returned to the caller as the fragment's root.
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.news_list_screen, null);
		
		progressContainer = root.findViewById(R.id.progressContainer);
		contentContainer = root.findViewById(R.id.listContainer);
		// The layout's listContainer view must be a RefreshableFrameLayout, or this cast throws.
		listContainer = (RefreshableFrameLayout) contentContainer;
		newsList = (ListView) root.findViewById(R.id.listNews);
		newsList.setSelector(android.R.drawable.list_selector_background);
		newsList.setDividerHeight(0);
		listContainer.setScrollableView(newsList);
		// A user pull reloads the list and, unless highlighted content is shown, also the breaking
		// news bar. The cast needs the hosting activity to be a NavigationActivity.
		listContainer.setOnRefreshListener(new RefreshableFrameLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshData(true);
				if (!isHighlightedContent) {
					((NavigationActivity) getActivity()).refreshBreakingNewsBar();
				}
			}
		});

		// Pull-to-refresh stays off for saved news, saved videos and search results.
		boolean enablePullToRefresh = isSavedNews || isSavedVideos ? false : true;
       	enablePullToRefresh = enablePullToRefresh && !isSearchBlock;
		listContainer.setPullToRefreshEnabled(enablePullToRefresh);
		TextView emptyList = (TextView) root.findViewById(R.id.listEmpty);
		// The list shows this text view in place of rows while the adapter reports no items or is
		// not attached yet.
		newsList.setEmptyView(emptyList);
		
        ImageLoader.getInstance(this.getActivity()).suspendOnScroll(newsList);
        
		// Applies the offset already stored in scrollableOffset. This must come after newsList and
		// listContainer are assigned, since setOffsets does nothing while they are null.
		setOffsets(this.scrollableOffset);		
		
		return root;
	}
	
	/**
	 * Fills the tablet grid fields from the screen width and a 9dp gap. Example in portrait: width
	 * 1200px with a gap of 18px gives cell 1164, image 564, image height 317 (564/16*9 = 317.25,
	 * truncated), cell height 353, divisor 2.
	 */
	private void calcTabletDimensions() {
		int screenWidth = VerveUtils.getScreenWidth(getActivity());
		tabletGridSpacing = VerveUtils.pixFromDip(9, getActivity());

		if (!isLandscape) {			
			// Portrait has one cell per row, with a gap on each side.
			tabletGridCellWidth = screenWidth - (2 * tabletGridSpacing);
			tabletGridCellImgWidth = (tabletGridCellWidth / 2) - tabletGridSpacing;
			// The 16:9 height is computed in double and truncated once at the end.
			tabletGridCellImgHeight = (int)((double)tabletGridCellImgWidth / 16 * 9);
			tabletGridCellHeight = tabletGridCellImgHeight + 2 * tabletGridSpacing;
		} else {
			// Landscape has two cells and three gaps (left, middle, right). Example: (1920 - 54) /
			// 2 = 933, image 448, height 252, cell height 288.
			tabletGridCellWidth = (screenWidth - (3 * tabletGridSpacing)) / 2;
			tabletGridCellImgWidth = (tabletGridCellWidth / 2) - tabletGridSpacing;
			tabletGridCellImgHeight = (int)((double)tabletGridCellImgWidth / 16 * 9);
			tabletGridCellHeight = tabletGridCellImgHeight + 2 * tabletGridSpacing;
		}
		
		// Truncated ratio, e.g. 933 / 448 = 2.08 gives 2.
		tabletGridCellBodyDivisor = (int)((double)tabletGridCellWidth / tabletGridCellImgWidth);
	}
	
	/**
	 * Phone feature image spans the whole screen width at 16:9; a 720px screen gives 720 x 405.
	 */
	private void calcFeatureThumb() {
		int screenWidth = VerveUtils.getScreenWidth(getActivity());
		featureThumbWidth = screenWidth;
		featureThumbHeight = (int)((double)screenWidth / 16 * 9);
	}
	
	@Override
	protected void onDataFailed() {
		// Attaching here as well means that even after a failed load the list shows its empty view
		// or any items already held.
		if (newsList.getAdapter() == null) {
			newsList.setAdapter(newsAdapter);
		}

		// Ends a running pull-to-refresh without a toast.
		if (listContainer.isRefreshing()) {
			listContainer.onRefreshComplete();
		}
	}
	
	@Override
	protected void onDataReceived() {
		// The adapter is set only once, on the first callback; later updates go through
		// refreshView.
		if (newsList.getAdapter() == null) {
			newsList.setAdapter(newsAdapter);
		}

		if (listContainer.isRefreshing()) {
			listContainer.onRefreshComplete();
			// The toast text depends on connectivity at this moment, not on where the data came
			// from. It needs lastUpdate to be set before this runs.
			String s = VerveUtils.checkForNetworkConnectivity(getActivity()) ? getString(R.string.ptr_up_to_date_as_of_, lastUpdate.toLocaleString()) : getString(R.string.ptr_no_connection);
			Toast.makeText(getActivity(), s, Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	protected void reportPageView() {
		// The breaking news bar block is reported only when the list is not highlighted content.
		DisplayBlock displayBlock2 = null;
		if (!isHighlightedContent) {
			displayBlock2 = ((NavigationActivity) getActivity()).getVisibleBreakingNewsBarDisplayBlock();
		}		
		
		// The layout mode is always reported as THUMBNAILS, whichever adapter is in use.
		VerveApplication.getInstance().getCAPI().reportPageView(displayBlock, null, false,
				displayBlock2, SettingsManager.CategoryLayoutMode.THUMBNAILS);
	}

	/**
	 * For the tablet adapters this also regroups contentItems into rows, through their override of
	 * notifyDataSetChanged.
	 */
	@Override
	public void refreshView() {
		// notify that data have changed
		newsAdapter.notifyDataSetChanged();
	}
	
	@Override
	public View getViewForTouchInteraction() {
		return newsList;
	}

	@Override
	public void onNetworkStatusChanged(boolean connected) {
		// Only a reconnect acts, and never for saved lists; search blocks return early as well.
		if (connected && !isSavedNews && !isSavedVideos) {
	        if (isSearchBlock) {
	            return;
	        }

			// if connection comes back and data are out-of-date (older than five minutes), then refresh data
			Date current = new Date();			
			// Example: a last update 4 minutes ago is 240000 ms, below 300000, so no refresh
			// happens.
			if (current.getTime() - lastUpdate.getTime() >= 300000L) {
				// A visible list shows the refresh spinner first, so onDataReceived later ends it
				// and shows the toast. A hidden list reloads without either.
				if (newsList.getVisibility() == View.VISIBLE) {
					listContainer.setRefreshing();
					refreshData(true);
				} else {
					refreshData(false);					
				}
				Logger.logDebug("Network status changed - refresh data.");
			} else {
				Logger.logDebug("Network status changed - content is up-to-date - no need to refresh data.");
			}
		}		
	}
	
	/**
	 * Two cells per row. Example: five articles become rows of 2, 2 and 1.
	 */
	private class NewsTabletLandscapeAdapter extends NewsTabletBaseAdapter {
	
		protected int getNumColumns() {
			return 2;
		}
		
		protected RowItem.RowType getRowType() {
			return RowItem.RowType.ROW_WITH_2_CELLS;
		}

		/**
		 * Three view types keep recycled views matching their content: info rows, single-cell rows
		 * and two-cell rows. This lets get1CellView and get2CellsView trust the holder type on a
		 * reused view's tag.
		 */
		@Override
		public int getViewTypeCount() {
			return 3;
		}

		@Override
		public int getItemViewType(int position) {
			RowItem<ContentItem> item = rowItems.get(position);
			if (item.getRowType() == RowItem.RowType.ROW_WITH_LOADING_CELL || item.getRowType() == RowItem.RowType.ROW_WITH_NO_ITEM_CELL) {
				return 0;
			} else {
				// A one-cell row appears when the article count is odd or a marker item ends the
				// run.
				return item.getCellsCount() == 1 ? 1 : 2;
			}
		}
		
		/**
		 * Info rows are inflated fresh on every call and never reuse convertView.
		 */
		public View getView(int rowPosition, View convertView, ViewGroup parent) {
			RowItem<ContentItem> rowItem = rowItems.get(rowPosition);
			View retView;
						
			switch (rowItem.getRowType()) {

				case ROW_WITH_LOADING_CELL:
					// Called each time the loading row is bound, which happens when the user
					// scrolls to the end of the list.
					loadMoreData();
					retView = getActivity().getLayoutInflater().inflate(R.layout.pattern_info_view, null);
					break;
				case ROW_WITH_NO_ITEM_CELL:
					retView = getActivity().getLayoutInflater().inflate(R.layout.pattern_info_view, null);
					((TextView) retView.findViewById(R.id.infoText)).setText(R.string.info_view_no_more_items);
					break;
				case ROW_WITH_2_CELLS:
					if (rowItem.getCellsCount() == 1) {
						retView = get1CellView(rowItem, parent, convertView);
					} else if (rowItem.getCellsCount() == 2) {
						retView = get2CellsView(rowItem, parent, convertView);
					} else {
						retView = new View(getActivity());
					}
					break;
				default:
					retView = new View(getActivity());
			}
			
			return retView;
		}
		
		/**
		 * A reused row already carries a Row1CellHolder, because getItemViewType gives one-cell
		 * rows their own type. getCellView rebinds the held cell in place.
		 */
		private View get1CellView(RowItem<ContentItem> rowItem, ViewGroup parent, View convertView) {			
			ViewGroup viewGroup = null;
			if (convertView instanceof ViewGroup) {
				viewGroup = (ViewGroup) convertView;
			}

			if (viewGroup == null) {
				Row1CellHolder holder = new Row1CellHolder();
				viewGroup = new RelativeLayout(getActivity());

				holder.column = getCellView(rowItem.getCellPosAt(0), rowItem.getCellAt(0), rowItem.getCellWidth(), rowItem.getCellHeight(),
						rowItem.getImgWidth(), rowItem.getImgHeight(), parent, null);
				viewGroup.addView(holder.column);
				
				// The cast only works after addView. The cell was inflated with the ListView as
				// parent, and RelativeLayout replaces those params with its own type, keeping the
				// width and height.
				RelativeLayout.LayoutParams columnLP = (RelativeLayout.LayoutParams) holder.column.getLayoutParams();
				columnLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				columnLP.topMargin = columnLP.leftMargin = tabletGridSpacing;
				
				viewGroup.setTag(holder);
			} else {
				Row1CellHolder holder = (Row1CellHolder) viewGroup.getTag();
				holder.column = getCellView(rowItem.getCellPosAt(0), rowItem.getCellAt(0), rowItem.getCellWidth(), rowItem.getCellHeight(),
						rowItem.getImgWidth(), rowItem.getImgHeight(), parent, holder.column);
			}
			
			return viewGroup;
		}
		
		/**
		 * The outer margins are a full gap and each inner margin is half a gap, so the cells sit
		 * one gap apart. This matches the three gaps subtracted in calcTabletDimensions.
		 */
		private View get2CellsView(RowItem<ContentItem> rowItem, ViewGroup parent, View convertView) {			
			ViewGroup viewGroup = null;
			if (convertView instanceof ViewGroup) {
				viewGroup = (ViewGroup) convertView;
			}

			if (viewGroup == null) {
				Row2CellsHolder holder = new Row2CellsHolder();
				viewGroup = new RelativeLayout(getActivity());

				holder.left = getCellView(rowItem.getCellPosAt(0), rowItem.getCellAt(0), rowItem.getCellWidth(), rowItem.getCellHeight(),
							rowItem.getImgWidth(), rowItem.getImgHeight(), parent, null);
				viewGroup.addView(holder.left);
				
				RelativeLayout.LayoutParams leftLP = (RelativeLayout.LayoutParams) holder.left.getLayoutParams();
				leftLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				leftLP.topMargin = leftLP.leftMargin = tabletGridSpacing;
				leftLP.rightMargin = tabletGridSpacing / 2;

				holder.right = getCellView(rowItem.getCellPosAt(1), rowItem.getCellAt(1), rowItem.getCellWidth(), rowItem.getCellHeight(),
							rowItem.getImgWidth(), rowItem.getImgHeight(), parent, null);
				viewGroup.addView(holder.right);
				
				RelativeLayout.LayoutParams rightLP = (RelativeLayout.LayoutParams) holder.right.getLayoutParams();
				rightLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				rightLP.topMargin = rightLP.rightMargin = tabletGridSpacing;
				rightLP.leftMargin = tabletGridSpacing / 2;
				
				viewGroup.setTag(holder);
			} else {
				// The tag is a Row2CellsHolder because two-cell rows have their own view type.
				// Both cells are rebound in place.
				Row2CellsHolder holder = (Row2CellsHolder) viewGroup.getTag();
				holder.left = getCellView(rowItem.getCellPosAt(0), rowItem.getCellAt(0), rowItem.getCellWidth(), rowItem.getCellHeight(),
						rowItem.getImgWidth(), rowItem.getImgHeight(), parent, holder.left);
				holder.right = getCellView(rowItem.getCellPosAt(1), rowItem.getCellAt(1), rowItem.getCellWidth(), rowItem.getCellHeight(),
							rowItem.getImgWidth(), rowItem.getImgHeight(), parent, holder.right);
			}
			
			return viewGroup;
		}
		
		private class Row2CellsHolder {
			public View left;
			public View right;
		}
		
		private class Row1CellHolder {
			public View column;
		}
	}
	
	/**
	 * One cell per row. The view type numbering is the reverse of the landscape adapter: articles
	 * are type 0 and info rows are type 1.
	 */
	private class NewsTabletPortraitAdapter extends NewsTabletBaseAdapter {
		
		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return (rowItems.get(position).getRowType() == RowItem.RowType.ROW_WITH_LOADING_CELL
					|| rowItems.get(position).getRowType() == RowItem.RowType.ROW_WITH_NO_ITEM_CELL) ? 1 : 0;
		}
		
		protected int getNumColumns() {
			return 1;
		}
		
		protected RowItem.RowType getRowType() {
			return RowItem.RowType.ROW_WITH_1_CELL;
		}

		public View getView(int rowPosition, View convertView, ViewGroup parent) {
			RowItem<ContentItem> rowItem = rowItems.get(rowPosition);
			View retView;
			
			switch (rowItem.getRowType()) {
				
				case ROW_WITH_LOADING_CELL:
					loadMoreData();
					retView = getActivity().getLayoutInflater().inflate(R.layout.pattern_info_view, null);
					break;
				case ROW_WITH_NO_ITEM_CELL:
					retView = getActivity().getLayoutInflater().inflate(R.layout.pattern_info_view, null);
					((TextView) retView.findViewById(R.id.infoText)).setText(R.string.info_view_no_more_items);
					break;
				case ROW_WITH_1_CELL:
					retView = get1CellView(rowItem, parent, convertView);
					break;
				default:
					retView = new View(getActivity());
			}
			
			return retView;
		}
		
		private View get1CellView(RowItem<ContentItem> rowItem, ViewGroup parent, View convertView) {			
			ViewGroup viewGroup = null;
			if (convertView instanceof ViewGroup) {
				viewGroup = (ViewGroup) convertView;
			}

			if (viewGroup == null) {
				viewGroup = new RelativeLayout(getActivity());
				Row1CellHolder holder = new Row1CellHolder();

				holder.content = getCellView(rowItem.getCellPosAt(0), rowItem.getCellAt(0), rowItem.getCellWidth(), rowItem.getCellHeight(),
						rowItem.getImgWidth(), rowItem.getImgHeight(), parent, null);
				viewGroup.addView(holder.content);
				
				RelativeLayout.LayoutParams contentLP = (RelativeLayout.LayoutParams) holder.content.getLayoutParams();
				// Top, left and right margins of one gap each, so the cell fills the width left
				// after the two gaps subtracted in calcTabletDimensions.
				contentLP.topMargin = contentLP.rightMargin = contentLP.leftMargin = tabletGridSpacing;
				
				viewGroup.setTag(holder);
			} else {
				Row1CellHolder holder = (Row1CellHolder) viewGroup.getTag();
				holder.content = getCellView(rowItem.getCellPosAt(0), rowItem.getCellAt(0), rowItem.getCellWidth(), rowItem.getCellHeight(),
						rowItem.getImgWidth(), rowItem.getImgHeight(), parent, holder.content);
			}
			
			return viewGroup;
		}
				
		private class Row1CellHolder {
			public View content;
		}
	}
	
	/**
	 * Shared row logic for both tablet grids. The list sees rowItems, not contentItems, so
	 * rowItems must be rebuilt through notifyDataSetChanged whenever contentItems changes.
	 */
	private abstract class NewsTabletBaseAdapter extends BaseAdapter {	
		protected List<RowItem<ContentItem>> rowItems = new ArrayList<RowItem<ContentItem>>();
		
		@Override
		public int getCount() {
			return rowItems.size();
		}
		
		@Override
		public Object getItem(int position) {
			return rowItems.get(position);
		}
		
		@Override
		public long getItemId(int position) {			
			return position;
		}
		
		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}
		
		/**
		 * No row is enabled, so the ListView fires no item clicks itself; clicks reach
		 * onNewsItemClick through the listener each cell sets in getCellView.
		 */
		@Override
		public boolean isEnabled(int position) {
			return false;
		}
		
		/**
		 * Truncates the plain body, which must not be null. Example: a limit of 300 and a divisor
		 * of 2 keep 300 characters without an image and 150 with one. Shorter bodies are returned
		 * whole.
		 */
		protected String getBodyText(ContentItem item, boolean imageDisplayed) {
			String plainBody = item.getPlainBody();
			
			String result;
			
			if (!imageDisplayed) {
				result = plainBody.substring(0, Math.min(plainBodyMaxChars, plainBody.length()));
			} else {
				result = plainBody.substring(0, Math.min(plainBodyMaxChars / tabletGridCellBodyDivisor, plainBody.length()));
			}			
			
			return result;
		}

		/**
		 * Returns null when there is no item or no media item with a thumbnail. Otherwise it asks
		 * for a thumbnail sized to the cell's image box.
		 */
		protected String getCellImageURL(ContentItem item, int imgWidth, int imgHeight) {
			String imageURL = null;
				
			if (item != null) {
				MediaItem mediaItem = VerveUtils.getMediaItemWithThumbUrl(item);
				if (mediaItem != null) {
					imageURL = VerveUtils.getThumbUrl(mediaItem, imgWidth, imgHeight, true);
				}
			}
			
			return imageURL;
		}
			
		protected abstract int getNumColumns();
		
		protected abstract RowItem.RowType getRowType();
		
		@Override
		public abstract int getViewTypeCount();

		@Override
		public abstract int getItemViewType(int position);
		
		/**
		 * Regroups contentItems from scratch. Example with two columns: A, B, C, loadMore becomes
		 * rows [A, B], [C], [loadMore]. C is cut short because the marker stops the inner loop.
		 */
		@Override
		public void notifyDataSetChanged() {
			rowItems.clear();
			Logger.logDebug("notifyDataSetChanged - generate rows for getView");
			int numOfCols = getNumColumns();
			
			// group content items into rows; "load more" and "no more items" markers get a row of their own
			for (int i = 0; i < contentItems.size(); ) {
                boolean isLoadMore = "loadMore".equals(contentItems.get(i).getExternalId());
                boolean isNoMoreItems = "noMoreItems".equals(contentItems.get(i).getExternalId());

                if (isLoadMore || isNoMoreItems) {
					List<ContentItem> cellItemList = new ArrayList<ContentItem>(1);					
					cellItemList.add(contentItems.get(i));					
					// Marker rows carry zero sizes because they are drawn from the info layout and
					// not from getCellView.
					rowItems.add(new RowItem<ContentItem>(isLoadMore ? RowItem.RowType.ROW_WITH_LOADING_CELL : RowItem.RowType.ROW_WITH_NO_ITEM_CELL,
							cellItemList, i, 0, 0, 0, 0));
					i += cellItemList.size();
				} else {					
					List<ContentItem> cellItemList = new ArrayList<ContentItem>(numOfCols);
					int idx = 0;
					// A row ends when it is full, when the list runs out, or when the next item is
					// a marker.
					while (idx < numOfCols && i + idx < contentItems.size()) {
						ContentItem item = contentItems.get(i + idx);
						
						if (!"loadMore".equals(item.getExternalId()) && !"noMoreItems".equals(item.getExternalId())) {
							cellItemList.add(item);
						} else {
							break;
						}
						
						idx++;
					}					
					// i is the contentItems index of the row's first item.
					rowItems.add(new RowItem<ContentItem>(getRowType(), cellItemList, i, tabletGridCellWidth, tabletGridCellHeight, tabletGridCellImgWidth, tabletGridCellImgHeight));
					// The first item here is never a marker, so at least one cell is taken and the
					// loop always advances.
					i += cellItemList.size();
				}
			}
			
			// Must come after the rebuild so the ListView reads the new row count.
			super.notifyDataSetChanged();
		}
		
		/**
		 * A reused cell must carry a CellHolder tag. A new cell is inflated with the list as
		 * parent, so it has layout params without being attached. Image and cell sizes are set
		 * only at inflation, so a cell reused with different sizes keeps its old ones.
		 */
		protected View getCellView(final int cellPosition, ContentItem contentItem, int cellWidth, int cellHeight, int imgWidth, int imgHeight, ViewGroup parent, View convertView) {
			CellHolder holder;
			
			if (convertView != null) {
				holder = (CellHolder) convertView.getTag();
			} else {
				convertView = getActivity().getLayoutInflater().inflate(R.layout.tablet_news_row, parent, false);
				holder = new CellHolder();
				holder.badgePlaceholder = (RelativeLayout) convertView.findViewById(R.id.badgePlaceholder);
				holder.title = (StaticTextView) convertView.findViewById(R.id.title);
				holder.date = (StaticTextView) convertView.findViewById(R.id.date);
				holder.body = (StaticTextView) convertView.findViewById(R.id.body);
				holder.imgBox = (RelativeLayout) convertView.findViewById(R.id.imgBox);
				holder.imgVideoOverlay = (ImageView) convertView.findViewById(R.id.imgVideoOverlay);
				holder.imgGalleryOverlay = (ImageView) convertView.findViewById(R.id.imgGalleryOverlay);
				holder.imgIcon = (ImageView) convertView.findViewById(R.id.imgIcon);
				holder.imgIcon.getLayoutParams().width = imgWidth;
				holder.imgIcon.getLayoutParams().height = imgHeight;
				
				// With thumbnails on the left, the image box is pinned left with a 9dp margin and
				// the text box fills the space to its right.
				if (!VerveUtils.useRightPositionForThumbnails()) {
					RelativeLayout.LayoutParams imgBoxRL = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					imgBoxRL.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					imgBoxRL.setMargins(VerveUtils.pixFromDip(9, holder.imgBox.getContext()), 0, 0, 0);
					holder.imgBox.setLayoutParams(imgBoxRL);
				
					RelativeLayout.LayoutParams textBoxRL = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
					textBoxRL.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					textBoxRL.addRule(RelativeLayout.RIGHT_OF, holder.imgBox.getId());
					convertView.findViewById(R.id.textBox).setLayoutParams(textBoxRL);					
				}
				
				convertView.getLayoutParams().width = cellWidth;
				convertView.getLayoutParams().height = cellHeight;
			
				convertView.setTag(holder);
			}
			
			// Cleared first so a recycled cell does not show the previous item's image while the
			// new one downloads.
			holder.imgIcon.setImageDrawable(null);
			String imageURL = getCellImageURL(contentItem, imgWidth, imgHeight);				
			// A null or empty URL hides the image box. getBodyText then keeps the full character
			// limit.
			boolean hasImage = imageURL == null || imageURL.length() == 0 ? false : true;
			
			if (hasImage) {
				VerveUtils.downloadListingImage(contentItem, holder.imgIcon, imageURL);
				holder.imgBox.setVisibility(View.VISIBLE);
			} else {
				holder.imgBox.setVisibility(View.GONE);
			}

			holder.imgVideoOverlay.setVisibility(showVideoOverlay(contentItem) ? View.VISIBLE : View.GONE);
			holder.imgGalleryOverlay.setVisibility(showGalleryOverlay(contentItem) ? View.VISIBLE : View.GONE);
			
			NewsBadgeFactory.setBadge(contentItem, holder.badgePlaceholder, false);
			                        
			// The "searchMore" item shows a prompt to keep searching online in place of the title,
			// date and body.
			if ("searchMore".equals(contentItem.getExternalId())) {
				holder.title.setText(getString(R.string.search));
				holder.date.setText(getString(R.string.continue_searching_online_));
				holder.date.setVisibility(View.VISIBLE);
				holder.body.setText("");
			} else {				
				holder.title.setText(contentItem.getTitle());
				holder.date.setText(showNewsPubDate ? VerveUtils.formatNewsPubDate(contentItem.getPubDate()) : "");
				holder.date.setVisibility(showNewsPubDate ? View.VISIBLE : View.GONE);
				holder.body.setText(getBodyText(contentItem, hasImage));
			}
			
			// The listener is replaced on each bind so a recycled cell opens its current item.
			convertView.setOnClickListener(new View.OnClickListener() {				
                @Override
                public void onClick(View v) {
					onNewsItemClick(cellPosition);
                }
            });

			applyCornerBadge(contentItem, convertView);
				
			return convertView;
		}
		
		protected class CellHolder {
			public RelativeLayout badgePlaceholder;
			public StaticTextView title;
			public StaticTextView date;
			public StaticTextView body;
			public RelativeLayout imgBox;
			public ImageView imgVideoOverlay;
			public ImageView imgGalleryOverlay;
			public ImageView imgIcon;
		}
	}

	/**
	 * Phone adapter with one row per content item and a single view type. Feature, normal and info
	 * rows can therefore be recycled into each other; the instanceof checks on the tag make a row
	 * of the wrong kind get inflated again. Info rows carry no holder tag.
	 */
	class NewsAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return contentItems.size();
		}

		@Override
		public Object getItem(int index) {
			return contentItems.get(index);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int index, View convertView, ViewGroup viewGroup) {
			ContentItem newsItem = contentItems.get(index);
			MediaItem mediaItem = VerveUtils.getMediaItemWithThumbUrl(newsItem);
			
			String imageURL = null;
			if (mediaItem != null) {
				imageURL = VerveUtils.getThumbUrl(mediaItem);
			}
			
			View retView;
		
			// Only the first item gets the feature layout, and only in portrait, outside saved
			// lists, with a non-empty thumbnail URL and not for a "searchMore" or "loadMore" item.
			if (enableFeatureLayout && index == 0 && !isLandscape && !isSavedNews && !isSavedVideos && imageURL != null && imageURL.length() > 0 
                    && !"searchMore".equals(newsItem.getExternalId())
                    && !"loadMore".equals(newsItem.getExternalId())) {
				retView = getListItemFeatureView(newsItem, mediaItem, index, convertView);
		    } else if ("loadMore".equals(newsItem.getExternalId())) {
		    	// Called each time the loading row is bound, which is how scrolling to the end
		    	// requests the next page.
		    	loadMoreData();
		    	retView = getActivity().getLayoutInflater().inflate(R.layout.pattern_info_view, null);
            } else if ("noMoreItems".equals(newsItem.getExternalId())) {
                retView = getActivity().getLayoutInflater().inflate(R.layout.pattern_info_view, null);
                ((TextView) retView.findViewById(R.id.infoText)).setText(R.string.info_view_no_more_items);
            } else {
				retView = getListItemView(newsItem, mediaItem, index, convertView);
			}
			
			return retView;
		}
		
		class NewsViewFeatureHolder {
			public String imgURL;
			public StaticTextView textNews;
			public TextView textNewsDate;
			public ImageView imgIcon;
			public ImageView imgVideoOverlay;
			public ImageView imgGalleryOverlay;
			public RelativeLayout badgePlaceholder;
		}
		
		private View getListItemFeatureView(ContentItem newsItem, MediaItem mediaItem, final int index, View convertView) {
			NewsViewFeatureHolder holder;
			
			if (convertView == null || !(convertView.getTag() instanceof NewsViewFeatureHolder)) {
				convertView = getActivity().getLayoutInflater().inflate(R.layout.news_row_feature_img, null);
				holder = new NewsViewFeatureHolder();
				holder.textNews = (StaticTextView) convertView.findViewById(R.id.textNews);
				holder.textNewsDate = (TextView) convertView.findViewById(R.id.textNewsDate);
				holder.imgIcon = (ImageView) convertView.findViewById(R.id.imgIcon);
				holder.imgVideoOverlay = (ImageView) convertView.findViewById(R.id.imgVideoOverlay);
				holder.imgGalleryOverlay = (ImageView) convertView.findViewById(R.id.imgGalleryOverlay);
				holder.badgePlaceholder = (RelativeLayout) convertView.findViewById(R.id.badgePlaceholder);
							
				convertView.setTag(holder);
			} else {
				holder = (NewsViewFeatureHolder) convertView.getTag();
			}

			holder.textNews.setText(newsItem.getTitle());
			holder.textNewsDate.setText(showNewsPubDate ? VerveUtils.formatNewsPubDate(newsItem.getPubDate()) : "");
			holder.textNewsDate.setVisibility(showNewsPubDate ? View.VISIBLE : View.GONE);
			
			ViewGroup.LayoutParams lp = holder.imgIcon.getLayoutParams();			
			lp.width = featureThumbWidth;
			lp.height = featureThumbHeight;
			holder.imgIcon.setLayoutParams(lp);
			
			holder.imgVideoOverlay.setVisibility(showVideoOverlay(newsItem) ? View.VISIBLE : View.GONE);
			holder.imgGalleryOverlay.setVisibility(showGalleryOverlay(newsItem) ? View.VISIBLE : View.GONE);
			
			NewsBadgeFactory.setBadge(newsItem, holder.badgePlaceholder, true);
			
			String imageURL = null;
			if (mediaItem != null) {
				// Media taller than it is wide is requested by height only (width 0) and fitted
				// whole. Other media is requested at the full 16:9 box and cropped to fill it.
				if (mediaItem.getHeight() > mediaItem.getWidth()) {
					imageURL = VerveUtils.getThumbUrl(mediaItem, 0, featureThumbHeight, false);
					holder.imgIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
				} else {
					imageURL = VerveUtils.getThumbUrl(mediaItem, featureThumbWidth, featureThumbHeight, true);
					holder.imgIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
				}
			}
			
			// The image is downloaded again only if the view has no drawable or the URL changed.
			// Rebinding the same feature row then keeps its image without a reload; holder.imgURL
			// starts null, so the first bind always downloads.
			boolean downloadImage = holder.imgIcon.getDrawable() == null ? true : false;			
			if (downloadImage || holder.imgURL == null || !holder.imgURL.equals(imageURL)) {
				holder.imgIcon.setImageDrawable(null);
				holder.imgURL = imageURL;
				if (imageURL != null && imageURL.length() != 0) {
				   	VerveUtils.downloadListingImage(newsItem, holder.imgIcon, imageURL);
	            }
			}
						
			convertView.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					onNewsItemClick(index);
				}
			});
			
			applyCornerBadge(newsItem, convertView);
			
			return convertView;
		}
				
		class NewsViewHolder {
			public RelativeLayout badgePlaceholder;
			public LinearLayout textBox;
			public TextView textNews;
			public TextView textNewsDate;
			public RelativeLayout imgBox;
			public ImageView imgIcon;
			public ImageView imgVideoOverlay;
			public ImageView imgGalleryOverlay;
		}

		private View getListItemView(ContentItem newsItem, MediaItem mediaItem, final int index, View convertView) {
			NewsViewHolder holder;
			
			if (convertView == null || !(convertView.getTag() instanceof NewsViewHolder)) {
				convertView = getActivity().getLayoutInflater().inflate(R.layout.news_row, null);
				holder = new NewsViewHolder();
				holder.badgePlaceholder = (RelativeLayout) convertView.findViewById(R.id.badgePlaceholder);
				holder.textBox = (LinearLayout) convertView.findViewById(R.id.textBox);
				holder.textNews = (TextView) convertView.findViewById(R.id.textNews);
				holder.textNewsDate = (TextView) convertView.findViewById(R.id.textNewsDate);

				holder.imgBox = (RelativeLayout) convertView.findViewById(R.id.imgBox);
				holder.imgIcon = (ImageView) convertView.findViewById(R.id.imgIcon);

				// Row thumbnails get the default size once, at inflation.
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(VerveUtils.getThumbDefWidth(), VerveUtils.getThumbDefHeight());
				holder.imgIcon.setLayoutParams(lp);
				
				holder.imgVideoOverlay = (ImageView) convertView.findViewById(R.id.imgVideoOverlay);
				holder.imgGalleryOverlay = (ImageView) convertView.findViewById(R.id.imgGalleryOverlay);
				
				// With thumbnails on the left, the text sits right of the image, centred
				// vertically, and the badge moves to the right edge.
				if (!VerveUtils.useRightPositionForThumbnails()) {
					RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					lp2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					holder.imgBox.setLayoutParams(lp2);

					RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					lp3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					lp3.addRule(RelativeLayout.RIGHT_OF, holder.imgBox.getId());
					lp3.addRule(RelativeLayout.CENTER_VERTICAL);
					holder.textBox.setLayoutParams(lp3);
					
					RelativeLayout.LayoutParams badgeLP = (RelativeLayout.LayoutParams) holder.badgePlaceholder.getLayoutParams();
					badgeLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					// A rule value of 0 removes the left alignment the layout set, so that it does
					// not clash with the right alignment added above.
					badgeLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
					holder.badgePlaceholder.setLayoutParams(badgeLP);
				}
				
				convertView.setTag(holder);
			} else {
				holder = (NewsViewHolder) convertView.getTag();
			}

			if ("searchMore".equals(newsItem.getExternalId())) {
				holder.textNews.setText(R.string.search);
				holder.textNewsDate.setText(R.string.continue_searching_online_);
				holder.textNewsDate.setVisibility(View.VISIBLE);
			} else {
				holder.textNews.setText(newsItem.getTitle());
				holder.textNewsDate.setText(showNewsPubDate ? VerveUtils.formatNewsPubDate(newsItem.getPubDate()) : "");
				holder.textNewsDate.setVisibility(showNewsPubDate ? View.VISIBLE : View.GONE);
			}
			
			// A recycled row may have had its image box hidden for an item without a thumbnail, so
			// it is shown again first.
			if (holder.imgBox.getVisibility() != View.VISIBLE) {
			    holder.imgBox.setVisibility(View.VISIBLE);
			}

			holder.imgVideoOverlay.setVisibility(showVideoOverlay(newsItem) ? View.VISIBLE : View.GONE);
			holder.imgGalleryOverlay.setVisibility(showGalleryOverlay(newsItem) ? View.VISIBLE : View.GONE);
			
			NewsBadgeFactory.setBadge(newsItem, holder.badgePlaceholder, false);
			
			String imageURL = null;
			if (mediaItem != null) {
				imageURL = VerveUtils.getThumbUrl(mediaItem);
			}
			
			// Cleared before the new image downloads. The box is hidden when there is no URL.
			holder.imgIcon.setImageDrawable(null);
			if (imageURL != null && imageURL.length() != 0) {
			   	VerveUtils.downloadListingImage(newsItem, holder.imgIcon, imageURL);
            } else {
			    holder.imgBox.setVisibility(View.GONE);
            }
						
			convertView.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					onNewsItemClick(index);
				}
			});

			applyCornerBadge(newsItem, convertView);

			return convertView;
		}
	}

    @Override
	public void setOffsets(int top) {
		// Does nothing before onVCreateView assigns the views; the offset is applied there once
		// they exist.
		if (listContainer != null && newsList != null) {
			int bottom = newsList.getPaddingBottom();
			int start = newsList.getPaddingLeft();
			int end = newsList.getPaddingRight();
			// The top padding moves the first row below whatever covers the top of the list, and
			// the container gets the same offset.
			newsList.setPadding(start, top, end, bottom);
			listContainer.setViewTopOffset(top);
			listContainer.invalidate();
            
            // After an orientation change the list scrolls back to the first item, placed at the
            // offset.
            if (isOrientationNowPortrait != isOrientationPreviousPortrait) {
				newsList.setSelectionFromTop(0, top);
			}

			// Over-scroll is turned off while a top offset is in use and turned back on when the
			// offset is zero or less.
			if (top > 0) {
				newsList.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
            } else {
				newsList.setOverScrollMode(ListView.OVER_SCROLL_ALWAYS);
			}
		}
	}

}
