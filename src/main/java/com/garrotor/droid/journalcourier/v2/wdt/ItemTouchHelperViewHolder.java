/*
 * Callbacks a row's view holder receives when selected and when cleared.
 */
package com.garrotor.droid.journalcourier.v2.wdt;

public interface ItemTouchHelperViewHolder {

    void onItemSelected();

    void onItemClear();
}
