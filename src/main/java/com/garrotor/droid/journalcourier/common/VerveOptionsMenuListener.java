/*
 * Receives the id of the options-menu item the user tapped.
 */
package com.garrotor.droid.journalcourier.common;

public interface VerveOptionsMenuListener {
	
	void onItemClicked(int menuItemId);

}
