/*
 * Callbacks a PaywallHandler uses to report authorization and login outcomes, or that login is
 * required.
 */
package com.garrotor.droid.journalcourier.v2.paywall;

public interface PaywallListener {

	void onAuthorizeContentSuccess();
	void onAuthorizeContentFailed(Exception e);

	void onLoginSuccess();
	void onLoginFailed(Exception e);
	void onRequiresLogin();
}
