/*
 * Grants access without any paywall check: content authorization and login report success at once
 * through the listener, there is no login intent or user id, and logout is disabled and does
 * nothing. PaywallUtils returns it when the dev flag turns paywalls off or no configured paywall
 * matches.
 */
package com.garrotor.droid.journalcourier.v2.paywall;

import android.content.Context;
import android.content.Intent;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;

public class DefaultPaywallHandler extends PaywallHandler {

	@Override
	public void init(Context context) { }

	@Override
	public void deInit() {

	}

	@Override
	public void authorizeContent(DisplayBlock block, ContentItem contentItem, PaywallListener paywallListener) {
		paywallListener.onAuthorizeContentSuccess();
	}


	@Override
	public LoginApproach getLoginApproach() {
		return LoginApproach.AUTO_LOGIN;
	}

	@Override
	public void login(PaywallListener paywallListener) {
		paywallListener.onLoginSuccess();
	}

	@Override
	public Intent getLoginIntent() {
		return null;
	}

	@Override
	public String getUserId() {
		return null;
	}

	@Override
	public boolean isLogoutEnabled() {
		return false;
	}

	@Override
	public void logout(PaywallLogoutListener paywallLogoutListener) {
	}
}
