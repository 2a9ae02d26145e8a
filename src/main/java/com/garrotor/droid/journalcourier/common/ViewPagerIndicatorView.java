/*
 * Shows the position within a set of pages either as a row of circles, one per item with only the
 * current one enlarged, or as an "N of M" text label when more items exist than fit in 80% of the
 * parent width. initialize must run first: it chooses the mode, builds the children and applies
 * colours, where values from the application's flexible UI handler win over resource defaults.
 * selectIndicator then updates the label text or the selected circle, depending on whether the
 * text view was created.
 */
package com.garrotor.droid.journalcourier.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.v2.VerveApplication;
import com.garrotor.droid.journalcourier.v2.VerveUtils;
import com.garrotor.droid.journalcourier.v2.flexibleui.CSSElement;
import com.garrotor.droid.journalcourier.v2.flexibleui.cssviews.CssTextView;

public class ViewPagerIndicatorView extends LinearLayout {
	
	/**
	 * Default margin between indicator's circles
	 */
	private static final int INDICATOR_MARGIN_DP = 8;
	
	private int indicatorMarginPix;
	private int itemCount;
	private CssTextView indicatorTextView; // null if represented as circles

	public ViewPagerIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ViewPagerIndicatorView(Context context) {
		super(context);
	}
	
	public void initialize(Context context, int itemsCount, int parentWidth, int initPos) {
		// Centering layout content
		this.setGravity(Gravity.CENTER);
		this.itemCount = itemsCount;
		
		int defaultColor = getResources().getColor(R.color.appv3_article_media_indicator_background);
		Integer cssColor = VerveApplication.getInstance()
				.getFlexibleUiHandler().getMediaPagingBackgroundColor(context.getApplicationContext());
		setBackgroundColor((cssColor != null) ? cssColor : defaultColor);
		
		indicatorMarginPix = VerveUtils.pixFromDip(INDICATOR_MARGIN_DP, context);
		
		final float MAX_PERCENT_OF_WIDTH = 0.8f;
		
		final int selectedSizePix = VerveUtils.pixFromDip(IndicatorCircleView.SELECTED_SIZE, context);
		// Example: a 1000 px parent at density 2 gives a 20 px selected circle and a 16 px margin,
		// so (800 + 20) / 36 = 22.7 truncates to 22; 23 or more items switch to text.
		final int maxItemsCount = (int)(((parentWidth * MAX_PERCENT_OF_WIDTH) + selectedSizePix) / (indicatorMarginPix + selectedSizePix));
		boolean showPageText = (itemCount > maxItemsCount);
	        
		if (showPageText) {
		    initTextView(context);
		} else {
			initIndicators(context, initPos);
		}

		requestLayout();
		invalidate();
	}
	
	private void initTextView(Context context) {
		indicatorTextView = new CssTextView(context);
		CSSElement elem = CSSElement.createWithClass("label", "paging");
		indicatorTextView.setElement(elem);
		
		Resources res = getResources();
		indicatorTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimensionPixelSize(R.dimen.details_media_items_indicator_font_size));
		indicatorTextView.setGravity( Gravity.CENTER );
		indicatorTextView.setTextColor(res.getColor(R.color.appv3_article_media_indicator_text_color));
		indicatorTextView.applyCSSRules(VerveApplication.getInstance().getFlexibleUiHandler()
				.getMediaPagingTextRules(context.getApplicationContext()));
		
		// The label is the only child in text mode, centred in the bar.
		final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		addView(indicatorTextView, params);
	}

	/**
	 * Every circle but the last gets the right margin, so gaps appear only between circles and the
	 * centred row stays balanced.
	 */
	private void initIndicators(Context context, int initPos) {
		Resources res = getResources();
		for (int i = 0; i < itemCount; ++i) {
			final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER;
			IndicatorCircleView view = new IndicatorCircleView(context);
			view.initialize(res.getColor(R.color.appv3_article_media_indicator_unselected_color),
					res.getColor(R.color.appv3_article_media_indicator_selected_color));
			view.setSelected(i == initPos);
			if (i < itemCount-1) {
				params.rightMargin = indicatorMarginPix;
			}
			addView(view, params);
		}
	}
	
	/**
	 * In text mode the label is one-based: index 0 of 12 items reads "1 of 12".
	 */
	public void selectIndicator(int index) {
		if (index >= itemCount) {
			throw new IndexOutOfBoundsException("ViewPager Indicator");
		}
		if (indicatorTextView != null) {
			indicatorTextView.setText(String.format("%d of %d", index+1, this.itemCount)); 
		} else {
			handleIndicatorSelection(index);
		}
	}

	/**
	 * Casts each child to a circle view, so it may only run in circle mode, where the layout holds
	 * nothing but circles.
	 */
	private void handleIndicatorSelection(int index) {
		final int childCount = getChildCount();
		for (int i = 0; i < childCount; ++i) {
			IndicatorCircleView view = (IndicatorCircleView)getChildAt(i);
			view.setSelected(i == index);
		}
	}
	
	/**
	 * Each circle measures as a square of the selected size whichever state it is in, so selecting
	 * another circle changes only its drawn size and colour, never the row's layout.
	 */
	private class IndicatorCircleView extends View {
		
		private static final int SELECTED_SIZE = 10;
		private static final int UNSELECTED_SIZE = 8;
		
		/**
		 * Centre of the square on both axes, half the selected size.
		 */
		int center; 
		/**
		 * Holds the diameter chosen for the current state; onDraw halves it when drawing.
		 */
		int radius;
		private int selectedColor = 0x000000;
		private int unselectedColor = 0xFFFFFF; 
		private int unselectedSize;
		private int selectedSize;
		Paint paint;
		
		public IndicatorCircleView(Context context, AttributeSet attrs) {
			super(context, attrs);
			initSizes(context);
			initView(false);
		}

		public IndicatorCircleView(Context context) {
			super(context);
			initSizes(context);
			initView(false);
		}
		
		/**
		 * Resource colours passed in are set first and then replaced by any configured overrides.
		 */
		public void initialize(int defaultColor, int selectedColor) {
			this.unselectedColor = defaultColor;
			this.selectedColor = selectedColor;
			initCss();
		}

		private void initCss() {
			Integer selectedColor = VerveApplication.getInstance()
					.getFlexibleUiHandler().getMediaPagingSelectedColor(getContext().getApplicationContext());
			if (selectedColor != null) {
				this.selectedColor = selectedColor;
			}
			
			Integer defaultColor = VerveApplication.getInstance()
					.getFlexibleUiHandler().getMediaPagingUnselectedColor(getContext().getApplicationContext());
			if (defaultColor != null) {
				this.unselectedColor = defaultColor;
			}
		}
		
		private void initSizes(Context context) {
			selectedSize = VerveUtils.pixFromDip(SELECTED_SIZE, context);
			unselectedSize = VerveUtils.pixFromDip(UNSELECTED_SIZE, context);
			center = selectedSize / 2;
		}

		@Override
		public void setSelected(boolean selected) {
			initView(selected);
		}
		
		/**
		 * The CSS colours are read again on each call, so the constructor's call draws with the
		 * field defaults and the colours only take effect on a later setSelected after initialize.
		 */
		private void initView(boolean selected) {
			initCss();
			if (paint == null) {
				paint = new Paint();
				paint.setStyle(Paint.Style.FILL_AND_STROKE);
				paint.setAntiAlias(true);
			}
			if (selected) {
				radius = selectedSize;
				paint.setColor(selectedColor);
			} else {
				radius = unselectedSize;
				paint.setColor(unselectedColor);
			}
			requestLayout();
			invalidate(); // repaint
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// Halving the stored size gives a 5 dp radius when selected and 4 dp otherwise, both
			// centred in the 10 dp square.
			canvas.drawCircle(center, center, radius/2, paint);
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			setMeasuredDimension(selectedSize, selectedSize);
		}
	}
}
