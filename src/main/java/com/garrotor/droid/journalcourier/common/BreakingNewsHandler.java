/*
 * Drives a breaking-news strip shown in a RecyclerView. The constructor wires the adapter, a
 * custom layout manager and a pre-draw listener, and starts with the strip hidden.
 * requestBreakingNewsAndShowBar fetches items asynchronously, fills the adapter and shows the
 * strip. The layout manager caps the strip at a third of the screen, and the height it ends with
 * reaches the caller through OnSizeChanged. destroyHandler undoes the wiring and drops the adapter
 * so that late results are ignored.
 */
package com.garrotor.droid.journalcourier.common;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.droid.journalcourier.managers.ContentApiManager;
import com.garrotor.droid.journalcourier.managers.SettingsManager;
import com.garrotor.droid.journalcourier.v2.VerveApplication;

import java.util.List;

public class BreakingNewsHandler {
	private RecyclerView 					recyclerView = null;
	private BreakingNewsListAdapter 		adapter = null;
	private int 							viewHeight = 0;
	/**
	 * hideBar sets this and each request clears it. showBar only acts while it is false, so a
	 * hideBar during a pending request keeps the strip hidden.
	 */
	private boolean 						isHidden;

	/**
	 * Vertical layout manager whose onMeasure adds up the measured heights of all items itself
	 * instead of relying on auto-measure, then caps the total.
	 */
	private class BreakingNewsListLayoutManger extends LinearLayoutManager {
		private int[] mMeasuredDimension = new int[2];
		/**
		 * One third of the full screen height in pixels, e.g. 640 on a display 1920 pixels tall.
		 */
		private int maxHeight = Resources.getSystem().getDisplayMetrics().heightPixels/3;

		public BreakingNewsListLayoutManger(Context context) {
			super(context, VERTICAL, false);
		}

		@Override
		public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state,
							  int widthSpec, int heightSpec) {
			final int widthMode = View.MeasureSpec.getMode(widthSpec);
			final int heightMode = View.MeasureSpec.getMode(heightSpec);
			final int widthSize = View.MeasureSpec.getSize(widthSpec);
			final int heightSize = View.MeasureSpec.getSize(heightSpec);
			int width = 0;
			int height = 0;
			// In vertical orientation the item heights add up, and the width comes from the first
			// item only.
			for (int i = 0; i < getItemCount(); i++) {
				measureScrapChild(recycler, i, View.MeasureSpec.makeMeasureSpec(i, View
						.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(i, View
						.MeasureSpec.UNSPECIFIED), mMeasuredDimension);
				if (getOrientation() == HORIZONTAL) {
					width = width + mMeasuredDimension[0];
					if (i == 0) {
						height = mMeasuredDimension[1];
					}
				} else {
					height = height + mMeasuredDimension[1];
					if (i == 0) {
						width = mMeasuredDimension[0];
					}
				}
			}
			// An exact spec from the parent overrides the computed size; AT_MOST and UNSPECIFIED
			// keep the summed value.
			switch (widthMode) {
				case View.MeasureSpec.EXACTLY:
					width = widthSize;
				case View.MeasureSpec.AT_MOST:
				case View.MeasureSpec.UNSPECIFIED:
			}

			switch (heightMode) {
				case View.MeasureSpec.EXACTLY:
					height = heightSize;
				case View.MeasureSpec.AT_MOST:
				case View.MeasureSpec.UNSPECIFIED:
			}

			// Example: three items of 250 px sum to 750, which is above a 640 cap, so the height
			// becomes 640 and overscroll is switched on because the list now scrolls. Below the
			// cap, overscroll stays off.
			if(height > maxHeight) {
				height = maxHeight;
				BreakingNewsHandler.this.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
			} else {
				BreakingNewsHandler.this.setOverScrollMode(View.OVER_SCROLL_NEVER);
			}

			setMeasuredDimension(width, height);
		}

		private synchronized void measureScrapChild(RecyclerView.Recycler recycler, int position, int widthSpec,
													int heightSpec, int[] measuredDimension) {
			View view = null;
			// A position the recycler cannot supply is skipped, and measuredDimension keeps its
			// earlier values.
			try {
				view = recycler.getViewForPosition(position);
			} catch (IndexOutOfBoundsException e) {
			}
			if (view != null) {
				RecyclerView.LayoutParams p = (RecyclerView.LayoutParams) view.getLayoutParams();
				int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec,
						getPaddingLeft() + getPaddingRight(), p.width);
				int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec,
						getPaddingTop() + getPaddingBottom(), p.height);
				view.measure(childWidthSpec, childHeightSpec);
				measuredDimension[0] = view.getMeasuredWidth() + p.leftMargin + p.rightMargin;
				measuredDimension[1] = view.getMeasuredHeight() + p.bottomMargin + p.topMargin;
				recycler.recycleView(view);
			}
		}
	}

	private OnSizeChanged 					onSizeChanged;
	private EventLogger eventLogger = 		VerveApplication.getInstance().getEventLogger();

	/**
	 * Reports the height just before drawing, and only when it differs from the last value. A zero
	 * height is passed on only when the adapter is empty, so a brief zero during layout stays
	 * silent. Returning true lets the draw proceed.
	 */
	private ViewTreeObserver.OnPreDrawListener listener = new ViewTreeObserver.OnPreDrawListener() {
		@Override
		public boolean onPreDraw() {
			// also handles the case when all the items get removed
			if (recyclerView.getMeasuredHeight() != viewHeight) {
				viewHeight = recyclerView.getMeasuredHeight();
				if ((viewHeight != 0 || recyclerView.getAdapter().getItemCount() <= 0)
						&& onSizeChanged != null) {
					onSizeChanged.onSizeChanged(viewHeight);
				}
			}
			return true;
		}
	};
	
	/**
	 * view must hold the RecyclerView under id. The strip is hidden at once and appears only after
	 * a successful request.
	 */
	public BreakingNewsHandler(Context cntx, View view, int id, OnSizeChanged onSizeChanged) {
		try {
			this.onSizeChanged = onSizeChanged;
			this.recyclerView = (RecyclerView) view.findViewById(id);
			recyclerView.getViewTreeObserver().addOnPreDrawListener(listener);
			hideBar();
			SettingsManager.cleanUpMarkedContentAsSeenInList();

			// Re-sends the last known height, because the pre-draw listener fires only when the
			// measured height changes.
			adapter = new BreakingNewsListAdapter(cntx, new BreakingNewsListAdapter.OnChange() {
				@Override
				public void onChange() {
					//sometimes the view height is never updated
					if(BreakingNewsHandler.this.onSizeChanged != null) {
						BreakingNewsHandler.this.onSizeChanged.onSizeChanged(viewHeight);
					}
				}
			});

			this.recyclerView.setAdapter(adapter);

			// Disable view recycling for view type 0
			recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 0);

			// With auto-measure off, RecyclerView uses the custom onMeasure above.
			BreakingNewsListLayoutManger layoutManger = new BreakingNewsListLayoutManger(cntx);
			layoutManger.setAutoMeasureEnabled(false);
			this.recyclerView.setLayoutManager(layoutManger);
		} catch (Resources.NotFoundException ex) 
		{
			eventLogger.logErrorContent("BreakingNewsHandler", "Recycler view not found!");
		}
	}
	
	public void hideBar() {
		if (recyclerView != null) {
			recyclerView.setVisibility(View.GONE);
			isHidden = true;
		}
	}

	private void showBar() {
		if (recyclerView != null && !isHidden) {
			recyclerView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Request the breaking news and if successful show the breaking news bar
	 */
	public void requestBreakingNewsAndShowBar() {
		if (recyclerView != null && adapter != null) {
			isHidden = false;
			VerveApplication.getInstance().getCAPI().getBreakingContent(
					new BreakingContentListener() {

						@Override
						public void onContentRecieved(List<ContentApiManager.BreakingContent> bc_list) {
							// The adapter check drops results that arrive after destroyHandler. A
							// failure only logs a warning and leaves the visibility as it is.
							if (bc_list != null && adapter != null) {
								adapter.setItems(bc_list);
								showBar();
							}
						}

						@Override
						public void onContentFailed(Exception ex) {
							eventLogger.logWarningContent("BreakingNewsHandler-requestBreakingNewsAndShowBar-onContentFailed", "BreakingNewsHandler: getContentFailed: " + ex.getMessage());
							
						}

					});
		}
		else {
			eventLogger.logWarningContent("BreakingNewsHandler-requestBreakingNewsAndShowBar", "Breaking news request not called. RecyclerView or its adapter is null!");
		}
	}

	/**
	 * Returns the display block of the first item, or null when there is no strip or no item.
	 */
	public DisplayBlock getVisibleBreakingNewsBarDisplayBlock() 
	{
		DisplayBlock ret = null;
		if ( recyclerView != null && adapter != null && adapter.getItemCount() > 0 )
		{						
			List<ContentApiManager.BreakingContent> items = adapter.getItems();
			if(items != null) {
				ret = items.get(0).getDisplayBlock();
			}
		}		
		return ret;
	}

	public ContentItem getVisibleBreakingNewsBarContentItem()
	{
		ContentItem ret = null;
		if ( recyclerView != null && adapter != null && adapter.getItemCount() > 0 )
		{
			List<ContentApiManager.BreakingContent> items = adapter.getItems();
			if(items != null && items.size() > 0) {
				ret = items.get(0).getContentItems().get(0);
			}
		}
		return ret;
	}

	private void setOverScrollMode(int overScrollMode) {
		if(recyclerView != null) {
			recyclerView.setOverScrollMode(overScrollMode);
		}
	}

	/**
	 * Clearing adapter first makes a pending request callback skip its update. Then the listener
	 * and the adapter are detached from the view.
	 */
	public void destroyHandler() {
		this.adapter = null;
		if(recyclerView != null) {
			recyclerView.getViewTreeObserver().removeOnPreDrawListener(listener);
			recyclerView.setAdapter(null);
			recyclerView = null;
		}
		onSizeChanged = null;
	}

    public interface OnSizeChanged {
        void onSizeChanged(int height);
    }
}
