package com.garrotor.droid.journalcourier.v2.paywall.gristmill;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.droid.journalcourier.v2.paywall.PaywallHandler;
import com.garrotor.droid.journalcourier.v2.paywall.PaywallListener;
import com.garrotor.droid.journalcourier.v2.paywall.PaywallLogoutListener;
import com.garrotor.droid.journalcourier.v2.paywall.PaywallUtils;

import eu.alritra.lcni.Callback;
import eu.alritra.lcni.DefaultCallback;
import eu.alritra.lcni.Paywall;
import eu.alritra.lcni.Response;

/**
 * The Gristmill paywall, run by the lcni paywall library on the Gristmill host with the app's requestor id. The
 * library shows the login, upgrade and register dialogs; a successful login keeps the reader signed in.
 */
public class GristmillPaywallHandler extends PaywallHandler {

    private static final String PREFS = "gristmill_paywall";
    private static final String SIGNED_IN = "signed_in";

    private Context context;
    private Paywall paywall;
    private SharedPreferences preferences;

    @Override
    public void init(Context context) {
        this.context = context;
        String host = PaywallUtils.getPaywallParam("gristmill_paywall_host");
        String appId = PaywallUtils.getPaywallParam("gristmill_paywall_app_id");
        eventLogger.logDebugConfig("GristmillPaywallHandler-init", "gristmill_paywall_host: " + host
                + ", gristmill_paywall_app_id: " + appId);
        paywall = new Paywall(context, host, appId);
        preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    @Override
    public void deInit() {
        // the library's dialogs close with their activity
    }

    @Override
    public void authorizeContent(DisplayBlock block, ContentItem contentItem, final PaywallListener listener) {
        if (handleIgnorePremiumContent(contentItem, listener)) {
            return;
        }
        paywall.checkAccess(contentItem.getGuid(), new DefaultCallback(context) {
            @Override
            public void showContent(Paywall paywall, Response response) {
                int code = response.getCode();
                if (code == Response.Code.LOGIN_SUCCESS_SHOW_CONTENT || code == Response.Code.LOGIN_SUCCESS_MISSING_ARTICLE_ID) {
                    preferences.edit().putBoolean(SIGNED_IN, true).apply();
                }
                eventLogger.logDebugPaywall("GristmillPaywallHandler-authorizeContent", "show content, code " + code);
                listener.onAuthorizeContentSuccess();
            }

            @Override
            public void hideContent(Paywall paywall, Response response) {
                eventLogger.logDebugPaywall("GristmillPaywallHandler-authorizeContent", "hide content, code " + response.getCode());
            }

            @Override
            public void onError(Paywall paywall, Response response, Exception error) {
                eventLogger.logWarningPaywall("GristmillPaywallHandler-authorizeContent", "error: "
                        + (response != null ? "code " + response.getCode() : String.valueOf(error)));
                listener.onLoginFailed(error != null ? error : new IllegalStateException("paywall error"));
            }

            @Override
            public void onDialogCanceled(Paywall paywall) {
                listener.onLoginFailed(new IllegalStateException("login canceled"));
            }
        });
    }

    @Override
    public LoginApproach getLoginApproach() {
        return LoginApproach.AUTO_LOGIN;
    }

    @Override
    public void login(PaywallListener listener) {
        listener.onLoginFailed(new IllegalStateException("login failed! auto login is used for GristmillPaywallHandler"));
    }

    @Override
    public Intent getLoginIntent() {
        return null;
    }

    /** The mobile id the paywall gave this device, while the reader is signed in. */
    @Override
    public String getUserId() {
        return preferences.getBoolean(SIGNED_IN, false)
                ? context.getSharedPreferences("paywall", Context.MODE_PRIVATE).getString("mobile_id", null) : null;
    }

    @Override
    public boolean isLogoutEnabled() {
        return true;
    }

    @Override
    public void logout(final PaywallLogoutListener listener) {
        paywall.logout(new Callback() {
            @Override
            public void onExecute(Paywall paywall, Response response, Exception error) {
                boolean loggedOut = response != null && response.getCode() == Response.Code.LOGOUT_SUCCESS_HIDE_CONTENT;
                if (loggedOut) {
                    preferences.edit().remove(SIGNED_IN).apply();
                }
                if (listener != null) {
                    if (loggedOut) {
                        listener.onLogoutSuccess();
                    } else {
                        listener.onLogoutFailed();
                    }
                }
            }
        });
    }
}
