/*
 * Adapts a Paywall object to the app's PaywallHandler contract. init reads the comma-separated
 * "paywall" user preference, pulls the api, key, secret and two free-count values out of it, and
 * builds the Paywall that every other method then uses, so init must run first. Content
 * authorization is asynchronous: each result comes back through a TownNewsAccessCallback, which
 * logs it and forwards it to the caller's PaywallListener. Login is automatic, so login() only
 * reports failure and no login intent is offered.
 */
package com.garrotor.droid.journalcourier.v2.paywall.townnews;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.droid.journalcourier.v2.VerveApplication;
import com.garrotor.droid.journalcourier.v2.paywall.PaywallHandler;
import com.garrotor.droid.journalcourier.v2.paywall.PaywallListener;
import com.garrotor.droid.journalcourier.v2.paywall.PaywallLogoutListener;
import com.garrotor.droid.journalcourier.v2.paywall.PaywallUtils;

import si.garratia.paywall.townnews.Paywall;

public class TownNewsPaywallHandler extends PaywallHandler {

    /**
     * Names looked up in the split preference; getParameters exposes these three.
     */
    public static final String PARAM_KEY = "key";
    public static final String PARAM_SECRET = "secret";
    public static final String PARAM_API = "api";

    /**
     * Also looked up in the same preference, but getParameters does not return them.
     */
    static final String PREMIUM_FREE = "premium_free";
    static final String GENERAL_FREE = "general_free";

    /**
     * Set in init; until then it is null, and any method that uses it throws NullPointerException.
     */
    private Paywall paywall;

    @Override
    public void init(Context context) {

        // The regex also eats whitespace around each comma, so "a , b" splits into "a" and "b".
        String[] params = VerveApplication.getInstance().getCAPI().getUserPreferences()
                                          .getValue("paywall", "").split("\\s*,\\s*");
        String api = PaywallUtils.getPaywallChainedParameterValue(params, PARAM_API);
        String key = PaywallUtils.getPaywallChainedParameterValue(params, PARAM_KEY);
        String secret = PaywallUtils.getPaywallChainedParameterValue(params, PARAM_SECRET);
        String generalFree = PaywallUtils.getPaywallChainedParameterValue(params, GENERAL_FREE);
        String premiumFree = PaywallUtils.getPaywallChainedParameterValue(params, PREMIUM_FREE);
        // The secret is logged as "***", or as null when absent, so its value never reaches the
        // log.
        eventLogger.logDebugConfig("TownNewsPaywallHandler-init", "api: " + api + ", key: " + key + ", secret: " + (secret == null ? null : "***")
                + ", generalFree: " + generalFree + ", premiumFree: " + premiumFree);
        // The context must be a FragmentActivity; any other Context throws ClassCastException
        // here.
        paywall = new Paywall((FragmentActivity) context, api, key, secret, generalFree, premiumFree);
    }

    @Override
    public void deInit() {
        // Only the dialogs are dismissed; the paywall reference stays set.
        paywall.dismissAllDialogs();
    }

    @Override
    public void authorizeContent(DisplayBlock db, ContentItem contentItem, PaywallListener listener) {
        // If the base-class check returns true, the paywall is not asked about this item.
        if(!handleIgnorePremiumContent(contentItem, listener)) {
            // The answer does not come back as a return value; it arrives later through the
            // callback built around the listener.
            paywall.authorizeContent(contentItem.getLink(), contentItem.isPremium(), new TownNewsAccessCallback(listener));
        }
    }

    @Override
    public LoginApproach getLoginApproach() {
        // This fits login() failing and getLoginIntent() returning null: login outcomes reach
        // listeners only through TownNewsAccessCallback.
        return PaywallHandler.LoginApproach.AUTO_LOGIN;
    }

    @Override
    public void login(PaywallListener listener) {
        // Explicit login is not supported, so the listener is told about failure at once.
        listener.onLoginFailed(new IllegalStateException("login failed! auto login is used for DispatchPaywallHandler"));
    }

    @Override
    public Intent getLoginIntent() {
        return null;
    }

    @Override
    public String getUserId() {
        return paywall.getUserId();
    }

    @Override
    public boolean isLogoutEnabled() {
        return true;
    }

    @Override
    public void logout(PaywallLogoutListener listener) {
        // Success is reported as soon as paywall.logout() returns, because no result is read from
        // it; a null listener is allowed.
        paywall.logout();
        if(listener != null) {
            listener.onLogoutSuccess();
        }
    }

    public static String[] getParameters() {
        return new String[]{PARAM_API, PARAM_KEY, PARAM_SECRET};
    }

    /**
     * Non-static so it can reach the outer eventLogger. Each event is logged and then forwarded to
     * one listener, and the forward is skipped when that listener is null.
     */
    private final class TownNewsAccessCallback implements Paywall.AccessCallback {
        private final PaywallListener listener;

        private TownNewsAccessCallback(PaywallListener listener) {
            this.listener = listener;
        }

        @Override
        public void onAccessAllowed() {
            eventLogger.logDebugPaywall("TownNewsPaywallHandler-onAccessAllowed", "authorize content success");
            if(listener != null) {
                listener.onAuthorizeContentSuccess();
            }
        }

        @Override
        public void onAccessDenied() {
            eventLogger.logDebugPaywall("TownNewsPaywallHandler-onAccessDenied", "access denied");
            if(listener != null) {
                // A denial reaches the listener as an IllegalStateException failure.
                listener.onAuthorizeContentFailed(new IllegalStateException("Access denied"));
            }
        }

        @Override
        public void onLoginFailed() {
            // Login events raised during authorization go to the same listener that gets the
            // access result.
            eventLogger.logDebugPaywall("TownNewsPaywallHandler-onLoginFailed", "login failed");
            if(listener != null) {
                listener.onLoginFailed(new IllegalStateException("login failed"));
            }
        }

        @Override
        public void onLoginSuccess() {
            eventLogger.logDebugPaywall("TownNewsPaywallHandler-onLoginSuccess", "login success");
            if(listener != null) {
                listener.onLoginSuccess();
            }
        }
    }

}
