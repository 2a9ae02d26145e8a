/*
 * Callbacks reporting whether a PaywallHandler logout succeeded or failed.
 */
package com.garrotor.droid.journalcourier.v2.paywall;

public interface PaywallLogoutListener {

	void onLogoutSuccess();
	void onLogoutFailed();
}
