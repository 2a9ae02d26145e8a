package com.garrotor.droid.journalcourier.v2.wdt;

/**
 * listener for WDT location events
 *
 */
public interface OnWDTLocationListener {
    /**
     * location has changed
     */
    void onWDTLocationChanged();

    /**be called when an location item is clicked
     * 
     * @param position the position of clicked item
     */
    void onWDTLocationClicked(int position);
    /**
     * Called when the add-location entry is clicked.
     */
    void onWDTAddLocationClicked();
}
