package com.garrotor.droid.journalcourier.v2.paywall.dispatchsyncronex;

import com.garrotor.droid.journalcourier.v2.paywall.solrora.SolroraPaywallHandler;

/**
 * The Dispatch paywall run on the Solrora PayMeter: the same flow as {@link SolroraPaywallHandler}, with its URLs
 * under their own keys, set as user preferences or chained in the paywall preference.
 */
public class DispatchSolroraPaywallHandler extends SolroraPaywallHandler {

    public static final String PARAM_AUTHORIZATION_URL = "authorization_url";
    public static final String PARAM_LOGIN_URL = "login_url";
    public static final String PARAM_FORGOT_MY_PASSWORD_URL = "forgot_my_password_url";

    public static String[] getParameters() {
        return new String[]{PARAM_AUTHORIZATION_URL, PARAM_LOGIN_URL, PARAM_FORGOT_MY_PASSWORD_URL};
    }

    @Override
    protected String[] getUrlKeys() {
        return getParameters();
    }
}
