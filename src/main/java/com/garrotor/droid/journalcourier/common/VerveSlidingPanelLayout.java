package com.garrotor.droid.journalcourier.common;

import android.content.Context;
import android.support.v4.widget.SlidingPaneLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.garrotor.droid.journalcourier.v2.VerveApplication;

/**
 * Custom implementation for sliding window (gallery menu usually). Additions to the support library version:
 * 1) Disable sliding menu to open when corresponding item in action bar was tapped
 * 2) Allow to slide menu open only from a narrow area at the left edge
 *
 */
public class VerveSlidingPanelLayout extends SlidingPaneLayout {
	
	private SlideHandler slideHandler;
	
	private int dragTriggerAreaWidth;
	private int dragTriggerAreaOffsetY;
	private int menuWidth;
	
	private boolean interceptAll = false;
	private boolean interceptTap = false;
	private boolean canSlideToOpen = false;
	
	public VerveSlidingPanelLayout(Context context) {
		super(context);
		init();
	}
	
	public VerveSlidingPanelLayout(Context context, AttributeSet attr) {
		super(context, attr);
		init();
	}
	
	public VerveSlidingPanelLayout(Context context, AttributeSet attr, int style) {
		super(context, attr, style);
		init();
	}

	private void init() {
		slideHandler = new SlideHandler();
		// Calls super directly because the overridden setPanelSlideListener only stores a listener
		// inside SlideHandler, which forwards every callback to it.
		super.setPanelSlideListener(slideHandler);
	}
	
	public void setMenuWidth(int width) {
		menuWidth = width;
	}
	
	public void setDragTriggerAreaWidth(int width) {
		dragTriggerAreaWidth = width;
	}
	
	public void setDragTriggerOffsetY(int offsetY) {
		this.dragTriggerAreaOffsetY = offsetY;
	}
	
	/**
	 * Storing decision to intercept event based on view position, since menu window width can vary when menu
	 * is opening or closing. See {@link SlideHandler} for more details
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// The decision is made on ACTION_DOWN and kept for the rest of the gesture.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// In order to prevent user to perform slide menu in case if
			// trigger on the action bar was pressed, we need to disable menu slideout in this case
			// (in both cases - when menu is closed and when it's opened)
			interceptAll = false;
			interceptTap = false;
			canSlideToOpen = false;
			
			if (slideHandler.isSliding()) {
				// Try intercept any events, until menu become closed/opened
				interceptAll = true;
				
			} else if (isOpen()) {
				// Nothing to do, we already in opened state, but we'd like to intercept
				// touch outside of the menu window (it should close on that)

				if (event.getX() > menuWidth) {
					interceptTap = true;
				}
				
			} else if (event.getX() <= dragTriggerAreaWidth && event.getY() > dragTriggerAreaOffsetY) {
				// Allow dragging screen from slider without intercepting it

				canSlideToOpen = true;
			}
		}

		if (interceptAll || interceptTap) {
			return true;
		}

		if (canSlideToOpen) {
			return super.onInterceptTouchEvent(event);
		}

		return false;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While the panel is sliding, every event is consumed and nothing else happens.
		if (!interceptAll) {
			// An outside tap closes the pane on ACTION_UP. Its other events still go to the base
			// class.
			if (isOpen() && interceptTap && event.getAction() == MotionEvent.ACTION_UP) {
				closePane();
				
			} else {
				return super.onTouchEvent(event);
			}
		}
		
		return true;
	}
	
	/**
	 * Own implementation that helps to track events for opening and closing menu
	 */
	@Override
	public void setPanelSlideListener(PanelSlideListener listener) {
		slideHandler.setPanelSlideListener(listener);
	}
	
	private class SlideHandler implements PanelSlideListener {
		
		private boolean isSliding = false;
		private PanelSlideListener listener;
		
		public boolean isSliding() {
			return isSliding;
		}
		
		public void setPanelSlideListener(PanelSlideListener listener) {
			this.listener = listener;
		}

		@Override
		public void onPanelOpened(View view) {
			isSliding = false;
			
			if (listener != null) {
				listener.onPanelOpened(view);
			}

			// The menu opening is reported after the outer listener has been notified.
			VerveApplication.getInstance().getCAPI().reportMenuOpen();
		}

		@Override
		public void onPanelSlide(View panel, float slideOffset) {
			// This stays true from the first slide callback until the panel reports it is opened
			// or closed.
			isSliding = true;
			
			if (listener != null) {
				listener.onPanelSlide(panel, slideOffset);
			}
		}

		@Override
		public void onPanelClosed(View view) {
			isSliding = false;
			
			if (listener != null) {
				listener.onPanelClosed(view);
			}
		}
	}
}
