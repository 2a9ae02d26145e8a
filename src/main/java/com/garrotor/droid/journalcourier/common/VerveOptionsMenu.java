package com.garrotor.droid.journalcourier.common;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrotor.droid.journalcourier.R;

/**
 * Simple (and not thread-safe) view helping to create system-like options menu 
 */
public class VerveOptionsMenu {
	
	private ViewGroup parentView;
	private boolean isShowing;
	private View mainMenuView;
	private ViewGroup itemLayout;
	private VerveOptionsMenuListener listener;
	
	public VerveOptionsMenu(ViewGroup parent, VerveOptionsMenuListener listener) {
		this.listener = listener;
		parentView = parent;
		// The menu is inflated without a parent and is attached to parentView only while it is
		// shown.
		mainMenuView = LayoutInflater.from(parent.getContext()).inflate(R.layout.verve_options_menu, null);
		itemLayout = (ViewGroup) mainMenuView.findViewById(R.id.verveOptionsMenuLayout);
		// Touches that reach the overlay itself close the menu and are consumed, so they do not
		// fall through to the views beneath.
		mainMenuView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent e) {
				hideOptionsMenu();
				return true;
			}
		});
	}
	
	public void addMenuItem(String text, int id) {
		if (itemLayout.findViewById(id) != null) {
			throw new IllegalArgumentException();
		}

		itemLayout.addView(createMenuItem(text, id));
	}
	
	private View createMenuItem(String text, int id) {
		View viewItem = LayoutInflater.from(itemLayout.getContext()).inflate(R.layout.verve_options_menu_item, null);
		TextView textView = (TextView) viewItem.findViewById(R.id.menuItemTextView);
		textView.setText(text);
		// The id is kept as a boxed Integer tag. findViewWithTag compares with equals, so the
		// lookups by int id match it.
		viewItem.setTag(id);
		viewItem.setOnClickListener(menuItemClickListener);
		return viewItem;
	}
	
	/**
	 * Update text of the menu option item. No op if item is not found
	 * @param text Text display for the item
	 * @param id ID of the item
	 */
	public void updateMenuItemText(String text, int id) {
		View viewItem = itemLayout.findViewWithTag(id);
		if (viewItem != null) {
			TextView textView = (TextView) viewItem.findViewById(R.id.menuItemTextView);
			textView.setText(text);
		}
	}
	
	/**
	 * Update visibility of the menu option item. No op if item is not found
	 * @param id Id of the menu item
	 * @param visibility Visibility of the item
	 */
	public void updateMenuItemVisibility(int id, int visibility) {
		View viewItem = itemLayout.findViewWithTag(id);
		if (viewItem != null) {
			viewItem.setVisibility(visibility);
		}
	}
	
	private void showOptionsMenu() {
		// This guard keeps the menu view from being added to parentView a second time.
		if (!isShowing) {
			parentView.addView(mainMenuView);
			isShowing = true;
		}
	}
	
	private void hideOptionsMenu() { 
		// removeView on a view that is not attached does nothing, so hiding can be repeated.
		if (parentView != null) {
			parentView.removeView(mainMenuView);
		}
		isShowing = false;
	}
	
	public void showOptionsMenu(boolean show) {
		if (show) {
			showOptionsMenu();
		} else {
			hideOptionsMenu();
		}
	}
	
	public boolean isOptionsMenuVisible() {
		return isShowing;
	}
	
	private View.OnClickListener menuItemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Without a listener, tapping an item neither hides the menu nor reports the click.
			if (listener != null) {
				// The menu is hidden before the callback, so the listener can show it again.
				hideOptionsMenu();
				listener.onItemClicked((Integer) view.getTag());
			}
		}
	}
;

}
