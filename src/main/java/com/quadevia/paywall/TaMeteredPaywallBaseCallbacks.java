/*
 * Gives every paywall callback an empty body, so a subclass overrides only the events it needs;
 * validation, logout, init, close and kill notifications are ignored by default.
 */
package com.quadevia.paywall;

public class TaMeteredPaywallBaseCallbacks implements TaMeteredPaywallCallbacks{

	@Override
	public void ta_onValidationSuccess(String app_id, String ACI, String[] callbackParams) {
	}

	@Override
	public void ta_onValidationError(int status, String app_id, String ACI,	String[] callbackParams) {
	}

	@Override
	public void ta_onLogoutSuccess(String app_id, String[] callbackParams) {
	}

	@Override
	public void ta_onLogoutError(int status, String app_id, String[] callbackParams) {
	}

	@Override
	public void ta_onInitPaywallSuccess(String app_id, String[] callbackParams) {
	}

	@Override
	public void ta_onInitPaywallError(int status, String app_id, String[] callbackParams) {
	}

	@Override
	public String ta_paywallCallbackActivityName() {
		return "";
	}

	@Override
	public void ta_killAppFromPaywall() {
	}

	@Override
	public void ta_onClosePaywall() {
	}

	@Override
	public void ta_onValidationFail(String app_id, String ACI, String[] callbackParams) {
	}
}
