/*
 * Callbacks for moving an item between positions, dismissing a location row by its holder, and
 * reporting a drop's start and end positions.
 */
package com.garrotor.droid.journalcourier.v2.wdt;

import com.garrotor.droid.journalcourier.v2.wdt.fragments.WDTLocationManagerFragment;

public interface ItemTouchHelperAdapter {

    void onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(final WDTLocationManagerFragment.WdtLocationsAdapter.LocationItemViewHolder holder);

	void onItemDrop(int initialPosition, int finalPosition);
}
