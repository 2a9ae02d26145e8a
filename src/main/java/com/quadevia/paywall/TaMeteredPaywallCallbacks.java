/*
 * Callbacks through which the paywall reports the results of validation, logout and
 * initialization, plus requests to close the paywall or kill the app; the error variants carry an
 * int status, while ta_onValidationFail does not.
 */
package com.quadevia.paywall;

public interface TaMeteredPaywallCallbacks {
	public void ta_onValidationSuccess(String app_id, String ACI, String[] callbackParams);
	public void ta_onValidationError(int status, String app_id, String ACI, String[] callbackParams);
	public void ta_onValidationFail(String app_id, String ACI, String[] callbackParams);
	
	public void ta_onLogoutSuccess(String app_id, String[] callbackParams);
	public void ta_onLogoutError(int status, String app_id, String[] callbackParams);
	
	public void ta_onInitPaywallSuccess(String app_id, String[] callbackParams);
	public void ta_onInitPaywallError(int status, String app_id, String[] callbackParams);
	
	public String ta_paywallCallbackActivityName();
	public void ta_killAppFromPaywall();
	
	public void ta_onClosePaywall();
}
